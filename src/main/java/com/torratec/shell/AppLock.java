package com.torratec.shell;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app lock, on the device's own screen lock: coming back to the app after leaving it, once
 * the last unlock is older than the chosen days (0: every time), covers the page and asks for the
 * device credential. A call in progress is never interrupted by it.
 */
final class AppLock {
    static final int REQ = 71;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Activity a;
    private final ViewGroup root;
    private View cover;
    private boolean left, asking, prompt;
    /** A change that set(...) holds until the credential is confirmed, and its report. */
    private Runnable change, done;

    AppLock(Activity a, ViewGroup root) { this.a = a; this.root = root; }

    private SharedPreferences sp() { return Vt.prefs(a); }

    private KeyguardManager km() { return (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE); }

    /** The lock can be on only where the device has a secure lock screen. */
    private boolean can() { KeyguardManager k = km(); return k != null && k.isDeviceSecure(); }

    private boolean on() { return sp().getBoolean("lockOn", false) && can(); }

    boolean isLocked() { return cover != null; }

    void onStart(boolean inCall) {
        if (left && !inCall && !asking && on()) {
            int days = sp().getInt("lockDays", 0);
            if (!isLocked() && (days == 0 || System.currentTimeMillis() - sp().getLong("lockAt", 0) > days * DAY)) lock();
            prompt = isLocked();
        }
        left = false;
    }

    void onStop(boolean inCall) { if (!inCall && !asking) left = true; }

    /** Asks for the credential as the locked app comes back; after a cancel, a tap on the cover asks. */
    void onResume() { if (prompt && !asking) { prompt = false; ask(); } }

    /** Returns true when the result was the lock's. */
    boolean onResult(int request, int result) {
        if (request != REQ) return false;
        asking = false;
        boolean ok = result == Activity.RESULT_OK;
        if (ok) { uncover(); sp().edit().putLong("lockAt", System.currentTimeMillis()).apply(); }
        if (change != null && ok) change.run();
        Runnable report = done;
        change = null; done = null;
        if (report != null) report.run();
        return true;
    }

    /** The call shows: the lock gives way for it. */
    void callStarted() { uncover(); }

    /** A call that ended out of sight locks as leaving would have. */
    void callEnded(boolean visible) { if (!visible) left = true; }

    /** The state for the page. */
    String info() {
        return "{\"on\":" + on() + ",\"days\":" + sp().getInt("lockDays", 0)
            + ",\"can\":" + can() + ",\"locked\":" + isLocked() + "}";
    }

    /** Changes the lock once the device credential is confirmed, then runs done. */
    void set(boolean on, int days, Runnable done) {
        if (!can()) {
            sp().edit().putBoolean("lockOn", false).apply();
            done.run();
            return;
        }
        this.change = () -> sp().edit().putBoolean("lockOn", on).putInt("lockDays", Math.max(0, days)).apply();
        this.done = done;
        ask();
    }

    private void lock() {
        cover = new View(a);
        cover.setBackgroundColor(a.getColor(R.color.brand));
        cover.setClickable(true); // nothing below it can be touched
        cover.setOnClickListener(v -> { if (!asking) ask(); });
        root.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void uncover() {
        if (cover != null) root.removeView(cover);
        cover = null;
    }

    private void ask() {
        Intent i = km().createConfirmDeviceCredentialIntent(a.getString(R.string.app_name), null);
        if (i == null) { onResult(REQ, Activity.RESULT_OK); return; } // no secure screen left: nothing to lock with
        asking = true;
        a.startActivityForResult(i, REQ);
    }
}
