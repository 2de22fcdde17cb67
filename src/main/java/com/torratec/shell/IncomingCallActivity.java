/*
 * Shows a full-screen incoming-call screen, built entirely in code, that can appear over the lock
 * screen and turn the display on. It reads call, chat, name and video from the starting intent,
 * which FcmService.showCall fills with the same keys. Answer and Decline both first cancel
 * FcmService's ringing notification and clear the shared "ringing" preference. Answer then opens
 * VtActivity at the chat's answer URL, and Decline passes the call id to Vt.declineAsync. The
 * screen closes itself on the CALL_DONE broadcast that FcmService.endRing sends, or after 65
 * seconds.
 */
package com.torratec.shell;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Full-screen incoming-call screen, shown even over a locked device. It closes when the call
 *  ends or after a timeout; Answer opens the call in VtActivity, Decline rejects it. */
public class IncomingCallActivity extends Activity {

    /**
     * Set once in onCreate from the intent extras and read later by answer() and decline().
     */
    private String call, chat;
    private boolean video;
    private final Handler h = new Handler(android.os.Looper.getMainLooper());
    /**
     * Receives the CALL_DONE broadcast that FcmService.endRing sends when the call ends; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver done = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { finishAndRemoveTask(); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // API 27 added the Activity methods setShowWhenLocked and setTurnScreenOn; older releases
        // get the same effect from window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent in = getIntent();
        call = in.getStringExtra("call"); chat = in.getStringExtra("chat");
        String name = in.getStringExtra("name"); video = in.getBooleanExtra("video", false);
        // A missing or empty name falls back to the app name, which is used for both the title and
        // the avatar initial.
        if (name == null || name.isEmpty()) name = getString(R.string.app_name);
        // Multiplying by density turns dp into pixels: at density 2.0 the 112 dp avatar becomes
        // 224 px wide.
        float d = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.parseColor("#0e2a47"));
        root.setPadding(0, (int)(110*d), 0, (int)(70*d));

        TextView av = new TextView(this);
        av.setText(name.substring(0, 1).toUpperCase());
        av.setTextColor(Color.parseColor("#0e2a47")); av.setTextSize(44);
        av.setTypeface(Typeface.DEFAULT_BOLD); av.setGravity(Gravity.CENTER);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL); ring.setColor(Color.parseColor("#f5b301"));
        av.setBackground(ring);
        root.addView(av, new LinearLayout.LayoutParams((int)(112*d), (int)(112*d)));

        TextView nm = new TextView(this);
        nm.setText(name); nm.setTextColor(Color.WHITE); nm.setTextSize(28);
        nm.setTypeface(Typeface.DEFAULT_BOLD); nm.setGravity(Gravity.CENTER);
        nm.setPadding((int)(24*d), (int)(26*d), (int)(24*d), 0);
        root.addView(nm);

        TextView sub = new TextView(this);
        sub.setText(getString(video ? R.string.incoming_video : R.string.incoming_voice));
        sub.setTextColor(Color.parseColor("#b9c7d8")); sub.setTextSize(17);
        sub.setGravity(Gravity.CENTER); sub.setPadding(0, (int)(8*d), 0, 0);
        root.addView(sub);

        // This child has zero height and weight 1, so it takes all leftover vertical space and
        // pushes the button row to the bottom.
        root.addView(new LinearLayout(this), new LinearLayout.LayoutParams(
            1, 0, 1f));  // spacer

        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.addView(button(getString(R.string.decline), "#e5484d", v -> decline(), d));
        // A 90 dp blank gap between the Decline and Answer buttons.
        row.addView(new LinearLayout(this), new LinearLayout.LayoutParams((int)(90*d), 1));
        row.addView(button(getString(R.string.answer), "#22a559", v -> answer(), d));
        root.addView(row);

        setContentView(root);

        // On API 33 and later the receiver must state whether it is exported; NOT_EXPORTED still
        // works because endRing sets this app's package on its broadcast.
        IntentFilter f = new IntentFilter("com.torratec.veritalk.CALL_DONE");
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(done, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(done, f);

        // Fires 5 seconds after the ringing notification's own 60-second timeout, so the screen
        // cannot outlive the ring.
        h.postDelayed(() -> finishAndRemoveTask(), 65000); // safety net
    }

    private LinearLayout button(String label, String colour,
                                android.view.View.OnClickListener on, float d) {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView bt = new TextView(this);
        // The glyph is chosen by comparing the label with the answer string, so any other label
        // gets the cross.
        bt.setText(label.equals(getString(R.string.answer)) ? "☎" : "✕");
        bt.setTextColor(Color.WHITE); bt.setTextSize(30); bt.setGravity(Gravity.CENTER);
        GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL); c.setColor(Color.parseColor(colour));
        bt.setBackground(c);
        bt.setOnClickListener(on);
        bt.setContentDescription(label);
        col.addView(bt, new LinearLayout.LayoutParams((int)(76*d), (int)(76*d)));
        TextView lb = new TextView(this); lb.setText(label); lb.setTextColor(Color.WHITE);
        lb.setTextSize(15); lb.setPadding(0, (int)(10*d), 0, 0);
        col.addView(lb);
        return col;
    }

    /**
     * Uses the same tag and id that FcmService posts under. Removing "ringing" also resets
     * showCall's duplicate check, so a repeated push for this call would ring again.
     */
    private void stopRinging() {
        getSystemService(NotificationManager.class).cancel(FcmService.RING_TAG, FcmService.RING_ID);
        Vt.prefs(this).edit().remove("ringing").apply();
    }

    private void answer() {
        stopRinging();
        String url = Vt.base() + "#/c/" + chat + "?answer=" + call + "&go=1&v=" + (video ? "1" : "0");
        Intent intent = new Intent(this, VtActivity.class).putExtra("url", url)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // requestDismissKeyguard needs API 26. VtActivity opens only after the user unlocks; if
        // they cancel, this screen stays open so they can try again.
        if (km != null && km.isKeyguardLocked() && Build.VERSION.SDK_INT >= 26) {
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() {
                    startActivity(intent); finishAndRemoveTask();
                }
                @Override public void onDismissCancelled() {}
            });
        } else {
            startActivity(intent);
            finishAndRemoveTask();
        }
    }

    private void decline() {
        stopRinging();
        Vt.declineAsync(this, call, null);
        finishAndRemoveTask();
    }

    @Override protected void onDestroy() {
        // Drops the pending 65-second timeout so it cannot run after the activity is destroyed.
        h.removeCallbacksAndMessages(null);
        try { unregisterReceiver(done); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
