/*
 * Drives call features under Robolectric: the page starting and ending a call through the bridge,
 * the ongoing-call notification and audio mode, a ring the page starts that stops with the
 * activity, and incoming-call pushes. In those pushes, the full-screen screen answers, declines or
 * closes on an end push. The helpers chain: startCall launches and returns the service's
 * foreground notification, ring posts a call push and returns the ring notification, and screen
 * builds IncomingCallActivity from that notification's full-screen intent. Most steps idle the
 * main looper before asserting, because the work under test is posted to it.
 */
package com.torratec.shell;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CallTest extends AppTest {

    /**
     * Runs every task queued on the paused main looper, so posted work has finished before the
     * next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The page starts a call; returns CallService's foreground notification. */
    Notification startCall() {
        launch();
        bridge.callStart(true, "Bo");
        idle();
        Intent svc = shadowOf(app).getNextStartedService();
        assertTrue(svc.getBooleanExtra("video", false));
        assertEquals("Bo", svc.getStringExtra("name"));
        // Robolectric records the started service but does not create it; building it from the
        // captured intent and running startCommand is what puts up the foreground notification
        // read next.
        CallService s = Robolectric.buildService(CallService.class, svc).create().startCommand(0, 1).get();
        return shadowOf(s).getLastForegroundNotification();
    }

    Notification ring() {
        push("t", "call", "call", "c1", "chat", "5", "name", "Ann");
        return note(FcmService.RING_TAG, FcmService.RING_ID);
    }

    IncomingCallActivity screen(Notification ring) {
        // Rebuilds the screen from the intent saved inside the full-screen PendingIntent, so the
        // same ring notification can open a fresh instance more than once.
        Intent i = shadowOf(ring.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
    }

    static void click(Activity a, int label) {
        ArrayList<View> v = new ArrayList<>();
        // Matches buttons by content description equal to the label string and clicks the first
        // match; if none carries that text, v.get(0) throws.
        a.getWindow().getDecorView().findViewsWithText(v, a.getString(label), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        v.get(0).performClick();
    }

    @Test public void callStartAndEndFromPage() {
        Notification n = startCall();
        AudioManager am = act.getSystemService(AudioManager.class);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals("vt_ongoing", n.getChannelId());
        assertEquals("Bo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.hangup), n.actions[0].title.toString());
        bridge.callEnd();
        idle();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void ringStopsWhenScreenCloses() {
        launch();
        bridge.ringStart("Bo", false);
        idle();
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());
        ctl.pause().stop().destroy();
        assertFalse(shadowOf(v).isVibrating());
    }

    @Test public void hangUpActionReachesPage() throws Exception {
        startCall().actions[0].actionIntent.send();
        // The hang-up action starts an activity; handing that intent to the running activity as a
        // new intent is what should make it run the hang-up script in the page.
        ctl.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        assertEquals("window.vtNativeHangup&&vtNativeHangup()", js());
    }

    @Test public void incomingScreenAnswerDeclineAndEnd() throws Exception {
        session(TOKEN);
        Notification n = ring();
        IncomingCallActivity a = screen(n);
        click(a, R.string.answer);
        // Worked example: the push's chat 5 and call c1 give #/c/5?answer=c1&go=1&v=0, with v=0
        // because ring() sends no video field.
        assertEquals(Vt.base() + "#/c/5?answer=c1&go=1&v=0",
            shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        assertTrue(a.isFinishing());
        // A second screen from the same ring notification tests decline on a fresh instance after
        // answer finished the first.
        a = screen(n);
        click(a, R.string.decline);
        assertTrue(a.isFinishing());
        // The decline reaches the server off the main thread, so the test polls rather than
        // asserting at once.
        await(() -> server.declined().contains("c1"));
        // A new ring is pushed for this screen; the end push for c1 must then finish it.
        a = screen(ring());
        push("t", "end", "call", "c1");
        idle();
        assertTrue(a.isFinishing());
    }

    @Test public void declineActionStopsRingAndScreen() throws Exception {
        session(TOKEN);
        Notification n = ring();
        IncomingCallActivity a = screen(n);
        // actions[0] is Decline, the order PushTest checks on the ring notification.
        n.actions[0].actionIntent.send();
        idle();
        assertNull(note(FcmService.RING_TAG, FcmService.RING_ID));
        assertTrue(a.isFinishing());
        await(() -> server.declined().contains("c1"));
    }
}
