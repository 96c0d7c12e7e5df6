/*
 * Tests of appearance, permissions, diagnostics, the about screen, back navigation and the state
 * kept across recreation. Each test moves through settings by label, then checks stored
 * preferences, started intents, the clipboard or the window.
 */
package id.lormetra.carremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 13: appearance, permissions, diagnostics, about, navigation and saved state. */
public class SettingsTest extends HcrTest {
    @Test public void darkThemeAndAnAccentRecolourTheScreen() {
        prefsBeforeLaunch().edit().putString("hcr_theme", "light").commit();
        launch();
        // The seeded light theme gives this status bar colour; the dark theme gives 0xff1c2023.
        assertEquals(0xffedf1f4, activity.getWindow().getStatusBarColor());
        click("Pengaturan");
        click("Tampilan");
        click("Gelap");
        assertEquals("dark", prefs().getString("hcr_theme", null));
        // Reads the activity again from the controller, so the check sees the instance now holding
        // the new theme.
        activity = controller.get();
        assertEquals(0xff1c2023, activity.getWindow().getStatusBarColor());
        click("Warna Violet");
        // The accent is stored as its ARGB colour, and the chosen swatch's description gains ",
        // terpilih".
        assertEquals(0xff7c3aed, prefs().getInt("hcr_accent", 0));
        assertNotNull(find("Warna Violet, terpilih"));
    }

    @Test public void locationAndNotificationSwitchesAndPermissions() {
        launch();
        click("Pengaturan");
        click("Lokasi & notifikasi");
        assertNotNull(find("Lokasi: belum diizinkan • Notifikasi: belum diizinkan"));
        click("Atur izin lokasi & notifikasi");
        // Continuing from the explanation dialog requests fine location, coarse location and
        // notifications under code 82.
        click("Lanjutkan");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(82, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[3] is three zeros, each one PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(82, asked.requestedPermissions, new int[3]);
        assertNotNull(find("Lokasi: diizinkan • Notifikasi: diizinkan"));
        // Once both are granted, the same button opens the app's details page in system settings.
        click("Atur izin lokasi & notifikasi");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:id.lormetra.carremote", settings.getDataString());
        click("Buka pengaturan izin HP");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A click on each switch stores false under its key.
        find("Sertakan lokasi pada riwayat").performClick();
        find("Notifikasi aktivitas remote").performClick();
        assertFalse(prefs().getBoolean("hcr_location", true));
        assertFalse(prefs().getBoolean("hcr_notifications", true));
    }

    @Test public void diagnosticsCopyTheVersionAndTheSendLog() {
        launch();
        readyBluetooth();
        send("Kunci");
        click("Pengaturan");
        click("Salin diagnostik");
        String log = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The log starts with the app name, version and Android release, and it holds the sent
        // command byte in hex and the finish message.
        assertTrue(log, log.startsWith("HCR 2.22.10.2026.3 • Android "));
        assertTrue(log, log.contains("CMD 80\n"));
        assertTrue(log, log.contains(" Pengiriman selesai.\n"));
    }

    @Test public void aboutShowsTheStudioAndTheVersion() {
        launch();
        // Checks each line the about screen shows, down to the version.
        click("Tentang");
        for (String line : new String[]{"Contoh Studio", "Jalan Contoh 12,\nKota Contoh,\nProvinsi Contoh",
                "halo@contoh-studio.example", "Versi 2.22.10.2026.3"}) assertNotNull(line, find(line));
    }

    @Test public void backReturnsToTheListThenRemoteThenClosesOnASecondPress() {
        launch();
        click("Pengaturan");
        click("Tampilan");
        activity.onBackPressed();
        // Back from a settings page returns to the settings list, checked by its Kendaraan label;
        // back from the list returns to the remote.
        assertNotNull(find("Kendaraan"));
        activity.onBackPressed();
        assertNotNull(holdButton("Kunci"));
        activity.onBackPressed();
        // The first back on the remote only shows a toast. A back 1.5 s later still counts as the
        // second press and finishes the activity.
        assertEquals("Tekan kembali sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        idle(1_500);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void tabPageAndExpandedEntriesSurviveRecreationAndLeavingEndsASend() {
        launch();
        readyBluetooth();
        for (int i = 0; i < 6; i++) send("Kunci");
        click("Riwayat");
        click("Selanjutnya");
        click("Baca selengkapnya");
        // Recreation keeps the history tab, page two and the expanded entry, whose toggle now
        // reads "Tutup detail".
        controller.recreate();
        activity = controller.get();
        assertNotNull(find("6–6 dari 6"));
        assertNotNull(find("Tutup detail"));

        click("Remote");
        touch(holdButton("Kunci"), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(1, sending());
        // Pausing ends a running send.
        controller.pause();
        assertEquals(0, sending());
    }

    @Test public void aTabLeftAfterANotificationTapSurvivesRecreation() {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("hcr_history", true)).setup();
        activity = controller.get();
        // The hcr_history extra opens history. After moving to settings, recreation keeps settings
        // rather than reopening history from the launch intent.
        assertNotNull(find("Belum ada aktivitas"));
        click("Pengaturan");
        controller.recreate();
        activity = controller.get();
        assertNotNull(find("Kendaraan"));
    }
}
