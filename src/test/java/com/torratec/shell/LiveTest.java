/*
 * Tests live location sharing. LiveService is started through LiveService.set with a JSON list of
 * watcher ids and fed fixes through onLocationChanged. Each fix is expected to upload, watchers
 * the server reports stopped are dropped from the list stored in prefs under "live", and the
 * service stops itself once that list is empty. Before each fix the fake main-looper clock
 * advances 11 s, and the end of an upload is detected by the latest wake lock no longer being
 * held. A last test checks that Urgent.sound plays an alarm on the alarm stream, raises its volume
 * and vibrates, then switches to a stop sound.
 */
package com.torratec.shell;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Instrumented: its System.currentTimeMillis then reads the fake clock.
@Config(instrumentedPackages = "com.torratec.shell.LiveService")
public class LiveTest extends AppTest {
    /**
     * The service built by start, kept so post can feed it fixes directly.
     */
    LiveService svc;

    LiveService start(String list) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LiveService.set(app, list);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(LiveService.class.getName(), i.getComponent().getClassName());
        // The service is created from the intent that set queued, because Robolectric only records
        // started services; startCommand makes it go foreground.
        return svc = Robolectric.buildService(LiveService.class, i).create().startCommand(0, 1).get();
    }

    /** A fix 11 s on, meters north of the first; waits for its upload. */
    void fix(int meters) throws Exception {
        post(meters);
        // The upload runs off the main thread, so the released wake lock is the signal used to
        // wait for it.
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    void post(int meters) {
        // Advancing the looper also moves the instrumented clock, so each fix's time is 11 s after
        // the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location l = new Location("gps");
        // One degree of latitude is taken as 111000 m, so meters=20 gives 41 + 20/111000 ≈
        // 41.00018; meters=0 gives exactly 41, which the first assertion checks.
        l.setLatitude(41 + meters / 111000.0);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        svc.onLocationChanged(l);
    }

    String live() { return Vt.prefs(app).getString("live", null); }

    @Test public void sharesFixesUntilEveryWatcherStops() throws Exception {
        session(TOKEN);
        start("[{\"id\":5},{\"id\":6}]");
        assertEquals("vt_ongoing", shadowOf(svc).getLastForegroundNotification().getChannelId());
        fix(0);
        // A server fix is {lat, lng, acc}: index 0 is latitude 41 and index 2 is the accuracy 8
        // set in post, both within 1e-9.
        assertEquals(41, server.fix(5)[0], 1e-9);
        assertEquals(8, server.fix(6)[2], 1e-9);
        // Once the server marks 6 stopped, the next upload's reply reports it, and the stored list
        // must shrink to 5 while sharing goes on.
        server.stopWatcher(6);
        fix(20);
        assertEquals("[{\"id\":5}]", live());
        assertFalse(shadowOf(svc).isStoppedBySelf());
        server.stopWatcher(5);
        fix(40);
        assertEquals("[]", live());
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test public void watcherAddedDuringUploadStays() throws Exception {
        session(TOKEN);
        start("[{\"id\":5}]");
        // Holding the server's monitor blocks its synchronized handlers, so the upload for 5
        // stalls while watcher 7 is added; afterwards the list must still hold 7 rather than only
        // the ids that upload was for.
        synchronized (server) { // holds the upload at the server
            post(0);
            // Gives the upload time to reach the server and block before the list changes.
            Thread.sleep(500);
            LiveService.set(app, "[{\"id\":5},{\"id\":7}]");
        }
        await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("[{\"id\":5},{\"id\":7}]", live());
    }

    @Test public void rejectedSessionOrEmptyListEndsSharing() throws Exception {
        // With a token the server rejects, the first upload fails and the service should clear the
        // list and stop itself.
        session("wrong");
        start("[{\"id\":5}]");
        fix(0);
        assertEquals("[]", live());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        // Setting a non-empty list and then an empty one must again end in a stopService for
        // LiveService.
        LiveService.set(app, "[{\"id\":7}]");
        LiveService.set(app, "[]");
        assertEquals(LiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    Uri raw(int id) {
        Uri u = Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
        // Registers a 60 s media entry for the resource, which ShadowMediaPlayer needs before it
        // accepts the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, u), new MediaInfo(60000, 0));
        return u;
    }

    @Test public void alarmPlaysLoudOnAlarmStreamAndVibrates() {
        List<ShadowMediaPlayer> made = new ArrayList<>();
        // Collects each shadow player as it is made, so the sos player and the later stop player
        // can be checked in order.
        ShadowMediaPlayer.setCreateListener((mp, s) -> made.add(s));
        Uri sos = raw(R.raw.vt_sos), stop = raw(R.raw.vt_stop);
        AudioManager am = app.getSystemService(AudioManager.class);
        int alarm = AudioManager.STREAM_ALARM;
        // Starting at volume 1 makes the raise visible; the expected value uses integer division,
        // so a maximum of 7 would give 7*3/4 = 5.
        am.setStreamVolume(alarm, 1, 0);
        Urgent.sound(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer p = made.get(0);
        assertEquals(sos, p.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        assertEquals(AudioAttributes.USAGE_ALARM, p.getAudioAttributes().getUsage());
        assertEquals(am.getStreamMaxVolume(alarm) * 3 / 4, am.getStreamVolume(alarm));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Urgent.sound(app, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // past the first one's 30 s
        // By now the first player must have ended, and a second player on vt_stop must be playing.
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
        assertEquals(stop, made.get(1).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, made.get(1).getState());
    }
}
