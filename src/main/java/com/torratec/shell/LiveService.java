/*
 * Keeps a list of watchers as a JSON array under the "live" key, starts or stops a foreground
 * location service to match it, and posts accepted fixes to the server. set writes the list and
 * starts the service; onStartCommand shows the notification and calls begin once; begin routes GPS
 * and network updates onto a background looper. onLocationChanged filters and throttles fixes,
 * then hands one at a time to a worker thread running send. send drops expired and stopped
 * watchers and calls done to clear the list and stop once none remain.
 */
package com.torratec.shell;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// Foreground location sharing bounded to each watcher's `until` time. Posts at most every 10 s
// while moving and every 45 s while still. Stops itself when the live list is empty or every
// watcher has expired.
public class LiveService extends Service implements LocationListener {
    static final int ID = 6200;
    private LocationManager lm;
    private HandlerThread th;
    private PowerManager.WakeLock wl;
    private Location last;
    private long sentAt;
    /**
     * Volatile because it is set on the location looper thread and cleared on the upload thread,
     * which keeps at most one upload in flight.
     */
    private volatile boolean busy;

    static void set(Context c, String json) {
        // A null list is stored as an empty array, so every later read parses valid JSON.
        Vt.prefs(c).edit().putString("live", json == null ? "[]" : json).apply();
        Intent it = new Intent(c, LiveService.class);
        // An empty list stops the service instead of starting it, so writing an empty list is how
        // sharing ends.
        if (count(c) == 0) { c.stopService(it); return; }
        try {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it); else c.startService(it);
        } catch (Exception e) {}
    }

    private static int count(Context c) {
        // A missing or unparseable list counts as zero, which makes callers stop the service.
        try { return new JSONArray(Vt.prefs(c).getString("live", "[]")).length(); }
        catch (Exception e) { return 0; }
    }

    private static boolean hasPerm(Context c) {
        // Either permission is enough, so coarse-only access still starts updates.
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean anySos() {
        try {
            JSONArray a = new JSONArray(Vt.prefs(this).getString("live", "[]"));
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).optInt("sos") == 1) return true;
        } catch (Exception e) {}
        return false;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int f, int s) {
        // Any watcher with sos equal to 1 switches both notification texts.
        boolean sos = anySos();
        Notification n = Vt.builder(this, "vt_ongoing")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(sos ? R.string.live_sos : R.string.live_on))
            .setContentText(getString(sos ? R.string.live_sos_t : R.string.live_on_t))
            .setOngoing(true).setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(Vt.openApp(this, null, 3))
            .build();
        // startForeground runs before the count and permission checks, because a service started
        // with startForegroundService must call it promptly even when it is about to stop itself.
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(ID, n);
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
        if (count(this) == 0 || !hasPerm(this)) { stopSelf(); return START_NOT_STICKY; }
        // lm is null only before the first begin, so repeated start commands refresh the
        // notification without registering listeners again.
        if (lm == null) begin();
        return START_STICKY;
    }

    @SuppressWarnings("MissingPermission")
    private void begin() {
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        th = new HandlerThread("vt-live"); th.start();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Not reference-counted, so one release drops the lock however many acquires have run.
        if (pm != null) { wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "veritalk:live"); wl.setReferenceCounted(false); }
        // Both providers feed the same listener on the vt-live thread with no minimum distance, so
        // throttling is left to onLocationChanged.
        try { if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this, th.getLooper()); } catch (Exception e) {}
        try { if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0, this, th.getLooper()); } catch (Exception e) {}
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) return;
        // Drops a fix whose accuracy is over three times worse than the last posted one within 30
        // s of it; with last at 10 m, a 40 m fix 20 s later is ignored but the same fix 35 s later
        // passes.
        if (last != null && loc.getAccuracy() > last.getAccuracy() * 3 && loc.getTime() - last.getTime() < 30000) return;
        // last is the last posted fix, so movement over 13 m is measured from what was sent.
        boolean significant = last == null || last.distanceTo(loc) > 13;
        long now = System.currentTimeMillis();
        // Moving → post at most every 10 s; still → at most every 45 s
        if (busy || (now - sentAt < (significant ? 10000 : 45000))) return;
        // busy is set before the thread starts so fixes arriving during the upload are rejected.
        busy = true; sentAt = now; last = loc;
        // The 20 s timeout frees the lock even if the worker never reaches its finally block.
        if (wl != null) wl.acquire(20000);
        final double lat = loc.getLatitude(), lng = loc.getLongitude();
        final int acc = Math.round(loc.getAccuracy());
        new Thread(() -> {
            try { send(lat, lng, acc); } finally {
                busy = false;
                if (wl != null && wl.isHeld()) wl.release();
            }
        }).start();
    }

    private void send(double lat, double lng, int acc) {
        HttpURLConnection c = null;
        try {
            JSONArray a = new JSONArray(Vt.prefs(this).getString("live", "[]"));
            JSONArray ids = new JSONArray();
            long nowS = System.currentTimeMillis() / 1000L;
            for (int i = 0; i < a.length(); i++) {            // client-side cutoff
                JSONObject o = a.getJSONObject(i);
                // until is in epoch seconds and 0 or missing means no cutoff; e.g. until 1000 with
                // nowS 1001 skips that id for this post.
                long u = o.optLong("until"); if (u > 0 && u < nowS) continue;
                ids.put(o.optLong("id"));
            }
            if (ids.length() == 0) { done(); return; }        // every watcher expired → stop
            JSONObject body = new JSONObject().put("ids", ids).put("lat", lat).put("lng", lng).put("acc", acc);
            String token = Vt.prefs(this).getString("token", "");
            String api = Vt.prefs(this).getString("api", "");
            // Without a token or base URL the list is cleared and the service stops.
            if (token.isEmpty() || api.isEmpty()) { done(); return; }
            // The path is appended to api with no separator added.
            c = (HttpURLConnection) new URL(api + "live").openConnection();
            c.setRequestMethod("POST"); c.setConnectTimeout(15000); c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-VT-Token", token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // 401 ends sharing entirely; other non-200 codes keep the list and wait for the next
            // accepted fix.
            if (code == 401) { c.disconnect(); done(); return; }
            if (code != 200) { c.disconnect(); return; }      // next fix retries
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream is = c.getInputStream()) {
                byte[] b = new byte[4096]; int r;
                while ((r = is.read(b)) > 0) bo.write(b, 0, r);
            }
            c.disconnect();
            // Drop watchers the server reports as stopped, from the list as it stands now, so
            // watchers set during the upload are kept
            JSONObject st = new JSONObject(bo.toString("UTF-8")).optJSONObject("st");
            a = new JSONArray(Vt.prefs(this).getString("live", "[]"));
            JSONArray left = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (st != null && "stopped".equals(st.optString(String.valueOf(o.optLong("id"))))) continue;
                left.put(o);
            }
            // Expired entries stay in the stored list; only server-stopped ones are removed here.
            Vt.prefs(this).edit().putString("live", left.toString()).apply();
            if (left.length() == 0) done();
        } catch (Exception e) { if (c != null) c.disconnect(); /* next fix retries */ }
    }

    private void done() {
        // The list is cleared as well as the service stopped, so a later count reads zero.
        Vt.prefs(this).edit().putString("live", "[]").apply();
        stopSelf();
    }

    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle e) {}

    @Override
    public void onDestroy() {
        // Listener removal comes first so no new fixes arrive, then quitSafely lets messages
        // already queued on the looper finish.
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception e) {}
        if (th != null) th.quitSafely();
        if (wl != null && wl.isHeld()) wl.release();
        super.onDestroy();
    }
}
