/*
 * Tests of the action journal, kept as a JSON array under "hcr_history" with the newest entry
 * first, and of the history tab that pages, expands, maps and deletes it. A typical test launches,
 * readies Bluetooth, sets permissions and a last known GPS fix, and sends a command. It then
 * checks the newest entry, its location status and any posted notification. An entry and its
 * notification share an id, so a deletion is checked by the notification being gone.
 */
package id.lormetra.carremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 5 and 6: the action journal and the history tab. */
public class JournalTest extends HcrTest {
    ShadowLocationManager location() { return shadowOf(activity.getSystemService(LocationManager.class)); }

    ShadowNotificationManager notifications() { return shadowOf(activity.getSystemService(NotificationManager.class)); }

    /**
     * Coarse location is not granted here; fine location alone lets the fixes below be recorded.
     */
    void allowLocationAndNotifications() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Builds a GPS fix aged by the given milliseconds on both the wall clock and elapsed realtime,
     * so either clock sees the same age. fix(1_000) is taken as fresh, while fix(180_000), three
     * minutes old, leaves the entry searching. An accuracy of 14.6 m shows as ±15 m.
     */
    static Location fix(long age) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2);
        fix.setLongitude(106.8);
        fix.setAccuracy(14.6f);
        fix.setTime(System.currentTimeMillis() - age);
        fix.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - age) * 1_000_000);
        return fix;
    }

    String status() throws Exception { return history().getJSONObject(0).getString("locationStatus"); }

    @Test public void lockWithAFreshFixIsRecordedAndNotified() throws Exception {
        launch();
        readyBluetooth();
        allowLocationAndNotifications();
        prefs().edit().putString("hcr_plate", "B 1234 HCR").commit();
        location().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1_000));
        send("Kunci");
        JSONObject entry = history().getJSONObject(0);
        // The first entry of an empty history gets id 1001, and its notification is posted under
        // the same id.
        assertEquals(1001, entry.getInt("id"));
        assertEquals("B 1234 HCR", entry.getString("plate"));
        assertEquals(-6.2, entry.getDouble("lat"), 1e-9);
        assertEquals(106.8, entry.getDouble("lon"), 1e-9);
        Notification posted = notifications().getNotification(1001);
        assertEquals("HCR • Perintah kunci dikirim", posted.extras.getString(Notification.EXTRA_TITLE));
        // The notification reopens the app with the hcr_history extra, which opens the history
        // tab.
        assertTrue(shadowOf(posted.contentIntent).getSavedIntent().getBooleanExtra("hcr_history", false));
    }

    @Test public void historyPagesExpandsMapsDeletesAndClears() throws Exception {
        launch();
        readyBluetooth();
        allowLocationAndNotifications();
        location().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0));
        for (int i = 0; i < 7; i++) send("Kunci");
        click("Riwayat");
        // Pages hold five entries, so seven entries split into 1–5 and 6–7.
        assertNotNull(find("1–5 dari 7"));
        click("Selanjutnya");
        assertNotNull(find("6–7 dari 7"));
        click("Baca selengkapnya");
        assertNotNull(find("-6.200000, 106.800000\nAkurasi ±15 m"));
        click("Lihat di peta");
        assertEquals("geo:-6.2,106.8?q=-6.2,106.8", shadowOf(activity).getNextStartedActivity().getDataString());

        // Index 5 is the sixth newest entry, the first one on page two. Its delete button is
        // labelled by the entry's title and ActionJournal.when.
        JSONObject second = history().getJSONObject(5);
        click("Hapus aktivitas Perintah kunci dikirim, " + ActionJournal.when(second));
        // This "Hapus" is the dialog's button, which find searches before the screen.
        click("Hapus");
        assertEquals(6, history().length());
        assertNull(notifications().getNotification(second.getInt("id")));
        assertNotNull(find("6–6 dari 6"));

        click("Hapus semua");
        click("Hapus");
        assertEquals(0, history().length());
        assertEquals(0, notifications().size());
        assertNotNull(find("Belum ada aktivitas"));

        click("Remote");
        // A new intent with the hcr_history extra switches from the remote back to the history
        // tab.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("hcr_history", true));
        assertNotNull(find("Belum ada aktivitas"));
    }

    @Test public void locationStatusFollowsTheSwitchThePermissionAndTheProviders() throws Exception {
        launch();
        readyBluetooth();
        send("Kunci");
        // Each later step changes one condition: no permission, then both providers off, then the
        // location switch off. Each condition gives its own status.
        assertEquals("Izin lokasi belum diberikan", status());
        allowLocationAndNotifications();
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        send("Kunci");
        assertEquals("Lokasi HP tidak aktif atau belum tersedia", status());
        prefs().edit().putBoolean("hcr_location", false).commit();
        send("Kunci");
        assertEquals("Pencatatan lokasi dinonaktifkan", status());
    }

    @Test public void aPendingLocationSettlesByAnUpdateTheTimeoutOrLeaving() throws Exception {
        launch();
        readyBluetooth();
        allowLocationAndNotifications();
        location().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(180_000));
        send("Buka kunci");
        // A three-minute-old fix is not used, so the entry waits; the simulated update then fills
        // in its coordinates.
        assertEquals("Mencari lokasi…", status());
        location().simulateLocation(fix(0));
        idle(0);
        assertEquals(-6.2, history().getJSONObject(0).getDouble("lat"), 1e-9);

        location().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(180_000));
        send("Kunci");
        // send already idled one second, so the entry is still searching about 11 s after the
        // press. It has settled by about 13 s, around the 12-second timeout.
        idle(10_000);
        assertEquals("Mencari lokasi…", status());
        idle(2_000);
        assertEquals("Lokasi belum tersedia dalam 12 detik", status());

        send("Kunci");
        // Leaving the activity settles a still-searching entry with its own status.
        controller.pause();
        assertEquals("Lokasi belum tersedia saat aplikasi ditinggalkan", status());
    }

    @Test public void onlyLockAndUnlockAreRecordedUpTo300AndNotifiedWhenSwitchedOn() throws Exception {
        JSONArray full = new JSONArray();
        for (int i = 0; i < 300; i++) full.put(new JSONObject().put("id", i));
        prefsBeforeLaunch().edit().putString("hcr_history", full.toString()).commit();
        launch();
        readyBluetooth();
        allowLocationAndNotifications();
        send("Cari mobil");
        // The seeded entries carry only ids, and "Cari mobil" adds none, so id 0 stays at index 0.
        // "Buka kunci" then adds an entry at the front. With the cap at 300, the last entry, id
        // 299, is dropped, leaving id 298 at index 299.
        assertEquals(0, history().getJSONObject(0).getInt("id"));
        send("Buka kunci");
        assertEquals(300, history().length());
        assertEquals("Perintah buka kunci dikirim", history().getJSONObject(0).getString("title"));
        assertEquals(298, history().getJSONObject(299).getInt("id"));
        // Only the unlock posted a notification; with hcr_notifications off, the next lock posts
        // none.
        assertEquals(1, notifications().size());
        prefs().edit().putBoolean("hcr_notifications", false).commit();
        send("Kunci");
        assertEquals(1, notifications().size());
    }

    @Test public void anEntryLeftSearchingByAnEarlierRunIsRelabelledOnLoad() throws Exception {
        prefsBeforeLaunch().edit().putString("hcr_history", "[{\"id\":1001,\"locationStatus\":\"Mencari lokasi…\"}]").commit();
        launch();
        // An entry still searching from an earlier run is relabelled when launch loads the
        // history.
        assertEquals("Lokasi tidak tersedia saat aplikasi ditutup", status());
    }
}
