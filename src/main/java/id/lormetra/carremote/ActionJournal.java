/*
 * Keeps a history of lock (0x80) and unlock (0x40) commands as a JSON array in the "remote"
 * SharedPreferences under "hcr_history", newest first and capped at 300 entries, and shows a
 * notification for each one. record builds an event, tags it with a fresh last-known phone
 * location when one exists, then saves, notifies and calls the changed callback. Without a cached
 * fix it saves and notifies at once with a "searching" status, then waits up to 12 seconds through
 * a Pending listener whose done method fills in the location or a status and repeats the save and
 * notification. pause, delete and clear end any waiting listeners.
 */
package id.lormetra.carremote;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ActionJournal {
    static final String CHANNEL = "hcr_remote_actions";
    private final Activity app;
    private final SharedPreferences prefs;
    private final LocationManager manager;
    private final NotificationManager notifications;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Waiting listeners keyed by event id; done, delete and clear remove entries.
     */
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final Runnable changed;
    /**
     * In-memory history, newest first; record, delete and clear replace it with a new array rather
     * than editing it in place.
     */
    private JSONArray entries;

    ActionJournal(Activity app, Runnable changed) {
        this.app = app;
        this.changed = changed;
        prefs = app.getSharedPreferences("remote", Activity.MODE_PRIVATE);
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stored text that fails to parse as an array gives an empty history, and the save below
        // overwrites it.
        try { entries = new JSONArray(prefs.getString("hcr_history", "[]")); }
        catch (JSONException error) { entries = new JSONArray(); }
        // A "searching" status left from an earlier run can never finish because this instance's
        // pending map starts empty, so it is replaced with a final status and saved.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject event = entries.optJSONObject(i);
            if (event != null && event.optString("locationStatus").equals("Mencari lokasi…")) put(event, "locationStatus", "Lokasi tidak tersedia saat aplikasi ditutup");
        }
        save();
        // The channel must exist before post builds notifications on CHANNEL.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Aktivitas kunci & buka kunci", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Waktu dan lokasi HP saat perintah remote dikirim");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notifications.createNotificationChannel(channel);
    }

    boolean hasLocation() { return app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    boolean fine() { return app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Below API 33 there is no runtime notification permission, and the user can still turn
     * notifications off for the app.
     */
    boolean hasNotifications() { return (Build.VERSION.SDK_INT < 33 || app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && notifications.areNotificationsEnabled(); }
    JSONArray entries() { return entries; }
    static String when(JSONObject e) { return e.optString("timeLabel", ""); }
    static String locationLabel(JSONObject e) {
        if (!e.has("lat")) return e.optString("locationStatus", "Lokasi tidak tersedia");
        // Example: lat -6.2, lon 106.8, accuracy 12.4, coarse only gives "-6.200000, 106.800000",
        // then a new line with "Perkiraan • Akurasi ±12 m".
        return String.format(Locale.ROOT, "%.6f, %.6f", e.optDouble("lat"), e.optDouble("lon")) + "\n" + (e.optBoolean("approximate") ? "Perkiraan • " : "") + "Akurasi ±" + Math.round(e.optDouble("accuracy")) + " m";
    }
    /**
     * JSONException, such as for a non-finite number, is swallowed, so that field is simply left
     * out.
     */
    private static void put(JSONObject target, String name, Object value) { try { target.put(name, value); } catch (JSONException ignored) {} }
    private void save() { prefs.edit().putString("hcr_history", entries.toString()).commit(); }

    void record(int command, long timestamp) {
        // Other command codes are not recorded.
        if (command != 0x80 && command != 0x40) return;
        // The sequence is stored before the event is built, so ids keep rising across restarts,
        // starting at 1001; the id also serves as the notification id.
        int id = prefs.getInt("hcr_event_sequence", 1000) + 1;
        prefs.edit().putInt("hcr_event_sequence", id).commit();
        final JSONObject event = new JSONObject();
        put(event, "id", id); put(event, "command", command); put(event, "title", command == 0x80 ? "Perintah kunci dikirim" : "Perintah buka kunci dikirim"); put(event, "timestamp", timestamp);
        put(event, "timeLabel", new SimpleDateFormat("dd MMM yyyy • HH:mm:ss z", new Locale("id", "ID")).format(new Date(timestamp))); put(event, "timezone", TimeZone.getDefault().getID()); put(event, "plate", prefs.getString("hcr_plate", "")); put(event, "locationStatus", "Mencari lokasi…");
        JSONArray updated = new JSONArray(); updated.put(event);
        // The new event plus at most 299 older ones gives at most 300 entries.
        for (int i = 0; i < Math.min(299, entries.length()); i++) updated.put(entries.optJSONObject(i));
        entries = updated;
        Location location = null;
        if (!prefs.getBoolean("hcr_location", true)) put(event, "locationStatus", "Pencatatan lokasi dinonaktifkan");
        else if (!hasLocation()) put(event, "locationStatus", "Izin lokasi belum diberikan");
        else {
            // Picks the most accurate fresh cached fix from GPS and network; an exception from
            // either provider skips it.
            if (manager != null) for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) try {
                Location candidate = manager.getLastKnownLocation(provider);
                if (!fresh(candidate)) continue;
                if (location == null || candidate.getAccuracy() < location.getAccuracy()) location = candidate;
            } catch (Exception ignored) {}
            if (location != null) attach(event, location);
            else {
                // The event object is the one held in entries, so saving and notifying now shows
                // it at once, and done later edits the same object and reposts under the same id,
                // replacing the notification.
                save();
                post(event);
                changed.run();
                Pending request = new Pending(event, id);
                pending.put(id, request);
                // Both providers may be registered on the same listener; the completed flag in
                // done lets only the first fresh fix count.
                boolean started = false;
                if (manager != null) for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    try { if (manager.isProviderEnabled(provider)) { manager.requestSingleUpdate(provider, request, Looper.getMainLooper()); started = true; } } catch (Exception ignored) {}
                }
                if (!started) {
                    // No enabled provider accepted the request, so the event is finished at once
                    // with a status.
                    request.done(null, "Lokasi HP tidak aktif atau belum tersedia");
                    return;
                }
                // If no fresh fix arrives within 12 seconds, the timeout finishes the event
                // without a location.
                handler.postDelayed(request.timeout, 12000);
                return;
            }
        }
        // Reached when location recording is off, permission is missing or a cached fix was
        // attached.
        finish(event);
    }
    // A location counts as fresh when it has an accuracy and is at most two minutes old.
    private boolean fresh(Location location) { if (location == null || !location.hasAccuracy()) return false; long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(); return age >= 0 && age <= 120000000000L; }
    /**
     * approximate is true when only coarse permission is held.
     */
    private void attach(JSONObject event, Location location) { put(event, "lat", location.getLatitude()); put(event, "lon", location.getLongitude()); put(event, "accuracy", location.getAccuracy()); put(event, "locationTimestamp", location.getTime()); put(event, "approximate", !fine()); put(event, "locationStatus", "Lokasi HP saat pengiriman"); }
    private void finish(JSONObject event) { save(); post(event); changed.run(); }
    /**
     * Iterates over a copy because done removes each request from the pending map.
     */
    void pause() { for (Pending request : new ArrayList<>(pending.values())) request.done(null, "Lokasi belum tersedia saat aplikasi ditinggalkan"); }
    void delete(int eventId) {
        JSONArray updated = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject event = entries.optJSONObject(i);
            if (event != null && event.optInt("id") == eventId) removed = true;
            else updated.put(event);
        }
        if (!removed) return;
        // On a failed write the in-memory history and any waiting request stay unchanged.
        if (!prefs.edit().putString("hcr_history", updated.toString()).commit()) { Toast.makeText(app, "Aktivitas gagal dihapus", Toast.LENGTH_SHORT).show(); return; }
        Pending request = pending.remove(eventId);
        if (request != null) {
            // Marking the request completed stops a later fix or timeout from saving and reposting
            // the deleted event.
            request.completed = true;
            handler.removeCallbacks(request.timeout);
            if (manager != null) try { manager.removeUpdates(request); } catch (Exception ignored) {}
        }
        entries = updated;
        // The notification id is the event id.
        notifications.cancel(eventId);
        changed.run();
    }
    void clear() {
        // Each request is stopped without calling done, so nothing is saved or reposted for events
        // that are being cleared.
        for (Pending request : new ArrayList<>(pending.values())) { request.completed = true; handler.removeCallbacks(request.timeout); if (manager != null) try { manager.removeUpdates(request); } catch (Exception ignored) {} }
        pending.clear();
        entries = new JSONArray();
        save();
        notifications.cancelAll();
        changed.run();
    }
    private void post(JSONObject event) {
        // Skipped when the "hcr_notifications" setting, default on, is off or notifications are
        // not allowed.
        if (!prefs.getBoolean("hcr_notifications", true) || !hasNotifications()) return;
        Intent intent = new Intent(app, MainActivity.class).putExtra("hcr_history", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent that opens MainActivity with the "hcr_history" extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String plate = event.optString("plate", "");
        String body = (plate.isEmpty() ? "" : plate + "\n") + when(event) + "\n" + locationLabel(event) + (event.has("lat") ? "\nSampel lokasi: " + new SimpleDateFormat("HH:mm:ss z", Locale.getDefault()).format(new Date(event.optLong("locationTimestamp"))) : "") + "\nStatus pengiriman HP; belum ada konfirmasi mobil.";
        // Shown on a secure lock screen in place of the private content, so the plate and location
        // stay hidden.
        Notification placeholder = new Notification.Builder(app, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("HCR • Aktivitas remote").setContentText("Buka HCR untuk melihat detail.").build();
        Notification notification = new Notification.Builder(app, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("HCR • " + event.optString("title")).setContentText(when(event)).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pendingIntent).setColor(prefs.getInt("hcr_accent", 0xff2563eb)).setWhen(event.optLong("timestamp")).setShowWhen(true).setOnlyAlertOnce(true).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(placeholder).build();
        // A SecurityException only means no notification is shown.
        try { notifications.notify(event.optInt("id"), notification); } catch (SecurityException ignored) {}
    }

    /**
     * Waits for one event's location fix and finishes that event exactly once.
     */
    private final class Pending implements LocationListener {
        final JSONObject event;
        final int eventId;
        boolean completed;
        final Runnable timeout = () -> done(null, "Lokasi belum tersedia dalam 12 detik");
        Pending(JSONObject event, int eventId) { this.event = event; this.eventId = eventId; }
        void done(Location location, String status) {
            // Makes done idempotent across a timeout, either provider's fix and pause.
            if (completed) return;
            completed = true;
            handler.removeCallbacks(timeout);
            if (manager != null) try { manager.removeUpdates(this); } catch (Exception ignored) {}
            pending.remove(eventId);
            // location may be null from the timeout or pause paths, which then record their
            // status.
            if (location != null && fresh(location)) attach(event, location);
            else put(event, "locationStatus", status);
            finish(event);
        }
        /**
         * Fixes that are not fresh are ignored and waiting continues until the timeout.
         */
        @Override public void onLocationChanged(Location location) { if (fresh(location)) done(location, "Lokasi tidak tersedia"); }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
}
