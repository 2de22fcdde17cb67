package com.torratec.shell;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Firebase push. The server sends a data message: a ringing call, a call end, a missed call,
 *  read-sync, or a message / alert. */
public class FcmService extends FirebaseMessagingService {

    static final String RING_TAG = "ring";
    static final int RING_ID = 1;

    @Override public void onNewToken(String token) {
        // Stores the new token and sets fcmNew, which stays set until some other code clears it.
        Vt.prefs(this).edit().putString("fcm", token).putBoolean("fcmNew", true).apply();
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String t = d.get("t");
        // A data message without a "t" key is dropped silently.
        if (t == null) return;
        switch (t) {
            case "call": showCall(d); break;
            case "end": endRing(d.get("call")); break;
            case "missed": showMissed(d); break;
            case "read": MsgNotify.clear(this, d.get("chat")); break;
            case "alert":
            // Any unknown type lands here too and is treated as an ordinary message.
            default:
                // An ordinary message. If the app is in the foreground, just sync it into view;
                // otherwise (or for an alert) hand it to MsgNotify.
                if (VtActivity.visible && !"alert".equals(t)) {
                    VtActivity.syncIfVisible();
                } else {
                    MsgNotify.show(this, d, "alert".equals(t));
                }
        }
    }

    /**
     * A missing key becomes "", so the string building and equals calls below never see null.
     */
    private String val(Map<String, String> d, String k) { String v = d.get(k); return v == null ? "" : v; }

    /** A call is ringing: a full-screen incoming-call notification with Decline / Answer actions. */
    private void showCall(Map<String, String> d) {
        String call = val(d, "call"), chat = val(d, "chat"), name = val(d, "name");
        // Only the exact value "1" means video. An absent or any other value means a voice call.
        boolean video = "1".equals(d.get("video"));

        // The same call may arrive more than once. Within 70 seconds of the last ring for this
        // call, only refresh the timestamp and don't ring again.
        long last = Vt.prefs(this).getLong("ringTs", 0);
        // Example: a ring at 0 s followed by a repeat at 30 s only moves ringTs to 30 s. A repeat
        // at 75 s rings again. Repeats that keep arriving less than 70 s apart never ring again.
        if (call.equals(Vt.prefs(this).getString("ringing", "")) && System.currentTimeMillis() - last < 70000) {
            Vt.prefs(this).edit().putLong("ringTs", System.currentTimeMillis()).apply();
            return;
        }
        // Saved before the visibility check, so endRing can match this call even when the app
        // handles it.
        Vt.prefs(this).edit().putString("ringing", call).putLong("ringTs", System.currentTimeMillis()).apply();
        // If the app is on screen, it handles the call itself.
        if (VtActivity.syncIfVisible()) return;

        // The full-screen intent and a tap on the notification open IncomingCallActivity.
        Intent open = new Intent(this, IncomingCallActivity.class)
            .putExtra("call", call).putExtra("chat", chat).putExtra("name", name).putExtra("video", video)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Request codes 10, 11 and 12 keep these three PendingIntents from replacing one another.
        PendingIntent full = PendingIntent.getActivity(this, 10, open, Vt.piFlags());
        String answerUrl = "#/c/" + chat + "?answer=" + call + "&go=1&v=" + (video ? "1" : "0");
        PendingIntent answer = Vt.openApp(this, answerUrl, 11);
        Intent decline = new Intent(this, CallActionReceiver.class).setAction(CallActionReceiver.DECLINE)
            .putExtra("call", call);
        PendingIntent decl = PendingIntent.getBroadcast(this, 12, decline, Vt.piFlags());

        // The notification drops itself after 60 s. IncomingCallActivity closes itself after 65 s.
        Notification n = Vt.builder(this, "vt_calls_v1")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(name.isEmpty() ? getString(R.string.app_name) : name)
            .setContentText(getString(video ? R.string.incoming_video : R.string.incoming_voice))
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false).setTimeoutAfter(60000)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            .addAction(new Notification.Action.Builder(null, getString(R.string.decline), decl).build())
            .addAction(new Notification.Action.Builder(null, getString(R.string.answer), answer).build())
            .build();
        // FLAG_INSISTENT makes the notification's sound repeat until it is cancelled.
        n.flags |= Notification.FLAG_INSISTENT;
        // The fixed tag and id mean only one ringing notification exists, and a new call replaces
        // it. endRing and IncomingCallActivity cancel it by this same pair.
        getSystemService(NotificationManager.class).notify(RING_TAG, RING_ID, n);

        // With the overlay permission granted, also start the incoming-call screen directly.
        if (Settings.canDrawOverlays(this)) {
            // If the start fails, the notification still stands.
            try { startActivity(open); } catch (Exception ignored) {}
        }
    }

    /** The call ended — stop the ringing if it is this call (or no call is given). */
    private void endRing(String call) {
        String ringing = Vt.prefs(this).getString("ringing", "");
        // A null or empty id ends whatever is ringing. A different id is ignored, so an old call's
        // end cannot silence a newer ring.
        if (call != null && !call.isEmpty() && !call.equals(ringing)) return;
        getSystemService(NotificationManager.class).cancel(RING_TAG, RING_ID);
        Vt.prefs(this).edit().remove("ringing").apply();
        // Closes the full-screen incoming-call Activity if it is open.
        sendBroadcast(new Intent("com.torratec.veritalk.CALL_DONE").setPackage(getPackageName()));
    }

    /** A missed call: a tap-to-dismiss notification. */
    private void showMissed(Map<String, String> d) {
        // A missed call also stops any ring still going for it.
        endRing(d.get("call"));
        String chat = val(d, "chat");
        int id = Vt.callNotifId(val(d, "call"));
        Notification n = Vt.builder(this, "vt_msgs")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.missed))
            .setContentText(val(d, "name"))
            .setCategory("missed_call")
            .setAutoCancel(true)
            // The request code, like the id, comes from the call id, so each tap keeps its own chat.
            .setContentIntent(Vt.openApp(this, chat.isEmpty() ? null : "#/c/" + chat, id))
            .build();
        // The "missed" tag keeps these apart from the ring notification. The id comes from the
        // call id.
        getSystemService(NotificationManager.class).notify("missed", id, n);
    }
}
