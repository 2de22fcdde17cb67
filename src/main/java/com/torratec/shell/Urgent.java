/*
 * Plays a one-shot alarm sound plus vibration for SOS and stop events. sound posts its work to the
 * main looper, and the single static player is shared with stop, which completion, errors, the
 * 30-second timer and each new call use to release it, so only one alarm sound plays at a time.
 */
package com.torratec.shell;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Emergency alarm played natively: the SOS or stop sound on the alarm stream, raised
 * to at least three quarters of its maximum volume and cut off after 30s, together
 * with a heavy vibration pattern.
 */
final class Urgent {
    /**
     * Current player, or null when nothing is playing; set by sound and cleared by stop.
     */
    private static MediaPlayer mp;

    /** Runs on the main thread; always plays the sound and vibrates. */
    static void sound(Context c, boolean sos) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Releases any alarm already playing so a new call restarts instead of
                // overlapping.
                stop();
                // Raise the alarm stream to at least three quarters of its maximum.
                AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    int cur = am.getStreamVolume(AudioManager.STREAM_ALARM);
                    // Only ever raises the volume; e.g. with max 7 the floor is 5 by integer
                    // division, and a current 6 is left alone.
                    if (cur < (max * 3) / 4) {
                        am.setStreamVolume(AudioManager.STREAM_ALARM, (max * 3) / 4, 0);
                    }
                }
                mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                mp.setDataSource(c, Uri.parse(
                    "android.resource://" + c.getPackageName() + "/" +
                    (sos ? R.raw.vt_sos : R.raw.vt_stop)));
                mp.setLooping(false);
                mp.setOnCompletionListener(m -> stop());
                mp.prepare();
                mp.start();
                // Hard stop after 30 seconds, unless a newer alarm has replaced this one.
                MediaPlayer p = mp;
                new Handler(Looper.getMainLooper()).postDelayed(() -> { if (mp == p) stop(); }, 30_000);
            } catch (Exception e) {
                stop();
            }
            // Vibration runs even if the sound failed: five 900 ms pulses with 400 ms gaps,
            // starting at once, and -1 means no repeat.
            try {
                Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
                long[] pat = new long[]{0, 900, 400, 900, 400, 900, 400, 900, 400, 900};
                if (v != null) {
                    if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pat, -1));
                    else v.vibrate(pat, -1);
                }
            } catch (Exception e) {}
        });
    }

    static void stop() {
        // Errors from stop or release are ignored, release runs even when stop fails, and the
        // reference is always cleared, so repeated calls do nothing further.
        try { if (mp != null) mp.stop(); } catch (Exception e) {}
        try { if (mp != null) mp.release(); } catch (Exception e) {}
        mp = null;
    }
}
