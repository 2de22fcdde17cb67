/*
 * Extends the base web-view activity with a JavaScript bridge through which the page drives native
 * features: call audio and routing, a foreground call service, ringing, picture-in-picture, the
 * phone book, file saves, updates and an app lock. Page calls arrive through Bridge, and the ones
 * that change call, route, ring or window state are posted to the UI thread. Results go back
 * through js(), which evaluates guarded window.vtNative* functions. A call runs callOn then
 * callOff, and the device callbacks and route changes in between share inCall, inVideo, route,
 * focus and the proximity wake lock. The static visible and current fields let other components
 * reach the resumed instance.
 */
package com.torratec.shell;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * VeriTalk for Android: the bridge the web client uses for calls (audio routes, call service,
 * picture-in-picture), contacts, file saves, updates and the app lock.
 */
public class VtActivity extends MainActivity {

    /** True while the activity is resumed. */
    static volatile boolean visible;
    /**
     * Points at the latest created or resumed instance, so static callers such as syncIfVisible
     * can reach it without keeping a destroyed activity alive; get() may return null.
     */
    static WeakReference<VtActivity> current = new WeakReference<>(null);

    private AudioManager am;
    private boolean inVideo;
    private boolean inCall;
    /**
     * Last route chosen by setRoute, or empty when none has been chosen; below API 31 currentRoute
     * reads empty as earpiece. It is reset at both call start and call end.
     */
    private String route = "";
    private Ringtone ringtone;
    /**
     * Kept so callOff can abandon the same request that callOn made on API 26+.
     */
    private AudioFocusRequest focus;
    /**
     * Created lazily by proximity(true), and only when the device supports that wake-lock level;
     * it is held only while a call is routed to the earpiece.
     */
    private android.os.PowerManager.WakeLock proximity;
    private AppLock lock;

    @Override
    protected void onCreate(Bundle b) {
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        super.onCreate(b);
        // lock stays null until this line, which is why every lifecycle method below checks it
        // before use.
        lock = new AppLock(this, root);
        current = new WeakReference<>(this);
        // A launch intent carrying the hang-up action is handled here; later ones come through
        // onNewIntent.
        handleAction(getIntent());
    }

    @Override
    protected void setupWeb(android.webkit.WebView webView) {
        // The page sees the bridge as the global VTNative, and only Bridge methods marked
        // @JavascriptInterface are callable from script.
        webView.addJavascriptInterface(new Bridge(), "VTNative");
    }

