/*
 * Runs the free-hand drawing activity on its own with the extras a draw question passes. It draws
 * a horizontal stroke by touch, saves through the options menu, and checks the JPEG whose path
 * comes back in the result intent. The main looper is advanced 600 ms after start and again after
 * saving, so that work the activity posts has run before the view is measured and before the file
 * is checked.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belsaro.mdc.android.app.AppDb;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrmDrawAndSignatureCaptureTest {

    /**
     * The AppDb instance comes from getInstance and is not tied to one activity, so it is closed
     * after every test here.
     */
    @After
    public void closeDb() {
        AppDb.getInstance().close();
    }

    /**
     * Sends one single-pointer event stamped with the current uptime and meta state 0 straight to
     * the view rather than through the window, then returns the event to the pool.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A stroke drawn by touch is in the image file handed back on save, the rest stays white. */
    @Test
    public void drawnStrokeIsSavedInTheReturnedImage() {
        // the extras PanelQuestionAnswerDraw.captureDraw() passes
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrmDrawAndSignatureCapture.class)
                .putExtra("signatureImageNamePrefix", "3-7-5")
                .putExtra("signatureImagFilePath", "")
                .putExtra("drawType", FrmDrawAndSignatureCapture.TYPE_DRAW);
        FrmDrawAndSignatureCapture frm = Robolectric.buildActivity(FrmDrawAndSignatureCapture.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // white background set

        View view = frm.findViewById(R.id.freehandView);
        // The stroke runs along the middle height from a quarter to three quarters of the width;
        // with a width of 320 it goes from x 80 to x 240 through x 160.
        int w = view.getWidth(), h = view.getHeight();
        assertTrue(w > 0 && h > 0);
        touch(view, MotionEvent.ACTION_DOWN, w / 4f, h / 2f);
        touch(view, MotionEvent.ACTION_MOVE, w / 2f, h / 2f);
        touch(view, MotionEvent.ACTION_UP, 3 * w / 4f, h / 2f);

        ShadowActivity shadow = shadowOf(frm);
        assertTrue(shadow.clickMenuItem(6)); // save
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertTrue(frm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra(FrmDrawAndSignatureCapture.KEY_EXTRA_IMAGE_PATH);
        // The file name is the prefix extra followed by "-draw.jpg", and the file must exist on
        // disk.
        assertTrue(path, path.endsWith("3-7-5-draw.jpg") && new File(path).isFile());
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved bitmap is as wide as the view, so view coordinates can be used directly as
        // pixel coordinates below.
        assertEquals(w, saved.getWidth());
        // The pixel at the stroke's centre must be dark (red below 80), while one an eighth of the
        // way down, away from the stroke, must stay near white (red above 200).
        assertTrue("stroke missing", Color.red(saved.getPixel(w / 2, h / 2)) < 80);
        assertTrue("background not white", Color.red(saved.getPixel(w / 2, h / 8)) > 200);
    }
}
