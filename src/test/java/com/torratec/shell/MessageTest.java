/*
 * Tests the chat notifications MsgNotify builds from message pushes. Each chat gets its own
 * notification, and a summary appears once two chats are shown. An inline reply through
 * RemoteInput goes to the server and joins the conversation, or shows a not-sent line when
 * refused. Mark-read sends the last message id and clears the notification, a dismissed chat
 * starts over, and a push without a chat becomes a one-off notification.
 */
package com.torratec.shell;

import android.app.Notification;
import android.app.Notification.MessagingStyle.Message;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTest {

    Notification chat(String c) { return note(MsgNotify.tag(c), MsgNotify.ID); }

    List<Message> msgs(String c) {
        // Rebuilds a builder from the posted notification to read its MessagingStyle messages in
        // order.
        return ((Notification.MessagingStyle) Notification.Builder.recoverBuilder(app, chat(c)).getStyle()).getMessages();
    }

    Message last(String c) { List<Message> m = msgs(c); return m.get(m.size() - 1); }

    void reply(String c, String text) throws Exception {
        Bundle b = new Bundle();
        b.putCharSequence(MsgNotify.KEY_REPLY, text);
        Intent fill = new Intent();
        // Puts the reply text under MsgNotify.KEY_REPLY into the fill-in intent, as the system
        // does when the user types into the reply action.
        RemoteInput.addResultsToIntent(chat(c).actions[0].getRemoteInputs(), fill, b);
        // actions[0] is the reply action; sending with the fill-in intent merges the typed text
        // into its intent.
        chat(c).actions[0].actionIntent.send(app, 0, fill);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void twoChatsGetNotificationsAndSummary() {
        push("t", "msg", "chat", "1", "text", "a", "mid", "1");
        // With only one chat shown there is no summary; tag vt-sum id 3 appears with the second
        // chat, and its text starts with the count 2.
        assertNull(note("vt-sum", 3));
        push("t", "msg", "chat", "2", "text", "b", "mid", "2");
        assertNotNull(chat("1"));
        assertNotNull(chat("2"));
        assertTrue(note("vt-sum", 3).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("2 "));
    }

    @Test public void replyReachesServerAndStaysInConversation() throws Exception {
        session(TOKEN);
        push("t", "msg", "chat", "5", "sender", "Ann", "text", "hi", "mid", "3");
        reply("5", "yo");
        // The reply goes out off the main thread, so the test waits until the conversation holds
        // hi and yo.
        await(() -> msgs("5").size() == 2);
        assertEquals(List.of("yo"), server.sent("5"));
        assertEquals("yo", last("5").getText().toString());
        // No sender person marks the message as the user's own.
        assertNull(last("5").getSenderPerson());
        push("t", "msg", "chat", "5", "sender", "Ann", "text", "ok", "mid", "4");
        // A later incoming message is appended, so the reply stays at index 1.
        assertEquals("yo", msgs("5").get(1).getText().toString());
    }

    @Test public void refusedReplyShowsNotSent() throws Exception {
        session("wrong");
        push("t", "msg", "chat", "5", "text", "hi", "mid", "3");
        reply("5", "yo");
        await(() -> msgs("5").size() == 2);
        assertEquals(app.getString(R.string.not_sent), last("5").getText().toString());
        assertTrue(server.sent("5").isEmpty());
        push("t", "msg", "chat", "5", "text", "ok", "mid", "4");
        assertEquals(2, msgs("5").size());
    }

    @Test public void markReadSendsLastIdAndClears() throws Exception {
        session(TOKEN);
        push("t", "msg", "chat", "6", "text", "a", "mid", "8");
        push("t", "msg", "chat", "6", "text", "b", "mid", "9");
        // actions[1] is mark-read; with mids 8 then 9 already shown, the server must record 9, the
        // later one.
        chat("6").actions[1].actionIntent.send();
        await(() -> chat("6") == null);
        assertEquals("9", server.readMark("6"));
    }

    @Test public void dismissedChatStartsOver() throws Exception {
        push("t", "msg", "chat", "7", "text", "a");
        push("t", "msg", "chat", "7", "text", "b");
        // The delete intent is what the system sends when the user swipes the notification away.
        chat("7").deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(chat("7"));
        push("t", "msg", "chat", "7", "text", "c");
        assertEquals(1, msgs("7").size());
        assertEquals("c", last("7").getText().toString());
    }

    @Test public void messageWithoutChatIsOneOff() {
        // Without a chat the notification tag is vt-misc unless the push gives a tag, as news does
        // here; both use MsgNotify.ID.
        push("t", "msg", "title", "T", "text", "x");
        push("t", "msg", "text", "y", "tag", "news");
        assertEquals("x", note("vt-misc", MsgNotify.ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(note("news", MsgNotify.ID));
    }
}
