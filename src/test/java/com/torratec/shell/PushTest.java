/*
 * Tests how FcmService handles pushes by their t field. A call rings full screen with Decline and
 * Answer, and the same call id rings again only after 70 s on the instrumented clock. An end push
 * cancels only the matching ring, missed posts a notification per call that opens its chat, and
 * read clears a chat. While the activity is visible, call and message pushes run a sync script in
 * the page instead of notifying; alerts still notify, and pushes without t are dropped.
 */
package com.torratec.shell;

import android.app.Notification;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** FcmService is instrumented so its System.currentTimeMillis follows Robolectric's clock. */
@Config(instrumentedPackages = "com.torratec.shell.FcmService")
public class PushTest extends AppTest {
    /**
     * The script the page is expected to receive when a push arrives while the app is in view.
     */
    static final String SYNC = "window.vtNativeSync&&vtNativeSync()";

    Notification ring() { return note(FcmService.RING_TAG, FcmService.RING_ID); }

    void call(String id, String video) { push("t", "call", "call", id, "chat", "5", "name", "Ann", "video", video); }

    String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    @Test public void callRingsFullScreenOncePer70s() {
        call("c1", "1");
        Notification n = ring();
        assertNotNull(n.fullScreenIntent);
        assertEquals("Decline", n.actions[0].title.toString());
        assertEquals("Answer", n.actions[1].title.toString());
        assertEquals(app.getString(R.string.incoming_video), text(n));
        // Clears the ring so a repeat would show; 69 s on, c1 must not ring again, and at 140 s it
        // rings again, now as voice since video is 0.
        app.getSystemService(android.app.NotificationManager.class).cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(69));
        call("c1", "1");
        assertNull(ring());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        call("c1", "0");
        assertEquals(app.getString(R.string.incoming_voice), text(ring()));
    }

    @Test public void callWhileVisibleGoesToPage() {
        launch();
        call("c1", "1");
        assertNull(ring());
        assertEquals(SYNC, js());
    }

    @Test public void endStopsOnlyItsOwnRing() {
        call("c1", "0");
        // An end for another call id leaves c1 ringing.
        push("t", "end", "call", "c2");
        assertNotNull(ring());
        push("t", "end", "call", "c1");
        assertNull(ring());
    }

    String tap(String call) throws Exception {
        // Each missed call gets its own notification id from Vt.callNotifId under tag missed, so
        // two calls don't replace each other.
        note("missed", Vt.callNotifId(call)).contentIntent.send();
        return shadowOf(app).getNextStartedActivity().getStringExtra("url");
    }

    @Test public void missedCallsEachOpenTheirOwnChat() throws Exception {
        push("t", "missed", "call", "c1", "chat", "5", "name", "Ann");
        push("t", "missed", "call", "c2", "chat", "6", "name", "Bo");
        assertEquals(Vt.base() + "#/c/5", tap("c1"));
        assertEquals(Vt.base() + "#/c/6", tap("c2"));
    }

    @Test public void readClearsChatNotification() {
        push("t", "msg", "chat", "42", "text", "hi");
        assertNotNull(note(MsgNotify.tag("42"), MsgNotify.ID));
        push("t", "read", "chat", "42");
        assertNull(note(MsgNotify.tag("42"), MsgNotify.ID));
    }

    @Test public void visibleSyncsMessagesButAlertsAndUntypedDropped() {
        // With no t field nothing is shown, even with chat and text set.
        push("chat", "9", "text", "no type");
        assertEquals(0, notes().size());
        launch();
        push("t", "msg", "chat", "7", "text", "hi");
        assertNull(note(MsgNotify.tag("7"), MsgNotify.ID));
        assertEquals(SYNC, js());
        push("t", "alert", "chat", "8", "text", "SOS");
        // Alerts still notify while visible, on the vt_alerts channel.
        assertEquals("vt_alerts", note(MsgNotify.tag("8"), MsgNotify.ID).getChannelId());
    }
}
