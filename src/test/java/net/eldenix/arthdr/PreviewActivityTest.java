/*
 * Drives PreviewActivity under Robolectric through processing, sliders, micro contrast, colour
 * correction, cropping, back navigation, the trial save and failures. arg() writes three bracketed
 * JPEGs into a fresh temp dir and returns the HdrProcessArgument that names them. start() builds
 * the activity with its AsyncTask work captured in held instead of run. run() drains the main
 * looper, runs the oldest held task on the test thread, then drains again so completion callbacks
 * are delivered. Each test therefore calls run after start, and again after any action that begins
 * new processing.
 */
package net.eldenix.arthdr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.media.ExifInterface;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.*;
import com.android.camera.Camera;
import com.jaumo.cropimage.CropImage;
import net.eldenix.arthdrtrial.R;

import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * Static so that PreviewActivitySaveTest can find the pictures; every arg() call replaces it.
     */
    static File dir;

    // Three bracketed 640x480 JPEGs of a bluish gradient, with EXIF Make ev0, ev1, ev2.
    static HdrProcessArgument arg() throws Exception {
        dir = Files.createTempDirectory("t").toFile();
        var g = new HdrProcessArgument();
        g.originalPictures = new String[3];
        int[] px = new int[640 * 480];
        for (int i = 0; i < 3; i++) {
            for (int p = 0; p < px.length; p++) {
                // p % 640 is the column, and << i doubles the brightness for each bracket. At
                // column 320: bracket 0 gives 64, bracket 1 gives 128, and bracket 2 gives 1280 /
                // 5 = 256, clipped to 255.
                int v = Math.min(255, (p % 640 << i) / 5);
                // Half as much red and green as blue makes the gradient bluish, so saturation
                // changes show up as red differing from blue.
                px[p] = Color.rgb(v / 2, v / 2, v);
            }
            String f = g.originalPictures[i] = dir + "/o" + i + ".jpg";
            Bitmap.createBitmap(px, 640, 480, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(f));
            ExifInterface x = new ExifInterface(f);
            x.setAttribute(ExifInterface.TAG_MAKE, "ev" + i);
            // Rewrites the JPEG with Make set to ev0, ev1 or ev2, which the save tests use to tell
            // which bracket's EXIF was copied.
            x.saveAttributes();
        }
        g.ldrPicture = dir + "/hdr.jpg";
        g.trial = Camera.isTrial();
        return g;
    }

    static ArrayList<Runnable> held = new ArrayList<>();

    // Processing is held back until run() does it in the test's thread.
    static PreviewActivity start(HdrProcessArgument g) {
        // Each AsyncTask execution is added to held as a Runnable instead of running. task is
        // cleared so that a task left in the static field by an earlier test is not reused.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PreviewActivity.task = null;
        return Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("hdr_process_argument", g)).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void run() {
        idle();
        // remove(0) throws when nothing is held, so a step that fails to start processing makes
        // the test fail here.
        held.remove(0).run();
        idle();
    }

    static void menu(PreviewActivity a, int i) {
        // Builds the options menu into a fresh MenuBuilder and invokes item i as if it had been
        // chosen: 0 saves and 1 starts the crop.
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        ((MenuItemImpl)m.getItem(i)).invoke();
    }

    static void touch(View v, float x, float y, int... actions) {
        // Every event has down time and event time 0 and no meta state; the actions are sent in
        // the given order at the same point.
        for (int action : actions) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static int pixel(PreviewActivity a) {
        // The centre of a 640 × 480 result.
        return a.image.imgBitmap.getPixel(320, 240);
    }

    @Test
    public void processingShowsPicture() throws Exception {
        var a = start(arg());
        assertTrue(PreviewActivity.progressDialog.isShowing());
        run();
        // Completion clears the static dialog, so this also shows that run() delivered the task's
        // result.
        assertNull(PreviewActivity.progressDialog);
        assertEquals(640, a.image.imgBitmap.getWidth());
    }

    @Test
    public void sliderReRenders() throws Exception {
        var a = start(arg());
        run();
        a.saturationSeekBar.setProgress(0);
        // setProgress does not re-render by itself, so the listener's stop-tracking callback is
        // called by hand. At saturation 0 the pixel is grey, so red equals blue.
        shadowOf(a.saturationSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(null);
        int q = pixel(a);
        assertEquals(Color.red(q), Color.blue(q));
    }

    @Test
    public void microContrastRerunsKeepingEdits() throws Exception {
        var a = start(arg());
        run();
        a.saturationSeekBar.setProgress(0);
        a.findViewById(R.id.microContrastButton).performClick();
        AlertDialog d = getLatestAlertDialog();
        ((SeekBar)((ViewGroup)shadowOf(d).getView()).getChildAt(1)).setProgress(4);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertEquals(0.2f, HdrNative.micro_contrast, 1e-6);
        // The saturation slider keeps its 0 across the re-merge.
        assertEquals(0, a.saturationSeekBar.getProgress());
    }

    @Test
    public void colourDiscardResetsShift() throws Exception {
        var a = start(arg());
        run();
        int p = pixel(a);
        a.findViewById(R.id.colorCorrectionButton).performClick();
        idle();
        View lab = a.labImageView;
        // A tap at three quarters of the Lab view's width, near its top edge, must move color_a to
        // 10 and change the picture.
        touch(lab, lab.getWidth() * 3 / 4f, 9, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(10, HdrNative.color_a, 1e-3);
        assertNotEquals(p, pixel(a));
        a.findViewById(R.id.colorCorrectionDiscardButton).performClick();
        // Discarding restores the pixel from before the colour shift.
        assertEquals(p, pixel(a));
    }

    @Test
    public void cropOfSecondOriginalReruns() throws Exception {
        var g = arg();
        var a = start(g);
        run();
        menu(a, 1);
        var r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(g.originalPictures[1], r.intent.getData().getPath());
        // The crop activity is built from the very intent the preview started.
        CropImage c = Robolectric.buildActivity(CropImage.class, r.intent).setup().get();
        idle();
        // Sampled by 2, the whole picture in the 4:3 rectangle; its top left drags in by a tenth.
        View save = c.findViewById(android.R.id.button1), v = ((ViewGroup)save.getParent().getParent()).getChildAt(0);
        // s is the display scale, assuming the width limits it, and y is the top of the picture
        // inside the vertically centred view.
        float s = v.getWidth() / 640f, y = (v.getHeight() - 480 * s) / 2;
        // Pressing at the picture's top-left corner sets sx = sy = -1 and mode 2, with the anchor
        // at the bottom-right corner (640, 480).
        touch(v, 0, y, MotionEvent.ACTION_DOWN);
        // Moving to source point (64, 48) gives w = max(576, 432 × 4/3) = 576 and h = 432, so l =
        // 64 and t = 48.
        touch(v, 64 * s, y + 48 * s, MotionEvent.ACTION_MOVE);
        save.performClick();
        Intent data = shadowOf(c).getResultIntent();
        assertEquals(64, data.getIntExtra("left", 0));
        // Returns the crop result to the preview, which starts a new merge that run() then
        // executes.
        shadowOf(a).receiveResult(r.intent, shadowOf(c).getResultCode(), data);
        run();
        assertEquals(576, a.image.imgBitmap.getWidth());
        assertEquals(432, a.image.imgBitmap.getHeight());
    }

    @Test
    public void backStepsOutThenDeletesOriginalsUnlessFromFile() throws Exception {
        for (boolean fromFile : new boolean[] {false, true}) {
            var g = arg();
            g.fromFile = fromFile;
            var a = start(g);
            run();
            // The loop runs twice, so the dialog record is cleared so that the checks below see
            // only this round's dialogs.
            ShadowAlertDialog.reset();
            // After this tap, the first back press must close nothing but the state it entered,
            // with no dialog shown.
            touch(a.image, 9, 9, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
            a.onBackPressed();
            assertNull(getLatestAlertDialog());
            a.onBackPressed();
            AlertDialog d = getLatestAlertDialog();
            assertEquals(a.getString(fromFile ? R.string.askDiscard : R.string.askDelete), shadowOf(d).getTitle());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(a.isFinishing());
            // Confirming deletes the originals only for camera shots; pictures opened from files
            // survive.
            assertEquals(fromFile, new File(g.originalPictures[0]).exists());
        }
    }

    @Test
    public void trialSavesLogoAndNoOriginals() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("app_pref_save_originals", "Always").commit();
        var a = start(arg());
        run();
        menu(a, 0);
        assertEquals(7, shadowOf(a).getResultCode());
        // The orange logo, 128x32 here, sits 16 px in from the bottom right corner.
        int c = BitmapFactory.decodeFile(dir + "/hdr.jpg").getPixel(560, 448);
        assertTrue(Color.red(c) > 200 && Color.blue(c) < 60);
        // The Always preference is set, yet a trial save records no saved originals.
        assertNull(a.arg.savedOriginalPictures);
    }

    @Test
    public void cancelAndFailureReturn8() throws Exception {
        var a = start(arg());
        // Cancel is pressed before the held task runs, and the activity must still finish with 8.
        PreviewActivity.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run();
        assertTrue(a.isFinishing());
        assertEquals(8, shadowOf(a).getResultCode());
        var g = arg();
        // Truncating the third original makes decoding fail, and the message names that file.
        new FileOutputStream(g.originalPictures[2]).close();
        a = start(g);
        run();
        assertEquals(8, shadowOf(a).getResultCode());
        assertEquals("Cannot decode " + g.originalPictures[2], a.arg.message);
    }
}
