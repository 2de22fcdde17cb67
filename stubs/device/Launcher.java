/*
 * Stand-in for the device's home screen, on Robolectric as the host: it resolves the manifest's
 * launcher activity, starts it through the launcher intent as a phone would, and prints what the
 * app then shows. Run it with the README's start command; it is no test of the app.
 */
package device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent home = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        System.out.println("launcher intent: " + home);
        Activity a = Robolectric.buildActivity(
            Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
        WebView web = find(a.getWindow().getDecorView());
        System.out.println("started: " + a.getClass().getName());
        System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("bridge VTNative attached: " + (shadowOf(web).getJavascriptInterface("VTNative") != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        System.out.println("asks for permissions: " + (asked == null ? "none" : Arrays.toString(asked.requestedPermissions)));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; )
            System.out.println("then opens: " + next.getAction() + " " + next.getDataString());
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }
}