    /**
     * Asks for at most one missing reliability permission per pass, each only once:
     * battery-optimization exemption first, then full-screen intents (API 34+), then overlay.
     */
    @Override
    protected void askStartPermissions() {
        // Each asked flag is saved before its screen opens, so a screen the user dismisses is
        // never offered again. The else-if chain opens at most one screen per pass: for example,
        // with battery already exempt on API 34, full-screen intents refused and overlay missing,
        // only the full-screen screen opens now and overlay waits for a later pass.
        super.askStartPermissions();
        android.content.SharedPreferences sp = Vt.prefs(this);
        android.content.Intent next = null;
        if (!batteryFree() && !sp.getBoolean("askedBat", false)) {
            sp.edit().putBoolean("askedBat", true).apply();
            next = batteryAsk();
        } else if (Build.VERSION.SDK_INT >= 34 && !fsiOk() && !sp.getBoolean("askedFsi", false)) {
            sp.edit().putBoolean("askedFsi", true).apply();
            next = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getPackageName()));
        } else if (!overlayOk() && !sp.getBoolean("askedOvl", false)) {
            sp.edit().putBoolean("askedOvl", true).apply();
            next = overlayAsk();
        }
        if (next != null) {
            final android.content.Intent open = next;
            // The screen opens 1.5 seconds later on root. A start failure is swallowed, and since
            // the flag is already set that screen is not asked for again.
            root.postDelayed(() -> {
                try { startActivity(open); } catch (Exception ignored) {}
            }, 1500);
        }
    }

    /** Whether full-screen incoming-call notifications are allowed. */
    private boolean fsiOk() {
        // Below API 34 there is no such permission to check, so it counts as allowed; a missing
        // notification manager counts as allowed too.
        if (Build.VERSION.SDK_INT < 34) return true;
        android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
        return nm == null || nm.canUseFullScreenIntent();
    }

    private boolean overlayOk() {
        return android.provider.Settings.canDrawOverlays(this);
    }

    private android.content.Intent overlayAsk() {
        return new android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        // Our hang-up action is consumed here; anything else goes to MainActivity.
        if (handleAction(intent)) return;
        super.onNewIntent(intent);
    }

    /** Handles our own notification actions; returns true when the intent was consumed. */
    private boolean handleAction(android.content.Intent intent) {
        if (intent == null) return false;
        // Calling equals on the constant also covers an intent with a null action.
        if (CallService.HANGUP.equals(intent.getAction())) {
            js("window.vtNativeHangup&&vtNativeHangup()"); // web ends the call
            // getIntent keeps returning this same object, so clearing the action stops a later
            // handleAction(getIntent()) from hanging up a second time.
            intent.setAction(null);                        // one-shot
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Refreshed on each resume so current follows the live instance, for example after the
        // activity is recreated.
        current = new WeakReference<>(this);
        // AppUpdate receives js as its way to report back to the page.
        AppUpdate.resumed(this, this::js);
        if (lock != null) lock.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // inCall is passed so the lock's start and stop handling can differ while a call is
        // running.
        if (lock != null) lock.onStart(inCall);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lock != null) lock.onStop(inCall);
    }

    @Override
    protected void onActivityResult(int request, int result, android.content.Intent data) {
        // The lock sees activity results first; when it claims the request, the base class never
        // sees it.
        if (lock != null && lock.onResult(request, result)) return;
        super.onActivityResult(request, result, data);
    }

    @Override
    protected void goBack() {
        // The lock blocks real navigation: back sends the app to the background instead.
        if (lock != null && lock.isLocked()) moveTaskToBack(true);
        else super.goBack();
    }

    /** Asks the web client to sync when the app is visible; returns true if it did. */
    static boolean syncIfVisible() {
        // Returns false when the app is not resumed or no instance is reachable, which tells the
        // caller that nothing was sent.
        VtActivity a = current.get();
        if (visible && a != null) {
            a.js("window.vtNativeSync&&vtNativeSync()");
            return true;
        }
        return false;
    }

    private void js(String script) {
        // Posted to the UI thread because evaluateJavascript must run there, while callers include
        // binder and worker threads. Each script guards on its window function, so a page without
        // that function ignores the call.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(script, null); });
    }

    // ───── calls: audio routing, service, picture-in-picture ─────

    private void callOn(boolean video, String peer) {
        // inCall is set before setRoute runs below, so an earpiece route turns on the proximity
        // sensor and device callbacks are acted on rather than ignored.
        inCall = true;
        if (lock != null) lock.callStarted();
        inVideo = video;
        stopRing(); // answered on the incoming ring, the in-call audio replaces it
        // Communication mode comes first, because the route calls below apply to voice-call audio.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 26) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .build();
            am.requestAudioFocus(focus);
        }
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 31);
        am.registerAudioDeviceCallback(devCb, null);
        // Clearing the previous call's route lets bestRoute choose fresh. For example, a voice
        // call with a bluetooth headset connected goes to bluetooth, one with nothing attached on
        // a phone with telephony goes to the earpiece, and a video call with nothing attached goes
        // to the speaker.
        route = "";
        setRoute(bestRoute(video));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The service gets the video flag and the peer name as extras. If it fails to start, the
        // exception is dropped and the call goes on without it.
        android.content.Intent svc = new android.content.Intent(this, CallService.class)
                .putExtra("video", video).putExtra("name", peer);
        try {
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc); else startService(svc);
        } catch (Exception ignored) {}
        // On API 31+ this turns automatic picture-in-picture on only for a video call.
        updatePip();
    }

    private void callOff() {
        inCall = false;
        // The lock is told whether the app is visible at the moment the call ends.
        if (lock != null) lock.callEnded(visible);
        inVideo = false;
        stopRing();
        // Wrapped so a failure here cannot stop the rest of the teardown.
        try { am.unregisterAudioDeviceCallback(devCb); } catch (Exception ignored) {}
        // The route is released before the mode goes back to normal, undoing callOn in reverse.
        clearRoute();
        route = "";
        am.setMode(AudioManager.MODE_NORMAL);
        if (Build.VERSION.SDK_INT >= 26 && focus != null) {
            am.abandonAudioFocusRequest(focus);
            focus = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Releases the proximity wake lock if it is held, whatever the last route was.
        proximity(false);
        stopService(new android.content.Intent(this, CallService.class));
        updatePip();
    }

    // ── audio routes ──
    // API 31+ routes through getAvailableCommunicationDevices()/setCommunicationDevice();
    // older versions use the speakerphone and bluetooth SCO toggles.

    private static String typeOf(AudioDeviceInfo d) {
        // Folds device types into the four route names the page uses; several types share a name,
        // so routes are listed per kind, not per device. Any other type returns null and is
        // ignored. BLE headsets are checked only on API 31+, where that constant exists.
        int t = d.getType();
        if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return "earpiece";
        if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "speaker";
        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return "bluetooth";
        if (Build.VERSION.SDK_INT >= 31 && t == AudioDeviceInfo.TYPE_BLE_HEADSET) return "bluetooth";
        if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || t == AudioDeviceInfo.TYPE_USB_HEADSET) return "headset";
        return null;
    }

    /** Devices a call can be routed through right now: [{type,name,active}]. */
    private String routesJson() {
        // A LinkedHashMap keeps one entry per route kind in the order found, and that order is the
        // order the page shows them in.
        java.util.LinkedHashMap<String, String> found = new java.util.LinkedHashMap<>(); // insertion-ordered
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31+ the first device of each kind wins, and its product name is kept as the
            // label.
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                String type = typeOf(d);
                if (type != null && !found.containsKey(type))
                    found.put(type, d.getProductName() == null ? "" : d.getProductName().toString());
            }
        } else {
            // Below API 31 the list is built from output devices. A wired headset takes the
            // ear-level slot instead of the earpiece, the speaker is always listed, and bluetooth
            // is listed when any SCO output exists; names stay empty.
            boolean headset = false, bt = false;
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                String type = typeOf(d);
                if ("headset".equals(type)) headset = true;
                if ("bluetooth".equals(type)) bt = true;
            }
            if (!headset) found.put("earpiece", "");
            else found.put("headset", "");
            found.put("speaker", "");
            if (bt) found.put("bluetooth", "");
        }
        // Fall back to the earpiece when no ear-level route was listed.
        if (!found.containsKey("earpiece") && !found.containsKey("headset") && hasEarpiece())
            found.put("earpiece", "");
        // active is compared with each key below, so at most one entry is marked true.
        String active = currentRoute();
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, String> e : found.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // The JSON is built by hand: backslashes are dropped from names and double quotes
            // become single quotes, so a name cannot end the string early. Sample output:
            // [{"type":"earpiece","name":"","active":true},{"type":"speaker","name":"","active":false}].
            sb.append("{\"type\":\"").append(e.getKey())
                    .append("\",\"name\":\"").append(e.getValue().replace("\\", "").replace("\"", "'"))
                    .append("\",\"active\":").append(e.getKey().equals(active)).append('}');
        }
        return sb.append(']').toString();
    }

    /** Telephony hardware is taken as a sign of a built-in earpiece. */
    private boolean hasEarpiece() {
        // A device without telephony, such as a Wi-Fi-only tablet, is treated as having no
        // earpiece.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    private String currentRoute() {
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31+ the device actually in use wins; the stored route is used only when there
            // is none or its type is not one of the four.
            AudioDeviceInfo d = am.getCommunicationDevice();
            String t = d == null ? null : typeOf(d);
            return t == null ? route : t;
        }
        // Below API 31 the system toggles take priority, and the stored route is used only when
        // neither SCO nor the speaker is on.
        if (am.isBluetoothScoOn()) return "bluetooth";
        if (am.isSpeakerphoneOn()) return "speaker";
        return route.isEmpty() ? "earpiece" : route;
    }

    private String bestRoute(boolean video) {
        String list = routesJson();
        // Priority is bluetooth, then wired headset, then speaker for video or for devices without
        // an earpiece, and otherwise the earpiece.
        if (list.contains("\"bluetooth\"")) return "bluetooth";
        if (list.contains("\"headset\"")) return "headset";
        return video || !hasEarpiece() ? "speaker" : "earpiece"; // earpiece default for voice
    }

    private void setRoute(String target) {
        if (target == null) return;
        // route is stored before any device is looked up, so on API 31+ a type with no available
        // device is still remembered.
        route = target;
        if (Build.VERSION.SDK_INT >= 31) {
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (target.equals(typeOf(d))) { am.setCommunicationDevice(d); break; }
            }
        } else {
            // Below API 31 bluetooth needs the speaker off and SCO started. Earpiece and headset
            // both just turn the speaker off and leave the system to pick the wired or built-in
            // path.
            if ("bluetooth".equals(target)) {
                am.setSpeakerphoneOn(false);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } else {
                if (am.isBluetoothScoOn()) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); }
                am.setSpeakerphoneOn("speaker".equals(target));
            }
        }
        proximity(inCall && "earpiece".equals(target)); // sensor only when the ear is what gets covered
        // Tells the page to re-query audioRoutes so its selector shows the change.
        js("window.vtNativeRoutes&&vtNativeRoutes()");
    }

    private void clearRoute() {
        if (Build.VERSION.SDK_INT >= 31) {
            // Releases whatever device setCommunicationDevice selected.
            am.clearCommunicationDevice();
        } else {
            if (am.isBluetoothScoOn()) { am.setBluetoothScoOn(false); am.stopBluetoothSco(); }
            am.setSpeakerphoneOn(false);
        }
    }

    private void devicesChanged(boolean added) {
        // Device changes outside a call do nothing, even though the callback stays registered
        // until callOff.
        if (!inCall) return;
        String list = routesJson();
        // A newly arrived bluetooth device takes over unless it is already in use. A new wired
        // headset takes over only from earpiece or speaker, never from bluetooth. For example, on
        // the earpiece you plug in a headset and move to it, and a later bluetooth connection then
        // takes over. Unplugging the wired one while on bluetooth leaves the route listed, so only
        // the page is refreshed.
        if (added && list.contains("\"bluetooth\"") && !"bluetooth".equals(route)) {
            setRoute("bluetooth");
        } else if (added && list.contains("\"headset\"") && !"headset".equals(route) && !"bluetooth".equals(route)) {
            setRoute("headset");
        } else if (!added && !list.contains("\"" + route + "\"")) {
            setRoute(bestRoute(inVideo)); // the device we were on just left
        } else {
            js("window.vtNativeRoutes&&vtNativeRoutes()");
        }
    }

    private final AudioDeviceCallback devCb = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] devices) { devicesChanged(true); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) { devicesChanged(false); }
    };

    private void proximity(boolean on) {
        try {
            if (on) {
                if (proximity == null) {
                    android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                    if (pm.isWakeLockLevelSupported(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
                        proximity = pm.newWakeLock(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "veritalk:call");
                }
                // isHeld is checked first because wake locks are reference-counted by default, and
                // a second acquire would need a second release. The four-hour timeout (14,400,000
                // ms) lets the lock lapse even if it is never released.
                if (proximity != null && !proximity.isHeld()) proximity.acquire(4 * 60 * 60 * 1000L);
            } else if (proximity != null && proximity.isHeld()) {
                proximity.release();
            }
        } catch (Exception ignored) {}
    }

    // ── ringing for an incoming call while the app shows it ──

    private void startRing() {
        // Stops any earlier ring first, so starting a second ring never leaves the first one
        // playing.
        stopRing();
        try {
            ringtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                // Looping needs API 28; on older versions the ringtone plays once.
                if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
                ringtone.play();
            }
        } catch (Exception ignored) {}
        android.os.Vibrator vb = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibration is skipped only in silent mode, so vibrate mode still vibrates. The pattern
        // waits 0 ms, vibrates 1000 ms and pauses 800 ms, and repeat index 0 loops the whole
        // pattern until stopRing cancels it.
        if (vb != null && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            long[] pattern = {0, 1000, 800};
            if (Build.VERSION.SDK_INT >= 26) vb.vibrate(VibrationEffect.createWaveform(pattern, 0));
            else vb.vibrate(pattern, 0);
        }
    }

    private void stopRing() {
        try { if (ringtone != null) ringtone.stop(); } catch (Exception ignored) {}
        ringtone = null;
        android.os.Vibrator vb = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Cancels any vibration this app started, not only the ring pattern.
        if (vb != null) vb.cancel();
    }

    // ── picture-in-picture ──

    private void updatePip() {
        // On API 31+ the system enters picture-in-picture on its own when the user leaves during a
        // video call, in a 9:16 portrait frame.
        if (Build.VERSION.SDK_INT >= 31) {
            setPictureInPictureParams(new PictureInPictureParams.Builder()
                    .setAspectRatio(new android.util.Rational(9, 16))
                    .setAutoEnterEnabled(inCall && inVideo).build());
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // API 26–30 has no automatic entry, so the mode is entered by hand here; API 31+ relies on
        // updatePip.
        if (inCall && inVideo && Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 31) {
            try {
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(new android.util.Rational(9, 16)).build());
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean on, android.content.res.Configuration cfg) {
        super.onPictureInPictureModeChanged(on, cfg);
        // The page gets true or false so it can change its layout for the small window.
        js("window.vtNativePip&&vtNativePip(" + on + ")");
    }

    @Override
    protected void onDestroy() {
        stopRing(); // an unanswered ring would otherwise go on with nothing left to stop it
        // Ending the call here also stops the call service and releases audio focus, the route and
        // the wake locks.
        if (inCall) callOff();
        super.onDestroy();
    }

    // ── contacts: device phone book as a name -> number list ──

    private static final int REQ_CONTACTS = 41;

    /** Ask for READ_CONTACTS, then read. Called from the web. */
    private void contactsAsk() {
        // Reads at once when the permission is already granted; otherwise
        // onRequestPermissionsResult continues the flow.
        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            contactsRead();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, REQ_CONTACTS);
        }
    }

    private void contactsRead() {
        // The query runs on a worker thread, and js posts the result back to the UI thread.
        new Thread(() -> {
            org.json.JSONArray out = new org.json.JSONArray();
            try (android.database.Cursor c = getContentResolver().query(
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null,
                    android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
                java.util.Set<String> seen = new java.util.HashSet<>();
                // Rows come sorted by name and stop at 6000 entries. Numbers with fewer than 7
                // digits, such as short codes, are skipped.
                while (c != null && c.moveToNext() && out.length() < 6000) {
                    String name = c.getString(0), num = c.getString(1);
                    if (num == null) continue;
                    String digits = num.replaceAll("[^0-9]", "");
                    if (digits.length() < 7) continue;
                    // Formats are compared by their last nine digits, so "+1 555 123 4567"
                    // (15551234567) and "555-123-4567" (5551234567) both give 551234567 and only
                    // the first, alphabetically earliest row is kept.
                    String key = digits.substring(Math.max(0, digits.length() - 9)); // dedupe by last digits
                    if (!seen.add(key)) continue;
                    // Each entry is [name, number], with the number in its original format; a row
                    // without a name uses the number as its name.
                    out.put(new org.json.JSONArray().put(name == null ? num : name).put(num));
                }
            } catch (Exception ignored) {}
            // Sent even after a failure, with whatever entries were gathered so far, possibly
            // none.
            js("window.vtNativeContacts&&vtNativeContacts(" + out.toString() + ")");
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_CONTACTS) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) contactsRead();
            else js("window.vtNativeContacts&&vtNativeContacts(null)");
        }
    }

    // ── background reliability: battery-optimization exemption + app-info fallback ──

    /** Ask to be exempted from battery optimization. */
    private android.content.Intent batteryAsk() {
        return new android.content.Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
    }

    private boolean batteryFree() {
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        // A missing power manager counts as exempt.
        return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /** Open one of the system settings screens the background checklist points at. */
    private void openSettings(String which) {
        android.content.Intent i;
        // When the app is not yet exempt, battery opens the direct request dialog; once it is
        // exempt, it opens the system list of optimization settings instead.
        if ("battery".equals(which) && !batteryFree()) {
            i = batteryAsk();
        } else if ("battery".equals(which)) {
            i = new android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else if ("overlay".equals(which)) {
            i = overlayAsk();
        } else if ("fsi".equals(which) && Build.VERSION.SDK_INT >= 34) {
            i = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getPackageName()));
        } else if ("notif".equals(which) && Build.VERSION.SDK_INT >= 26) {
            i = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            // Unknown values, and fsi or notif on versions too old for their screens, fall back to
            // the app's details page.
            i = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
        }
        try { startActivity(i); }
        catch (Exception e) {
            // If the chosen screen cannot be opened, the app details page is tried once more, and
            // a second failure is ignored.
            try { startActivity(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
        }
    }

    // ───── the bridge the web app drives ─────

    public class Bridge {
        @JavascriptInterface public String version() { return "1.0.14"; }
        /**
         * Empty when no token has been stored under "fcm".
         */
        @JavascriptInterface public String pushToken() { return Vt.prefs(VtActivity.this).getString("fcm", ""); }
        // Full identity block: app, version, code and push token.
        @JavascriptInterface public String info() {
            return "{\"app\":\"veritalk\",\"version\":\"1.0.14\",\"code\":114,\"fcm\":\""
                    + Vt.prefs(VtActivity.this).getString("fcm", "") + "\"}";
        }
        @JavascriptInterface public void saveSession(String token, String apiBase) {
            // null values are stored as empty strings.
            Vt.prefs(VtActivity.this).edit()
                    .putString("token", token == null ? "" : token)
                    .putString("api", apiBase == null ? "" : apiBase).apply();
        }
        @JavascriptInterface public void callStart(boolean video, String peer) { runOnUiThread(() -> callOn(video, peer)); }
        @JavascriptInterface public void callEnd() { runOnUiThread(VtActivity.this::callOff); }
        /**
         * Runs on the calling bridge thread and reads the audio manager directly rather than
         * posting to the UI thread.
         */
        @JavascriptInterface public String audioRoutes() { return routesJson(); }
        @JavascriptInterface public void setRoute(String route) { runOnUiThread(() -> VtActivity.this.setRoute(route)); }
        @JavascriptInterface public void speaker(boolean on) { // two-way speaker toggle on top of setRoute
            // Turning the speaker off uses the voice preference: bluetooth, then headset, then
            // earpiece, and the speaker only when there is no earpiece.
            runOnUiThread(() -> VtActivity.this.setRoute(on ? "speaker" : bestRoute(false)));
        }
        /**
         * Switching video during a call changes only automatic picture-in-picture; the audio route
         * stays as it is.
         */
        @JavascriptInterface public void video(boolean on) { runOnUiThread(() -> { VtActivity.this.inVideo = on; updatePip(); }); }
        /**
         * peer and video are accepted but not used; the ring is the same for every call.
         */
        @JavascriptInterface public void ringStart(String peer, boolean video) { runOnUiThread(VtActivity.this::startRing); }
        @JavascriptInterface public void ringStop() { runOnUiThread(() -> {
            VtActivity.this.stopRing();
            // The incoming-call notification goes too, not just the local ringtone.
            getSystemService(android.app.NotificationManager.class).cancel(FcmService.RING_TAG, FcmService.RING_ID);
        }); }
        @JavascriptInterface public void update(String url) { runOnUiThread(() -> AppUpdate.start(VtActivity.this, url, VtActivity.this::js)); }
        @JavascriptInterface public void contacts() { runOnUiThread(VtActivity.this::contactsAsk); }
        @JavascriptInterface public boolean hasContacts() {
            return checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        }
        // The user viewed this chat: clear its notifications.
        @JavascriptInterface public void seen(String nid) { MsgNotify.clear(VtActivity.this, nid); }
        // Background reliability. background() snapshots the exemption + notification state + OEM;
        // openSettings(which) opens the direct battery dialog or a system settings screen.
        @JavascriptInterface public String background() {
            // A missing notification manager reports notifications as enabled.
            android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
            boolean notif = nm == null || nm.areNotificationsEnabled();
            // The maker is lowercased with Locale.ROOT so the result does not depend on the device
            // language, and quotes are stripped so it cannot break the JSON.
            String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT);
            return "{\"battery\":" + batteryFree() + ",\"notif\":" + notif
                    + ",\"overlay\":" + overlayOk() + ",\"fsi\":" + fsiOk()
                    + ",\"maker\":\"" + maker.replace("\"", "") + "\"}";
        }
        // Background backup on or off.
        @JavascriptInterface public void bgBackup(boolean on) { BackupJob.schedule(VtActivity.this, on); }
        @JavascriptInterface public void openSettings(String which) { runOnUiThread(() -> VtActivity.this.openSettings(which)); }

        // App lock. lockInfo() returns the lock state as JSON; lockSet(on, days) changes it and then
        // reports the new state to the page.
        @JavascriptInterface public String lockInfo() { return lock == null ? "{}" : lock.info(); }
        @JavascriptInterface public void lockSet(boolean on, int days) {
            // The page receives the new state through vtNativeLock only after the lock calls back.
            runOnUiThread(() -> lock.set(on, days, () ->
                    js("window.vtNativeLock&&vtNativeLock(" + lock.info() + ")")));
        }
        // ── local-save: blob downloads routed here out of the web view ──
        // Writes the bytes to Downloads/VeriTalk and opens them; before Android 10 it writes to the
        // app's own downloads folder and shows the path instead.
        @JavascriptInterface public void saveFile(String filename, String mime, String base64) {
            // Characters that are illegal in file names (\ / : * ? " < > |) become underscores, so
            // "a/b:c.txt" becomes "a_b_c.txt"; a blank name becomes "file".
            final String name = filename == null || filename.trim().isEmpty()
                    ? "file" : filename.replaceAll("[\\\\/:*?\"<>|]", "_");
            final String type = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
            new Thread(() -> {
                try {
                    // A null payload decodes to an empty file rather than failing.
                    byte[] bytes = android.util.Base64.decode(base64 == null ? "" : base64,
                            android.util.Base64.DEFAULT);
                    Uri uri;
                    // API 29+ writes through MediaStore into a subfolder of Download, which needs
                    // no storage permission.
                    if (Build.VERSION.SDK_INT >= 29) {
                        android.content.ContentValues v = new android.content.ContentValues();
                        v.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
                        v.put(android.provider.MediaStore.Downloads.MIME_TYPE, type);
                        v.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, "Download/VeriTalk");
                        uri = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                        // A null insert goes to the shared failure toast.
                        if (uri == null) throw new Exception("no space");
                        try (java.io.OutputStream out = getContentResolver().openOutputStream(uri)) { out.write(bytes); }
                    } else {
                        // Below API 29 the file goes to the app-specific downloads folder.
                        // FileOutputStream replaces a file of the same name there.
                        java.io.File dir = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                        java.io.File f = new java.io.File(dir, name);
                        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) { out.write(bytes); }
                        final String path = f.getAbsolutePath();
                        runOnUiThread(() -> android.widget.Toast.makeText(VtActivity.this,
                                "Saved: " + path, android.widget.Toast.LENGTH_LONG).show());
                        // Returns early so the older path shows its path toast and skips the
                        // open-in-viewer step.
                        return;
                    }
                    runOnUiThread(() -> {
                        android.widget.Toast.makeText(VtActivity.this,
                                "Saved in Downloads/VeriTalk", android.widget.Toast.LENGTH_SHORT).show();
                        try {
                            // Opens the saved file in a viewer with read access granted; if no app
                            // can open it, the file is still saved.
                            startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW)
                                    .setDataAndType(uri, type)
                                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                                            | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        } catch (Exception ignored) {}
                    });
                } catch (Throwable e) {
                    runOnUiThread(() -> android.widget.Toast.makeText(VtActivity.this,
                            "Could not save the file", android.widget.Toast.LENGTH_LONG).show());
                }
            }).start();
        }
    }
}
