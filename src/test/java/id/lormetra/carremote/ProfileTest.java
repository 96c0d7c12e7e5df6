/*
 * Tests of the family code dialog and the vehicle profile dialog. The family code test copies this
 * phone's code, imports another, and checks that the next lock frame uses the imported identity.
 * The profile test saves a normalized plate, then replaces and removes the car photo, which the
 * app stores as hcr-car.jpg in its files directory. pick feeds an image in through the document
 * picker's result.
 */
package id.lormetra.carremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: the family code and the vehicle profile. */
public class ProfileTest extends HcrTest {
    @Test public void familyCodeIsCopiedAndAnotherPhonesCodeReplacesTheIdentity() {
        launch();
        readyBluetooth();
        String identity = prefs().getString("identity", null);
        click("Kunci keluarga");
        click("Salin kode HP ini");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        // The copied code is the stored identity behind the HCR1- prefix, and the clip's extras
        // mark it sensitive.
        assertEquals("HCR1-" + identity, clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));

        EditText field = (EditText) find("HCR1-XXXXXXXXXX");
        field.setText("HCR1-0A1B2C3D4");
        // Nine hex digits put an error on the field, and the dialog stays open.
        click("Impor kode");
        assertNotNull(field.getError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        field.setText(identity);
        // The phone's own identity is refused with a toast.
        click("Impor kode");
        assertEquals("Kode ini sudah digunakan", ShadowToast.getTextOfLatestToast());
        field.setText("hcr1-0a1b2c3d4e");
        // Lower case with the prefix is accepted after confirming, and is stored in upper case
        // without the prefix.
        click("Impor kode");
        click("Gunakan kode");
        assertEquals("0A1B2C3D4E", prefs().getString("identity", null));
        send("Kunci");
        assertArrayEquals(frame("0A1B2C3D4E", 0x80), sent());
    }

    /**
     * Builds a blank JPEG at quality 80 whose EXIF orientation says rotate 90 degrees, and returns
     * it as bytes.
     */
    static byte[] turnedJpeg(int width, int height) throws Exception {
        File file = File.createTempFile("hcr", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        try (FileInputStream in = new FileInputStream(file)) { return in.readAllBytes(); }
    }

    void pick(String button, byte[] image, String expectedToast) throws Exception {
        click("Ubah foto dan plat kendaraan");
        click(button);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(81, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // The URI carries the clock, so each pick registers its own stream.
        Uri picked = Uri.parse("content://photos/" + SystemClock.uptimeMillis());
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Polls up to 500 times with real 10 ms sleeps, running the main looper each time, so work
        // that finishes off the main looper has time to post its toast.
        for (int i = 0; i < 500 && !ShadowToast.showedToast(expectedToast); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(expectedToast, ShadowToast.showedToast(expectedToast));
    }

    /**
     * Native graphics make Bitmap encoding and decoding produce real files whose sizes can be
     * read.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void plateAndCarPhotoAreSavedShownAndRemoved() throws Exception {
        launch();
        click("Ubah foto dan plat kendaraan");
        ((EditText) find("AB 1234 HCR")).setText("  b 1234 xyz ");
        click("Simpan");
        assertEquals("B 1234 XYZ", prefs().getString("hcr_plate", null));
        assertNotNull(find("B 1234 XYZ"));

        File saved = new File(activity.getFilesDir(), "hcr-car.jpg");
        pick("Tambahkan foto mobil", turnedJpeg(2_000, 1_000), "Foto mobil diperbarui");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        // A 2000×1000 image turned by 90 degrees is 1000×2000, and the saved 500×1000 is that size
        // halved.
        assertEquals(500, size.outWidth);
        assertEquals(1_000, size.outHeight);

        long length = saved.length();
        pick("Ganti foto mobil", "no image".getBytes(), "Tidak dapat memakai foto ini. Coba foto JPG yang lebih kecil.");
        // Bytes that are not an image leave the saved photo as it was.
        assertEquals(length, saved.length());

        click("Ubah foto dan plat kendaraan");
        click("Hapus foto");
        assertFalse(saved.exists());
    }
}
