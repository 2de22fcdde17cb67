package com.torratec.shell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Helpers every part of the app shares: settings, notification channels, the intents that open
 *  the web client, and the calls to the app's server. */
final class Vt {
    /** The web client's root address, the one setting to change where the client lives elsewhere. */
    static final String BASE = "https://app.torratec.example/";

    private Vt() {}

    static String base() { return BASE; }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("vt", Context.MODE_PRIVATE); }

    static int piFlags() { return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE; }

    /** Opens VtActivity at base() + route, or just brings the app up when route is null. */
    static PendingIntent openApp(Context c, String route, int requestCode) {
        Intent i = new Intent(c, VtActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (route != null) i.putExtra("url", base() + route);
        return PendingIntent.getActivity(c, requestCode, i, piFlags());
    }

    /** A notification on the given channel; the app's channels are made first. */
    static Notification.Builder builder(Context c, String channel) {
        channels(c);
        return new Notification.Builder(c, channel);
    }

    static String chMsg(Context c) { return "vt_msgs"; }

    /** Each call gets its own missed-call notification id. */
    static int callNotifId(String call) { return call == null ? 0 : call.hashCode(); }

    private static void channels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel calls = new NotificationChannel("vt_calls_v1",
            c.getString(R.string.ch_calls), NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription(c.getString(R.string.ch_calls_d));
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(calls);
        nm.createNotificationChannel(new NotificationChannel("vt_msgs",
            c.getString(R.string.ch_msgs), NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("vt_alerts",
            c.getString(R.string.ch_alerts), NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("vt_ongoing",
            c.getString(R.string.ch_ongoing), NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Posts body to the api base + path with the session token, both as saveSession stored them,
     * the way LiveService posts. Returns the HTTP status, or 0 without a session. Not on the main
     * thread.
     */
    static int post(Context c, String path, JSONObject body) throws IOException {
        String token = prefs(c).getString("token", ""), api = prefs(c).getString("api", "");
        if (token.isEmpty() || api.isEmpty()) return 0;
        HttpURLConnection h = (HttpURLConnection) new URL(api + path).openConnection();
        try {
            h.setRequestMethod("POST"); h.setConnectTimeout(15000); h.setReadTimeout(15000);
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json");
            h.setRequestProperty("X-VT-Token", token);
            try (OutputStream os = h.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return h.getResponseCode();
        } finally { h.disconnect(); }
    }

    /** Tells the server, off the main thread, that this call is declined; then runs done. */
    static void declineAsync(Context c, String call, Runnable done) {
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try { post(app, "decline", new JSONObject().put("call", call)); } catch (Exception ignored) {}
            if (done != null) done.run();
        }).start();
    }
}
