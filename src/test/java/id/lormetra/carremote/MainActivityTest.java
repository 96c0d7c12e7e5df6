/*
 * Checks a first launch: a ten-digit upper-case hex identity is stored, and the three hold
 * buttons, the vehicle photo target and the Bluetooth check are shown.
 */
package id.lormetra.carremote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the start. */
public class MainActivityTest extends HcrTest {
    @Test public void firstLaunchStoresAnIdentityAndShowsTheRemote() {
        launch();
        assertTrue(prefs().getString("identity", "").matches("[0-9A-F]{10}"));
        for (String title : new String[]{"Kunci", "Buka kunci", "Cari mobil"}) assertNotNull(title, holdButton(title));
        assertNotNull(find("Kendaraan. Ketuk untuk mengganti foto."));
        assertNotNull(find("Periksa Bluetooth"));
    }
}
