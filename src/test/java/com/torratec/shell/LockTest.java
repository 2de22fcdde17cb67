/*
 * Tests the app lock. Turning it on or off through bridge.lockSet needs a device confirmation,
 * seen as an activity started for result with AppLock.REQ and answered by feeding a result back.
 * After the app leaves and returns, root holds a second child over the page until it is confirmed.
 * The tests also cover a days setting that keeps a recent unlock open, the back button while
 * locked, no lock during a call, and the lock staying off without a secure screen.
 */
package com.torratec.shell;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Instrumented: its System.currentTimeMillis then reads the fake clock.
@Config(instrumentedPackages = "com.torratec.shell.AppLock")
public class LockTest extends AppTest {

    /**
     * Every test starts on a secure device, since the lock can only be confirmed on one.
     */
    @Before public void secure() { secure(true); }

    void secure(boolean on) { shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(on); }

    Intent asked() {
        IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // Only a request carrying AppLock's request code counts; anything else, or no request,
        // gives null, and the looked-at request is consumed either way.
        return r != null && r.requestCode == AppLock.REQ ? r.intent : null;
    }

    void answer(int result) { shadowOf(act).receiveResult(asked(), result, null); }

    void set(boolean on) {
        bridge.lockSet(on, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void lockOn() {
        launch();
        set(true);
        answer(Activity.RESULT_OK);
    }

    /**
     * Leaving and coming back runs pause, stop, restart and resume, the path on which the lock is
     * expected to engage.
     */
    void away() { ctl.pause().stop(); }

    void back() { ctl.restart().resume(); }

    @Test public void turnOnNeedsConfirmThenTellsPage() {
        launch();
        set(true);
        assertTrue(bridge.lockInfo().contains("\"on\":false"));
        answer(Activity.RESULT_OK);
        assertTrue(js().startsWith("window.vtNativeLock") && js().contains("\"on\":true"));
        assertTrue(bridge.lockInfo().contains("\"on\":true"));
    }

    @Test public void comingBackLocksUntilConfirmed() {
        lockOn();
        away();
        back();
        // Two children means the page plus the lock cover; one child means unlocked.
        assertEquals(2, act.root.getChildCount());
        answer(Activity.RESULT_CANCELED);
        assertTrue(bridge.lockInfo().contains("\"locked\":true"));
        // After a cancel, tapping the cover asks for confirmation again.
        act.root.getChildAt(1).performClick();
        answer(Activity.RESULT_OK);
        assertEquals(1, act.root.getChildCount());
    }

    @Test public void daysKeepARecentUnlockOpen() {
        launch();
        // With days=1 an unlock is honoured for a day: returning at once stays open, while 25 fake
        // hours later it locks.
        bridge.lockSet(true, 1);
        shadowOf(Looper.getMainLooper()).idle();
        answer(Activity.RESULT_OK);
        away();
        back();
        assertEquals(1, act.root.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
        away();
        back();
        assertEquals(2, act.root.getChildCount());
    }

    @Test public void backHidesLockedAppElseGoesBackInHistory() {
        lockOn();
        shadowOf(act.web).pushEntryToHistory(Vt.base());
        shadowOf(act.web).pushEntryToHistory(Vt.base() + "a");
        away();
        back();
        // While locked, back sends the task behind other apps and does not navigate the WebView.
        act.onBackPressed();
        assertTrue(shadowOf(act).isTaskMovedToBack());
        assertEquals(0, shadowOf(act.web).getGoBackInvocations());
        answer(Activity.RESULT_OK);
        // Once unlocked with history present, the first back goes back in the WebView and the next
        // one finishes the activity.
        act.onBackPressed();
        assertEquals(1, shadowOf(act.web).getGoBackInvocations());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test public void noLockDuringCallButAfterOneEndedOutOfSight() {
        lockOn();
        bridge.callStart(false, "Bo");
        shadowOf(Looper.getMainLooper()).idle();
        away();
        back();
        assertEquals(1, act.root.getChildCount());
        // During a call, returning asks for no confirmation.
        assertNull(asked());
        away();
        // The call ends while the app is out of sight, so coming back must lock and ask.
        bridge.callEnd();
        shadowOf(Looper.getMainLooper()).idle();
        back();
        assertTrue(bridge.lockInfo().contains("\"locked\":true"));
        assertNotNull(asked());
    }

    @Test public void turnOffNeedsConfirmAndNoSecureScreenMeansOff() {
        lockOn();
        set(false);
        assertTrue(bridge.lockInfo().contains("\"on\":true"));
        answer(Activity.RESULT_OK);
        assertTrue(js().contains("\"on\":false") && bridge.lockInfo().contains("\"on\":false"));
        secure(false);
        set(true);
        // Without a secure screen, turning the lock on asks nothing, and the page is told on
        // false, days 0 and can false.
        assertNull(asked());
        assertTrue(js().contains("\"on\":false,\"days\":0,\"can\":false"));
        secure(true);
        // Turning security back on does not switch the lock on by itself.
        assertTrue(bridge.lockInfo().contains("\"on\":false"));
    }
}
