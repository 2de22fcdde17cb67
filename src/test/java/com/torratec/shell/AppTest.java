package com.torratec.shell;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

import server.VtServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the app as the launcher starts it, its bridge, the server stand-in and push. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String TOKEN = "session-1";
    Application app;
    VtServer server;
    ActivityController<VtActivity> ctl;
    VtActivity act;
    VtActivity.Bridge bridge;

    @Before public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        VtActivity.visible = false; // static: an earlier test's activity may have left it set
        server = new VtServer(TOKEN, app.getCacheDir()).start(0);
    }

    @After public void stopServer() { server.stop(); }

    /** Starts VtActivity through the launcher intent; the page saves its session with the server. */
    VtActivity launch() {
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ctl = Robolectric.buildActivity(VtActivity.class, home).setup();
        act = ctl.get();
        bridge = (VtActivity.Bridge) shadowOf(act.web).getJavascriptInterface("VTNative");
        bridge.saveSession(TOKEN, server.api());
        return act;
    }

    /** Saves a session as the page would, without the app on screen. */
    void session(String token) { Vt.prefs(app).edit().putString("token", token).putString("api", server.api()).apply(); }

    /** Delivers a data message as Google Play services hands it to the app. */
    void push(String... keyValues) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
        Robolectric.buildService(FcmService.class).create().get().handleIntent(i);
    }

    String js() { return shadowOf(act.web).getLastEvaluatedJavascript(); }

    ShadowNotificationManager notes() { return shadowOf(app.getSystemService(NotificationManager.class)); }

    Notification note(String tag, int id) { return notes().getNotification(tag, id); }

    /** Waits for work off the main thread, running what it posts back to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
