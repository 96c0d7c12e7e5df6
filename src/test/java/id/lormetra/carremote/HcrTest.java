/*
 * Base for Robolectric tests that launch MainActivity and drive it as a user would: they find
 * views by the text, hint or content description they show, then tap, touch or hold them. launch
 * must run first, because it sets controller and activity and every other helper reads them. Tests
 * that send call readyBluetooth first. They then read the shadow BLE advertiser to count running
 * advertisements and fetch the manufacturer data under key 0xfff0, which they compare with frame.
 * Time moves only through the main-looper idle helpers, so each wait is exact.
 */
package id.lormetra.carremote;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives MainActivity's screen as a user would: by the labels it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class HcrTest {
    /**
     * Both are set by launch. Tests that recreate the activity read activity again from
     * controller, since the old instance is gone.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /**
     * The private preferences file "remote", from which tests read the identity, plate, switches
     * and history.
     */
    SharedPreferences prefs() { return activity.getSharedPreferences("remote", 0); }

    /**
     * Reaches the same file through the application, so a test can seed history or theme before
     * launch creates the activity.
     */
    static SharedPreferences prefsBeforeLaunch() { return RuntimeEnvironment.getApplication().getSharedPreferences("remote", 0); }

    void readyBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    BluetoothLeAdvertiser advertiser() {
        return activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeAdvertiser();
    }

    /** How many advertisements are running now. */
    int sending() { return shadowOf(advertiser()).getAdvertisementRequestCount(); }

    /** The manufacturer data of the last advertisement that started. */
    byte[] sent() { return shadowOf(advertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0xfff0); }

    /** The RF frame that a send of this command under this identity carries. */
    static byte[] frame(String identity, int command) {
        // The five identity bytes plus the command byte make six raw bytes. getRfPayload takes
        // them with a fixed five-byte prefix and fills the 16-byte frame. Identity 0A1B2C3D4E with
        // command 0x80 gives the same input that RulesTest pins.
        byte[] raw = new byte[6];
        System.arraycopy(RemoteIdentity.decode(identity), 0, raw, 0, 5);
        raw[5] = (byte) command;
        byte[] frame = new byte[16];
        BLEUtil.getRfPayload(new byte[]{(byte) 192, (byte) 193, (byte) 194, (byte) 195, (byte) 196}, 5, raw, 6, frame);
        return frame;
    }

    /** Presses and releases a hold button, then waits out its one second. */
    void send(String title) {
        View button = holdButton(title);
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        // Waits one second after the touches, so the send has ended before a test reads sending()
        // or the history.
        idle(1_000);
    }

    /**
     * An absent key yields an empty array; index 0 holds the newest entry.
     */
    JSONArray history() throws JSONException { return new JSONArray(prefs().getString("hcr_history", "[]")); }

    static void idle(long millis) { ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS); }

    /**
     * Turns an absolute uptime into the delay still to run, so tests can time from the press:
     * press + 980 idles 980 ms minus the time already passed.
     */
    static void idleUntil(long uptime) { idle(uptime - SystemClock.uptimeMillis()); }

    /** The view showing this label, in the newest open dialog first, else null. */
    View find(String label) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches the newest dialog first and skips closed ones, so a label in a confirmation
        // dialog wins over the same label beneath it.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) continue;
            View found = find(dialogs.get(i).getWindow().getDecorView(), label);
            if (found != null) return found;
        }
        return find(activity.getWindow().getDecorView(), label);
    }

    private static View find(View view, String label) {
        // A view that is not visible hides its whole subtree. A view matches by content
        // description, by exact text, by text ending in three spaces and the label, or by hint.
        // Children are searched depth-first, and the first match is returned.
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence description = view.getContentDescription();
        if (label.equals(description == null ? null : description.toString())) return view;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            CharSequence hint = ((TextView) view).getHint();
            if (text.equals(label) || text.endsWith("   " + label) || label.equals(hint == null ? null : hint.toString())) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the label, or the row or button that holds it. */
    void click(String label) {
        View view = find(label);
        assertNotNull(label, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle(0);
    }

    View holdButton(String title) { return find(title + ". Tekan dan tahan untuk mengirim."); }

    /** Returns the clock at the touch: the press animation then moves the clock on. */
    static long touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(0);
        return now;
    }
}
