/*
 * Shows a list of FileItem entries as rows with a title, a type label and two buttons. The view
 * button stores the item's uri and title in static fields of Schedule and OpenPDF, then starts
 * OpenPDF through ViewFiles.instance. The load button hands the uri to the system with
 * ACTION_VIEW.
 */
package lions.damajectim.schedule;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder>{

    List<FileItem> files;

    public static class FileViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView typeView;
        Button viewButton;
        ImageButton loadButton;

        FileViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_title);
            typeView = itemView.findViewById(R.id.text_type);
            viewButton = itemView.findViewById(R.id.but_view);
            loadButton = itemView.findViewById(R.id.but_load);

        }

    }

    FileAdapter(List<FileItem> f) {
        files = f;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View maket = LayoutInflater.from(parent.getContext()).inflate(R.layout.maket, parent, false);
        return new FileViewHolder(maket);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, final int position) {

        holder.titleView.setText(files.get(position).title);
        holder.typeView.setText(files.get(position).type);

        // Listeners are replaced on every bind and capture this position, so a recycled holder
        // acts on the item it currently shows.
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These statics are assigned before startActivity, so they hold the tapped item
                // when OpenPDF launches.
                Schedule.pdfUrl = files.get(position).uri;
                // Only items labelled Фотография, which FileItem assigns for code ф, turn the
                // Google viewer off, and every other label, including the unknown one, turns it
                // on.
                OpenPDF.useGoogleViewer = !files.get(position).type.equals("Фотография");
                OpenPDF.pdfTitle = files.get(position).title;
                ViewFiles.instance.startActivity(new Intent(ViewFiles.instance, OpenPDF.class));
            }
        });

        holder.loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the raw uri in whatever app handles it, without passing a title.
                ViewFiles.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(files.get(position).uri)));
            }
        });

    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
