/*
 * Robolectric tests of the chat list and of a chat session against the database. match() writes a
 * match entry for a user, and openChats() starts MainActivity and presses the chat button, idling
 * after each step so that listeners deliver. The tests cover the rows and their unread badges, the
 * empty list, a row holder rebound to another match, and a sent message reaching the other user's
 * list.
 */
package com.belrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.Chatkit.MessageAdapter;
import com.belrelin.Chatkit.MetaData;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The chat list that MainActivity's chat button shows, and a chat opened from it. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Writes the same path and keys that ChatSessionActivity.getMatch() and MetaData use, so the
     * screens read the entry as a stored match.
     */
    private static void match(String uid, String chatId, String remoteId, String lastMessage, int unreadCount) {
        FirebaseDatabase.getInstance().getReference("Users/" + uid + "/connections/matches/" + chatId).setValue(
                Map.of("chatId", chatId, "remoteId", remoteId, "lastMessage", lastMessage, "unreadCount", unreadCount));
    }

    private static MainActivity openChats() {
        // Home is shown first; the chat list appears only after the button press and an idle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Demo.idle();
        activity.findViewById(R.id.chat_button).performClick();
        Demo.idle();
        return activity;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void chatListShowsMatchesWithLastMessageAndUnreadBadge() {
        Demo.signIn("alice");
        match("alice", "c1", "bob", "Hi Alice", 2);
        match("alice", "c2", "deniz", "See you", 0);
        MainActivity activity = openChats();
        RecyclerView list = activity.findViewById(R.id.rv_chat_list);
        // c1's row comes first, and each row shows the other user's stored name rather than the
        // id.
        assertEquals(2, list.getChildCount());
        View bob = list.getChildAt(0);
        assertEquals("Bob", text(bob, R.id.tv_messageItem_userName));
        assertEquals("Hi Alice", text(bob, R.id.tv_messageItem_lastMessage));
        // The badge shows the unread count, and a count of 0 hides it (GONE), as the next row
        // shows.
        assertEquals("2", text(bob, R.id.bt_messageItem_badge));
        View deniz = list.getChildAt(1);
        assertEquals("Deniz", text(deniz, R.id.tv_messageItem_userName));
        assertEquals(View.GONE, deniz.findViewById(R.id.bt_messageItem_badge).getVisibility());
        // The no-message text is hidden while matches exist.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_chat_noMessage).getVisibility());

        // a row rebound to another match shows that match alone
        List<MetaData> rows = new ArrayList<>(List.of(new MetaData("c1", "bob")));
        RecyclerView.Adapter adapter = new MessageAdapter(activity, rows);
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        // The row is bound to the first match, then rebound to the second in the same holder.
        adapter.bindViewHolder(row, 0);
        rows.set(0, new MetaData("c2", "deniz"));
        adapter.bindViewHolder(row, 0);
        // A late change to the first match's user name must not reach the rebound row, which still
        // shows the second match's name.
        FirebaseDatabase.getInstance().getReference("Users/bob/name").setValue("Bobby");
        Demo.idle();
        assertEquals("Deniz", text(row.itemView, R.id.tv_messageItem_userName));

        activity.findViewById(R.id.home_button).performClick();
        Demo.idle();
        // Home's card stack is back after switching.
        assertNotNull(activity.findViewById(R.id.card_stack_view));
        // the chat list, gone, hears of matches no more
        match("alice", "c3", "emre", "Hey", 0);
        // Nothing is asserted here; the step passes as long as the new match is handled without an
        // exception.
        Demo.idle();
    }

    @Test
    public void aUserWithNoMatchSeesTheNoMessageText() {
        Demo.signIn("selin");
        // A user with no match entries sees the no-message text.
        assertEquals(View.VISIBLE, openChats().findViewById(R.id.tv_chat_noMessage).getVisibility());
    }

    @Test
    public void tappingAMatchOpensItsChatWhoseMessageReachesTheOtherUsersList() {
        Demo.signIn("alice");
        match("alice", "c1", "bob", "Hi Alice", 2);
        // Both users hold the match under chat id c1, the shared key that a send in
        // ChatSessionActivity writes to on both sides.
        match("bob", "c1", "alice", "Hi Alice", 0);
        MainActivity activity = openChats();
        ((RecyclerView) activity.findViewById(R.id.rv_chat_list)).getChildAt(0).performClick();
        // Robolectric only records the started intent, so the test builds the chat from it below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatSessionActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the other user's name and image, and the match itself.
        assertEquals("Bob", intent.getStringExtra("remote_name"));
        assertNotNull(intent.getStringExtra("remote_image"));
        assertEquals("c1", ((MetaData) intent.getSerializableExtra("chatObject")).getChatId());

        ChatSessionActivity chat = Robolectric.buildActivity(ChatSessionActivity.class, intent).setup().get();
        Demo.idle();
        // Opening the chat reset this user's unread count from 2 to 0.
        assertEquals(0L, Demo.read("Users/alice/connections/matches/c1/unreadCount"));
        chat.findViewById(R.id.bt_chatSession_send).performClick();
        Demo.idle();
        // A send with an empty box writes no message.
        assertNull(Demo.read("Chat/c1"));
        ((EditText) chat.findViewById(R.id.et_chatSession_message)).setText("Hello Bob");
        chat.findViewById(R.id.bt_chatSession_send).performClick();
        Demo.idle();
        // The user's own message is labelled with R.string.me.
        assertEquals("Me: Hello Bob\n", text(chat.getWindow().getDecorView(), R.id.tv_chatSession_messages));

        // From here the other user is the signed-in one.
        System.setProperty("firebase.auth.uid", "bob");
        View row = ((RecyclerView) openChats().findViewById(R.id.rv_chat_list)).getChildAt(0);
        assertEquals("Alice", text(row, R.id.tv_messageItem_userName));
        assertEquals("Hello Bob", text(row, R.id.tv_messageItem_lastMessage));
        // The other user's count rose from the 0 written above to 1 after the single sent message,
        // and the last message is the one that was sent.
        assertEquals("1", text(row, R.id.bt_messageItem_badge));
    }
}
