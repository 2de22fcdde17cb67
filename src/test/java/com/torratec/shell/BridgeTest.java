package com.torratec.shell;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppTest {

    /** The phone book, sorted by name as the contacts provider answers. */
    public static class Phones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{"Ann", "+1 (555) 123-4567"});
            c.addRow(new Object[]{"Ann work", "555 123 4567"});
            c.addRow(new Object[]{"Bo", "12-34"});
            c.addRow(new Object[]{null, "0044 20 7946 0000"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void runningAppLoadsNotificationUrl() {
        launch();
        ctl.newIntent(new Intent().putExtra("url", Vt.base() + "#/c/7"));
        assertEquals(Vt.base() + "#/c/7", shadowOf(act.web).getLastLoadedUrl());
    }

    @Test public void sessionIsStoredForServerCalls() {
        launch();
        assertEquals(TOKEN, Vt.prefs(app).getString("token", null));
        assertEquals(server.api(), Vt.prefs(app).getString("api", null));
        assertEquals("1.0.14", bridge.version());
    }

    @Test public void contactsAnswerDedupedOrNullWhenRefused() throws Exception {
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Phones());
        launch();
        bridge.contacts();
        shadowOf(act.getMainLooper()).idle();
        act.onRequestPermissionsResult(41, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        await(() -> "window.vtNativeContacts&&vtNativeContacts(null)".equals(js()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        bridge.contacts();
        await(() -> js().startsWith("window.vtNativeContacts&&vtNativeContacts(["));
        assertEquals("window.vtNativeContacts&&vtNativeContacts([[\"Ann\",\"+1 (555) 123-4567\"],"
                + "[\"0044 20 7946 0000\",\"0044 20 7946 0000\"]])", js());
    }

    @Test public void saveFileWritesToDownloadsAndOpensOrSaysItCouldNot() throws Exception {
        launch();
        shadowOf(act).clearNextStartedActivities();
        bridge.saveFile("a/b.txt", "text/plain", "aGk=");
        await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        try (InputStream in = act.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hi", new String(in.readAllBytes()));
        }
        bridge.saveFile("x", null, "@@not base64@@");
        await(() -> "Could not save the file".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void backgroundStateAndSettingsScreens() {
        launch();
        shadowOf(act.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(act).getNextStartedActivity().getAction()); // asked once, after the start
        shadowOf(act).clearNextStartedActivities();
        assertTrue(bridge.background().startsWith("{\"battery\":false,\"notif\":true"));
        bridge.openSettings("notif");
        shadowOf(act.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(bridge.background().startsWith("{\"battery\":true"));
        bridge.openSettings("battery");
        shadowOf(act.getMainLooper()).idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        bridge.openSettings("other");
        shadowOf(act.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test public void seenClearsChatAndRingStopsRingAndCallNotification() {
        push("t", "msg", "chat", "9", "text", "hi");
        push("t", "call", "call", "c1", "chat", "9", "name", "Ann");
        launch();
        bridge.seen("9");
        assertNull(note(MsgNotify.tag("9"), MsgNotify.ID));
        bridge.ringStart("Ann", false);
        shadowOf(act.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        bridge.ringStop();
        shadowOf(act.getMainLooper()).idle();
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNull(note(FcmService.RING_TAG, FcmService.RING_ID));
    }

    @Test public void audioRoutesFollowDevicesAndChoices() {
        AudioManager am = app.getSystemService(AudioManager.class);
        AudioDeviceInfo ear = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo spk = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        AudioDeviceInfo bt = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        shadowOf(am).setAvailableCommunicationDevices(Arrays.asList(ear, spk, bt));
        launch();
        bridge.setRoute("speaker");
        shadowOf(act.getMainLooper()).idle();
        assertEquals(spk, am.getCommunicationDevice());
        assertEquals("window.vtNativeRoutes&&vtNativeRoutes()", js());
        assertTrue(bridge.audioRoutes().contains("{\"type\":\"speaker\",\"name\":\"robolectric\",\"active\":true}"));
        bridge.speaker(false); // the best route for voice: bluetooth while it is there
        shadowOf(act.getMainLooper()).idle();
        assertEquals(bt, am.getCommunicationDevice());
    }
}
