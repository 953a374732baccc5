/*
 * Renders a list of ChatMessage objects as chat rows in a RecyclerView, inflating chat_maket for
 * each row and caching its views in ChatViewHolder. When a row is bound, a message whose sender
 * equals Profile.userName is right-aligned with left padding, and any other message is
 * left-aligned with right padding. The padding comes from the screen width, read through the
 * ViewFiles activity.
 */
package lions.damajectim.schedule;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder>{

    private List<ChatMessage> messages;
    /**
     * Used only to read the display metrics for the side padding.
     */
    private ViewFiles activity;

    public ChatAdapter(List<ChatMessage> elements, ViewFiles act) {
        messages = elements;
        activity = act;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View maket = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_maket, parent, false);
        return new ChatViewHolder(maket);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, final int position) {

        final ChatMessage message = messages.get(position);

        // equals is called on the sender, so a null sender throws NullPointerException, while a
        // null Profile.userName just makes the message someone else's.
        boolean my = message.sender.equals(Profile.userName);
        final DisplayMetrics dm= new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // own messages are pushed to the right, others to the left, by a quarter of the screen
        final int padd = dm.widthPixels/4;
        System.out.println(dm.widthPixels);
        if (my) {
            // Padding and gravity are set in both branches because holders are recycled and would
            // otherwise keep the previous row's alignment.
            holder.bubbleParent.setPadding(padd, 0, 0, 0);
            holder.bubbleParent.setGravity(Gravity.RIGHT);
            holder.nameView.setGravity(Gravity.RIGHT);
            // The name comes before the time for own messages and after it for others, so the time
            // sits on the outer screen edge in both cases.
            holder.nameView.setText(message.sender + " " + message.time);
        } else {
            holder.bubbleParent.setPadding(0, 0, padd, 0);
            holder.bubbleParent.setGravity(Gravity.LEFT);
            holder.nameView.setGravity(Gravity.LEFT);
            holder.nameView.setText(message.time + " " + message.sender);
        }

        holder.messageView.setText(message.text);

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public static class ChatViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView, messageView, timeView;
        private LinearLayout bubble, bubbleParent;

        ChatViewHolder(View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.maket);
            bubbleParent = itemView.findViewById(R.id.maket_parent);
            nameView = itemView.findViewById(R.id.chat_name);
            messageView = itemView.findViewById(R.id.chat_message);
            timeView = itemView.findViewById(R.id.chat_time);

        }

    }

}
