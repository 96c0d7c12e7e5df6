/*
 * Tests of the Bluetooth check and of hold-to-send, observed through the shadow BLE advertiser. A
 * press starts an advertisement, which stops one second after the press. A 15 s hold, the stop
 * button, a drag out of the button or a start failure ends it too.
 */
package id.lormetra.carremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 4: the Bluetooth check and the sends. */
public class SendTest extends HcrTest {
    @Test public void bluetoothCheckAsksForPermissionThenBluetoothThenReportsReady() {
        launch();
        click("Periksa Bluetooth");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 7 covers both Bluetooth permissions.
        assertEquals(7, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}, asked.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        click("Periksa Bluetooth");
        // With permission granted but the adapter off, the check asks the system to enable
        // Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        // Delivers the grant result by hand; 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(7, asked.requestedPermissions, new int[]{0, 0});
        assertNotNull(find("Bluetooth siap untuk mengirim perintah."));
    }

    @Test public void holdingKunciSendsItsFrameUntilOneSecondAfterThePress() {
        launch();
        readyBluetooth();
        View lock = holdButton("Kunci");
        long press = touch(lock, MotionEvent.ACTION_DOWN, 5, 5);
        assertArrayEquals(frame(prefs().getString("identity", null), 0x80), sent());
        // Releasing at 300 ms does not end the send: it still runs at 980 ms and has stopped by
        // 1020 ms, one second from the press.
        idleUntil(press + 300);
        touch(lock, MotionEvent.ACTION_UP, 5, 5);
        idleUntil(press + 980);
        assertEquals(1, sending());
        idleUntil(press + 1_020);
        assertEquals(0, sending());
        assertNotNull(find("Pengiriman selesai."));
    }

    @Test public void stopDragAccessibilityLimitAndFailureEndASend() {
        launch();
        readyBluetooth();
        View lock = holdButton("Kunci");
        touch(lock, MotionEvent.ACTION_DOWN, 5, 5);
        click("Hentikan");
        assertEquals(0, sending());
        assertNull(find("Hentikan"));

        touch(lock, MotionEvent.ACTION_DOWN, 5, 5);
        // A move to one pixel below the button cancels the send.
        touch(lock, MotionEvent.ACTION_MOVE, 5, lock.getHeight() + 1);
        assertEquals(0, sending());
        assertNotNull(find("Pengiriman dibatalkan."));

        long click = SystemClock.uptimeMillis();
        // An accessibility click sends for the same one second as a tap.
        lock.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        idleUntil(click + 980);
        assertEquals(1, sending());
        idleUntil(click + 1_020);
        assertEquals(0, sending());

        long press = touch(lock, MotionEvent.ACTION_DOWN, 5, 5);
        // A press that is never released is stopped by the 15-second limit.
        idleUntil(press + 14_980);
        assertEquals(1, sending());
        idleUntil(press + 15_020);
        assertEquals(0, sending());

        touch(lock, MotionEvent.ACTION_DOWN, 5, 5);
        // Takes the running advertise callback from the advertiser's private map by reflection and
        // reports failure code 2, too many advertisers.
        Map<AdvertiseCallback, ?> running = ReflectionHelpers.getField(advertiser(), "mLegacyAdvertisers");
        running.keySet().iterator().next().onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS);
        idle(0);
        assertNotNull(find("GAGAL BLE 2: Slot advertiser penuh"));
        // After the failure the stop button is gone as well.
        assertNull(find("Hentikan"));
    }

    @Test public void learningCodeHoldSends0x17AndLeavesNoHistory() throws Exception {
        launch();
        readyBluetooth();
        click("Pengaturan");
        click("Koneksi remote");
        View learning = holdButton("Learning Code");
        touch(learning, MotionEvent.ACTION_DOWN, 5, 5);
        // Learning Code sends command 0x17 instead of 0x80.
        assertArrayEquals(frame(prefs().getString("identity", null), 0x17), sent());
        touch(learning, MotionEvent.ACTION_UP, 5, 5);
        idle(1_000);
        assertEquals(0, sending());
        // It ends like any other send but records nothing in the history.
        assertEquals(0, history().length());
    }
}
