package com.torratec.shell;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The incoming-call notification's Decline: stops the ring, closes the call screen and tells
 *  the server. */
public class CallActionReceiver extends BroadcastReceiver {
    static final String DECLINE = "com.torratec.veritalk.DECLINE";

    @Override
    public void onReceive(Context c, Intent i) {
        if (!DECLINE.equals(i.getAction())) return;
        // The same tag, id and key that IncomingCallActivity.stopRinging clears.
        c.getSystemService(NotificationManager.class).cancel(FcmService.RING_TAG, FcmService.RING_ID);
        Vt.prefs(c).edit().remove("ringing").apply();
        c.sendBroadcast(new Intent("com.torratec.veritalk.CALL_DONE").setPackage(c.getPackageName()));
        PendingResult r = goAsync();
        Vt.declineAsync(c, i.getStringExtra("call"), r::finish);
    }
}
