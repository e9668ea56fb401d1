/*
 * Opens the profile from the drawer header, types a name and surname, and takes a photo. A camera
 * handler answers the photo request by writing a red JPEG. After saving, the test reads the
 * server's profile file, decodes the Base64 photo and checks that its centre pixel is red. That
 * shows the picture taken is the one sent.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.host.Driver;

import org.junit.Test;

import java.io.OutputStream;
import java.nio.file.Files;

/** Drawer: edit profile (FrmSignup mode 2): name, surname and a photo reach the server. */
public class EditProfileTest extends AppTest {

    @Test
    public void nameSurnamePhotoReachTheServer() throws Exception {
        try (Driver d = new Driver()) {
            // Registered before activation so the later camera intent is answered by camera()
            // below.
            d.outsideApp(this::camera);
            d.behindActivation(d.startServers(), "demo", "demo123", "NORTH");
            d.click("Skip");
            d.click("Open navigation drawer");
            // The header photo opens FrmSignup in update mode, with the button reading "Update
            // profile" and the user name filled in.
            d.click("navHeaderImgProfile");
            assertEquals(FrmSignup.class, d.foreground().getClass());
            assertEquals("Update profile", text(d, "(btnRegister)"));
            assertEquals("demo", text(d, "txtEmail"));

            d.type("txtNome", "Anna");
            d.type("txtCognome", "Rossi");
            d.click("imgProfile");
            d.click("Take a photo with the camera");
            d.menu("Done"); // the cropper's whole picture
            d.click("btnRegister");
            assertEquals("Profile updated.", d.lastToast());
            assertEquals(FrmMdcApp.class, d.foreground().getClass());

            String profile = Files.readString(serverFile(d, "profiles/demo.txt"));
            // The fields are written in this order with the photo last, so everything after "photo
            // = " is the image.
            assertTrue(profile, profile.contains("nome = Anna\ncognome = Rossi\nphoto = "));
            // 8 is the length of "photo = "; trim drops trailing whitespace before decoding.
            byte[] jpeg = Base64.decode(profile.substring(profile.indexOf("photo = ") + 8).trim(), Base64.DEFAULT);
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertNotNull(photo);
            // The thresholds 200 and 60 leave room for JPEG drift from pure red, which is 255, 0,
            // 0.
            int c = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
            assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
        }
    }

    /** The phone's camera app: a red picture into the file the app asks for. */
    private Instrumentation.ActivityResult camera(android.content.Intent i) {
        // Any intent other than an image capture returns null and is not handled here.
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) return null;
        // The app names the file it wants through EXTRA_OUTPUT, so the picture must be written
        // there.
        Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 120 by 120 bitmap with every pixel red.
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (OutputStream os = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (java.io.IOException e) {
            // Rethrown unchecked because this handler's signature cannot throw IOException.
            throw new IllegalStateException(e);
        }
        // RESULT_OK with no data, since the app reads the photo from the file it named.
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, null);
    }
}
