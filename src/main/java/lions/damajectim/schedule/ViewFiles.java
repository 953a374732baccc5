/*
 * Shows either the shared file list or the group chat from the matching database node; the static
 * showChat, set before launch, decides which. A single ValueEventListener is added in onCreate and
 * removed in onDestroy. On every change it clears both lists, refills the one in use from the
 * snapshot's children and notifies the adapter. In chat mode sendMessage writes a child keyed by
 * the current time, so the message returns through the same listener and lands at the end.
 */
package lions.damajectim.schedule;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Список файлов или общий чат: что показать, задаётся showChat до запуска
 */
public class ViewFiles extends AppCompatActivity
{
    public static ViewFiles instance;
    public static Boolean showChat = false;

    private final List<FileItem> files = new ArrayList<>();
    private final List<ChatMessage> messages = new ArrayList<>();
    private RecyclerView listView;
    private EditText messageInput;
    private DatabaseReference listRef;
    private ValueEventListener listListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.view_files);
        setTitle(showChat ? "Общий чат" : "Файлы");

        listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // onDataChange refills the list passed here in place and then calls notifyDataSetChanged
        // on this adapter.
        listView.setAdapter(showChat ? new ChatAdapter(messages, this) : new FileAdapter(files));
        messageInput = findViewById(R.id.input_message);
        if (!showChat) findViewById(R.id.chat_panel).setVisibility(View.GONE);

        // Files are keyed by title; messages by send time in milliseconds, so key order is oldest first
        listRef = FirebaseDatabase.getInstance().getReference(showChat ? "Общий чат" : "Файлы");
        listListener = listRef.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot snapshot)
            {
                // Both lists are cleared each time because a snapshot carries the whole node, not
                // just the change.
                files.clear();
                messages.clear();
                for (DataSnapshot item : snapshot.getChildren()) {
                    if (showChat)
                        messages.add(new ChatMessage(item.child("Имя").getValue().toString(), item.child("Сообщение").getValue().toString(), item.getKey()));
                    else
                        files.add(new FileItem(item.getKey(), item.child("Ссылка").getValue().toString(), item.child("Тип").getValue().toString()));
                }
                listView.getAdapter().notifyDataSetChanged();
                // Scrolls to the last, newest message; the check skips empty lists, where the
                // position would be -1.
                if (showChat && !messages.isEmpty()) listView.scrollToPosition(messages.size() - 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /** Отправляем сообщение в общий чат */
    public void sendMessage(View v)
    {
        String text = messageInput.getText().toString();
        // An empty field sends nothing; text made only of spaces is still sent.
        if (text.equals("")) return;

        HashMap<String, Object> message = new HashMap<>();
        message.put("Имя", Profile.userName);
        message.put("Сообщение", text);
        // The time key makes each send a new child; two sends in the same millisecond would write
        // into the same child.
        listRef.child(String.valueOf(System.currentTimeMillis())).updateChildren(message);
        messageInput.setText("");
    }

    @Override
    protected void onDestroy()
    {
        listRef.removeEventListener(listListener);
        super.onDestroy();
    }
}
