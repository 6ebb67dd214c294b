/*
 * Shows one conversation and sends messages into it. The match arrives in the intent as a
 * MetaData, and its chatId names both the Chat/<chatId> message node and the match entry under
 * each user's connections/matches. Every change to the message node rebuilds the whole transcript.
 * Sending writes the message, then updates the last message and the unread counters on both sides.
 */
package com.belrelin;

import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.belrelin.Chatkit.MetaData;

import java.util.HashMap;
import java.util.Map;

/**
 * A chat with one match: the match's name and image, the messages kept under Chat/<chatId>, and a
 * box to send one.
 */
public class ChatSessionActivity extends AppCompatActivity {

    /**
     * The signed-in user's id; a message whose sender equals it is labelled as the user's own.
     */
    private String userId;
    private MetaData metaData;
    private DatabaseReference usersDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_session);

        // Required: every database path below uses its chatId, and sending also uses its remoteId.
        metaData = (MetaData) getIntent().getSerializableExtra("chatObject");
        String remoteName = getIntent().getStringExtra("remote_name");
        String remoteImage = getIntent().getStringExtra("remote_image");
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        usersDb = FirebaseDatabase.getInstance().getReference().child("Users");
        DatabaseReference chatDb = FirebaseDatabase.getInstance().getReference().child("Chat").child(metaData.getChatId());

        ((TextView) findViewById(R.id.tv_chatSession_name)).setText(remoteName);
        // The image is optional; the name is set even when it is null.
        if (remoteImage != null) {
            Glide.with(this).load(Uri.parse(remoteImage)).into((ImageView) findViewById(R.id.iv_chatSession_image));
        }
        // Opening the chat counts as reading it, so only this user's own unreadCount is reset.
        getMatch(userId).child("unreadCount").setValue(0);

        TextView messages = findViewById(R.id.tv_chatSession_messages);
        // The listener gets the whole message node on every change, which is why the text is
        // rebuilt from scratch rather than appended to.
        chatDb.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                StringBuilder text = new StringBuilder();
                for (DataSnapshot message : dataSnapshot.getChildren()) {
                    // Children without a text field are skipped.
                    if (message.child("text").exists()) {
                        // Any sender other than the signed-in user gets the remote name, so the
                        // transcript has only two labels.
                        String sender = userId.equals(message.child("sender").getValue()) ? getString(R.string.me) : remoteName;
                        text.append(sender).append(": ").append(message.child("text").getValue()).append('\n');
                    }
                }
                messages.setText(text);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        EditText input = findViewById(R.id.et_chatSession_message);
        findViewById(R.id.bt_chatSession_send).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // A blank or whitespace-only message is dropped before anything is written.
            if (text.isEmpty()) {
                return;
            }
            Map<String, Object> message = new HashMap<>();
            message.put("sender", userId);
            message.put("text", text);
            // push() creates a new child key for each message; these keys sort by creation time,
            // which keeps the transcript in order.
            chatDb.push().setValue(message);
            getMatch(userId).child("lastMessage").setValue(text);
            getMatch(metaData.getRemoteId()).child("lastMessage").setValue(text);
            // Read, then written back: an absent count becomes 1, and 0 becomes 1.
            DatabaseReference unread = getMatch(metaData.getRemoteId()).child("unreadCount");
            unread.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Whole numbers come back from the database as Long.
                    long count = dataSnapshot.getValue() == null ? 0 : (Long) dataSnapshot.getValue();
                    unread.setValue(count + 1);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            usersDb.child(metaData.getRemoteId()).child("connections").child("totalUnreadCount").setValue(true);
            // Cleared once the writes are issued; they complete in the background.
            input.setText("");
        });
    }

    /**
     * Both users store the match under the same chatId key, so passing either uid reaches that
     * user's entry.
     */
    private DatabaseReference getMatch(String uid) {
        return usersDb.child(uid).child("connections").child("matches").child(metaData.getChatId());
    }
}
