/*
 * Tests in-app update. bridge.update downloads an APK from the test server's files URL, then opens
 * the package installer on it. If installs from unknown sources are not allowed, it opens that
 * settings screen instead and goes on with the install at the next resume once they are. The page
 * hears 'install', 'allow' or 'failed' through a vtNativeUpdate script. A last test checks that
 * ShareProvider answers only for plain names of existing files.
 */
package com.torratec.shell;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {
    /**
     * The content does not matter; it is only compared byte for byte after download.
     */
    static final byte[] APK = "PK-apk-bytes".getBytes();

    void allow(boolean on) { shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(on); }

    /**
     * Without this reset, a test that allowed installs would leak that setting into the next test.
     */
    @After public void deny() { allow(false); } // Robolectric does not reset it between tests

    Intent started(String action) {
        // Drains started activities until one has the wanted action, discarding the others; it
        // gives null when none does.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) return i;
        return null;
    }

    void update() throws Exception {
        // The APK is written into the cache dir before the download is requested, and the name
        // v2.apk on the files URL must resolve to it.
        Files.write(new File(app.getCacheDir(), "v2.apk").toPath(), APK);
        launch();
        bridge.update(server.files() + "v2.apk");
        // String.valueOf keeps the wait from failing while js() is still null before any script
        // has run.
        await(() -> String.valueOf(js()).contains("vtNativeUpdate"));
    }

    void assertInstaller(Intent i) throws Exception {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver checks that the granted URI gives back exactly the
        // downloaded bytes.
        assertArrayEquals(APK, app.getContentResolver().openInputStream(i.getData()).readAllBytes());
    }

    @Test public void updateOpensInstallerOnDownloadedFile() throws Exception {
        allow(true);
        update();
        assertInstaller(started(Intent.ACTION_VIEW));
        assertTrue(js().contains("'install'"));
    }

    @Test public void badUrlFails() throws Exception {
        launch();
        bridge.update(server.files() + "none.apk");
        await(() -> String.valueOf(js()).contains("vtNativeUpdate"));
        assertTrue(js().contains("'failed'"));
        assertEquals(app.getString(R.string.cant_download), ShadowToast.getTextOfLatestToast());
    }

    @Test public void pendingInstallGoesOnOnceAllowed() throws Exception {
        update();
        // With installs disallowed, the app opens the unknown-sources settings for its own
        // package.
        assertEquals("package:" + app.getPackageName(), started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).getDataString());
        assertTrue(js().contains("'allow'"));
        // A resume while still disallowed must not start the installer.
        ctl.pause().resume();
        assertNull(started(Intent.ACTION_VIEW));
        allow(true);
        ctl.pause().resume();
        assertInstaller(started(Intent.ACTION_VIEW));
        assertTrue(js().contains("'install'"));
        // After the installer has opened once, another resume must not open it again.
        ctl.pause().resume();
        assertNull(started(Intent.ACTION_VIEW));
    }

    @Test public void shareProviderServesOnlyPlainExistingNames() throws Exception {
        File d = ShareProvider.dir(app);
        Files.write(new File(d, "a.txt").toPath(), APK);
        new File(d, "s").mkdir();
        Files.write(new File(d, "s/b").toPath(), APK);
        ContentResolver cr = app.getContentResolver();
        String base = "content://com.torratec.shell.share/";
        try (Cursor c = cr.query(Uri.parse(base + "a.txt"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.txt", c.getString(0));
            assertEquals(APK.length, c.getLong(1));
        }
        // A parent reference, an encoded-slash escape, a subfolder path and a missing name must
        // each give null from query and FileNotFoundException from open.
        for (String bad : new String[] {"..", "..%2Fshare%2Fa.txt", "s%2Fb", "none"}) {
            Uri u = Uri.parse(base + bad);
            assertNull(bad, cr.query(u, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> cr.openInputStream(u));
        }
    }
}
