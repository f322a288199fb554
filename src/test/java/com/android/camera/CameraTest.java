/*
 * Drives the trial camera activity, a subclass of Camera, through Robolectric's shadow camera and
 * main looper. shoot presses the shutter and advances the looper until the whole burst runs, and
 * started pulls out the PreviewActivity request that ends it. The tests cover the preview,
 * orientation and settings, the burst's timing and exposures, result handling, and whether GPS
 * reaches the originals' EXIF.
 */
package com.android.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.ads.AdView;

import net.eldenix.arthdr.AppPreferenceActivity;
import net.eldenix.arthdr.ExifUtil;
import net.eldenix.arthdr.HdrProcessArgument;
import net.eldenix.arthdr.PreviewActivity;
import net.eldenix.arthdrtrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    static final String ARG = "hdr_process_argument";
    ActivityController<net.eldenix.arthdrtrial.Camera> controller;
    Camera camera;
    /**
     * The last PreviewActivity request, kept so that results can be delivered against it.
     */
    Intent request;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(net.eldenix.arthdrtrial.Camera.class).setup();
        camera = controller.get();
    }

    HdrProcessArgument started() {
        // Pops the next activity started for a result and checks that it targets PreviewActivity.
        request = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(PreviewActivity.class.getName(), request.getComponent().getClassName());
        return (HdrProcessArgument) request.getSerializableExtra(ARG);
    }

    HdrProcessArgument shoot() {
        camera.findViewById(R.id.shutter_button).performClick();
        // Two seconds of looper time cover both delayed shots at the 500 ms interval the timing
        // test shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return started();
    }

    @Test
    public void adVersionPreviewsAndTurnsBanner() {
        ViewGroup root = camera.findViewById(R.id.camera_root);
        // The trial layout ends with an ad banner.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof AdView);
        // Kept in a local because onPause sets the field to null.
        android.hardware.Camera device = camera.device;
        assertTrue(shadowOf(device).isPreviewing());
        // A reading of 100 at display rotation 0 rounds to 90, so the buttons turn to -90.
        camera.orientationListener.onOrientationChanged(100);
        assertEquals(-90, camera.findViewById(R.id.settings_button).getRotation(), 0);
        camera.findViewById(R.id.settings_button).performClick();
        assertEquals(AppPreferenceActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        assertTrue(shadowOf(device).isReleased());
    }

    @Test
    public void shutterTakesThreeExposures500msApart() {
        PreferenceManager.getDefaultSharedPreferences(camera).edit()
                .putString("app_pref_picture_size", "Maximum size (4:3)").commit();
        camera.orientationListener.onOrientationChanged(80);
        camera.findViewById(R.id.shutter_button).performClick();
        // Just before the first 500 ms delay ends, only shot 0 has completed, so shot is 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(1, camera.shot);
        // At 1000 ms both delays have passed, and the third picture has started the preview
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        HdrProcessArgument arg = started();
        // The reading of 80 rounds to 90.
        assertEquals(90, arg.degree);
        assertEquals(Camera.isTrial(), arg.trial);
        assertTrue(arg.ldrPicture.startsWith(ImageManager.CAMERA_IMAGE_BUCKET_NAME + "/"));
        // Starting at -50 means the first frame needs a centre value above 0, and each later frame
        // must be more than 50 brighter, which confirms the dark, normal, bright order.
        int last = -50;
        for (String f : arg.originalPictures) {
            assertTrue(f.startsWith(camera.getExternalCacheDir().getPath()));
            Bitmap b = BitmapFactory.decodeFile(f);
            // With the maximum 4:3 setting, the picked size is 2048x1536 from the sizes the shadow
            // camera offers.
            assertEquals(2048 * 1536, b.getWidth() * b.getHeight());
            // The low byte of the centre pixel is its blue channel.
            int v = b.getPixel(1024, 768) & 255;
            assertTrue(v > last + 50);
            last = v;
        }
    }

    @Test
    public void resultsShowMessageAndScanSavedFiles() {
        HdrProcessArgument arg = shoot();
        // Code 8 with no message: no toast and nothing scanned.
        shadowOf(camera).receiveResult(request, 8, new Intent().putExtra(ARG, arg));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        arg.message = "Saved";
        arg.savedOriginalPictures = new String[] {"/o/1.jpg"};
        // Code 7 with a message shows it, then scans both the HDR path and the kept original.
        shadowOf(camera).receiveResult(request, 7, new Intent().putExtra(ARG, arg));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths()
                .containsAll(Arrays.asList(arg.ldrPicture, "/o/1.jpg")));
    }

    @Test
    public void gpsTagsFollowSettingAndCopyExifCarriesThem() throws Exception {
        Location l = new Location("gps");
        l.setLatitude(-35.6812);
        l.setLongitude(139.7671);
        // The shadow location manager reports this fix for the gps provider, which shutter picks
        // up.
        shadowOf(camera.getSystemService(LocationManager.class)).setLastKnownLocation("gps", l);
        float[] ll = new float[2];
        HdrProcessArgument[] args = new HdrProcessArgument[2];
        // Pass 0 turns EXIF location on and pass 1 turns it off; the burst records the latitude
        // either way, and only pass 0's middle original gets GPS tags.
        for (int i = 0; i < 2; i++) {
            PreferenceManager.getDefaultSharedPreferences(camera).edit()
                    .putBoolean("app_pref_save_location_to_exif", i == 0).commit();
            args[i] = shoot();
            assertEquals(-35.6812, args[i].latitude, 0);
            assertEquals(i == 0, new ExifInterface(args[i].originalPictures[1]).getLatLong(ll));
        }
        // as PreviewActivity does when saving
        ExifUtil.copyExif(args[0].originalPictures[1], args[1].originalPictures[1]);
        assertTrue(new ExifInterface(args[1].originalPictures[1]).getLatLong(ll));
        // The 1e-5 tolerance allows for rounding in the stored coordinate form.
        assertEquals(-35.6812, ll[0], 1e-5);
        assertEquals(139.7671, ll[1], 1e-5);
    }
}
