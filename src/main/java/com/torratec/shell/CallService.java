package com.torratec.shell;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Keeps a call alive in the foreground for its length, with the ongoing-call notification and
 *  its Hang up action. VtActivity starts it when a call starts and stops it when the call ends. */
public class CallService extends Service {
    static final int ID = 6100;
    /** The action VtActivity.handleAction takes as the user hanging up. */
    static final String HANGUP = "com.torratec.veritalk.HANGUP";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int f, int s) {
        boolean video = intent != null && intent.getBooleanExtra("video", false);
        String name = intent == null ? null : intent.getStringExtra("name");
        // Request codes 4 and 5 keep these apart from LiveService's tap (3).
        Intent hang = new Intent(this, VtActivity.class).setAction(HANGUP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification n = Vt.builder(this, "vt_ongoing")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.ongoing))
            .setContentText(name == null ? "" : name)
            .setOngoing(true).setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(Vt.openApp(this, null, 4))
            .addAction(new Notification.Action.Builder(null, getString(R.string.hangup),
                PendingIntent.getActivity(this, 5, hang, Vt.piFlags())).build())
            .build();
        try {
            if (Build.VERSION.SDK_INT >= 30)
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
            else startForeground(ID, n);
        } catch (Exception e) { stopSelf(); }
        return START_NOT_STICKY;
    }
}
