package com.torratec.shell;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTest {

    @Test public void launcherLoadsWebClientWithBridgeAndAsksPermissions() {
        launch();
        assertEquals(Vt.base(), shadowOf(act.web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(shadowOf(act).getLastRequestedPermission().requestedPermissions.length > 0);
    }

    @Test public void newTokenReachesPage() {
        launch();
        Intent i = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tk9");
        org.robolectric.Robolectric.buildService(FcmService.class).create().get().handleIntent(i);
        assertEquals("tk9", bridge.pushToken());
        assertTrue(bridge.info().contains("\"fcm\":\"tk9\""));
    }

    @Test public void messagePushPostsChatNotification() {
        push("t", "msg", "chat", "42", "text", "hello", "mid", "7");
        assertNotNull(note(MsgNotify.tag("42"), MsgNotify.ID));
    }
}
