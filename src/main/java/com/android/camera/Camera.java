/*
 * Runs the capture screen. onResume opens the camera and starts the preview on the SurfaceView,
 * and onPause stops all pending work and releases the camera. A shutter press picks a picture size
 * and fills one HdrProcessArgument with the time, orientation, output path and last known
 * location. It then chains three captures: take sets the exposure for the current shot, and the
 * jpeg callback writes the file and posts the next take. After the third shot the argument goes to
 * PreviewActivity, and the result that comes back drives a toast and media scanning.
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import net.eldenix.arthdr.AppPreferenceActivity;
import net.eldenix.arthdr.CompatibilityUtil;
import net.eldenix.arthdr.GPS;
import net.eldenix.arthdr.HdrProcessArgument;
import net.eldenix.arthdr.PreviewActivity;
import net.eldenix.arthdrtrial.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Camera screen: preview, settings, and a shutter taking three exposures. */
public class Camera extends Activity {
    /**
     * Static, so one value holds for every instance in the process; shutter copies it into each
     * burst's argument.
     */
    protected static boolean isTrial_ = true;
    public static String ADMOB_CODE = "a14f0000000000";
    public static String[] TEST_DEVICES = {};

    public static boolean isTrial() {
        return isTrial_;
    }

    /**
     * Created on the main thread, so posted takes run there; onPause clears everything posted to
     * it, which stops a burst between shots.
     */
    final Handler handler = new Handler();
    OrientationEventListener orientationListener;
    /**
     * Once the listener has set it, it is always 0, 90, 180 or 270, and it starts at 0; shutter
     * copies it into arg.degree.
     */
    int orientation; // the indicator degree
    android.hardware.Camera device;
    SurfaceHolder holder;
    SharedPreferences pref;
    /**
     * Non-null also marks a burst in progress, which makes shutter ignore presses; it is cleared
     * after the third shot or by onPause.
     */
    HdrProcessArgument arg; // set while a burst is taken
    /**
     * Index of the exposure being taken, 0 to 2; take chooses the compensation by it, and the jpeg
     * callback uses it in the file name and array slot.
     */
    int shot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            // Either this or onResume may come second; startPreview needs both an opened device
            // and the holder, so calling it from both places covers either order.
            public void surfaceCreated(SurfaceHolder h) { startPreview(); }
            public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
            public void surfaceDestroyed(SurfaceHolder h) {}
        });
        findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { shutter(); }
        });
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Camera.this, AppPreferenceActivity.class));
            }
        });
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int o) {
                // The listener reports ORIENTATION_UNKNOWN when the device lies nearly flat;
                // returning keeps the last indicator.
                if (o == ORIENTATION_UNKNOWN) return;
                // Relative to the screen: 0 when held as the screen shows.
                int d = (o + getWindowManager().getDefaultDisplay().getRotation() * 90 + 45) / 90 % 4 * 90;
                // Adding 45 rounds to the nearest quarter turn: at display rotation 0, o = 100
                // gives (100 + 45) / 90 = 1, so d = 90 and the buttons turn by -90; o = 80 also
                // gives 90. Only a change reaches the views.
                if (d != orientation) {
                    orientation = d;
                    setOrientationIndicator(d);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enabled here and disabled in onPause, so orientation events arrive only while the screen
        // is in front.
        orientationListener.enable();
        // Opened on every resume and released on every pause, so the camera is held only while
        // this screen is in front.
        device = android.hardware.Camera.open();
        startPreview();
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        // Drops a take still waiting between shots; without this it would run after the device
        // below is released.
        handler.removeCallbacksAndMessages(null);
        // Abandons a half-taken burst and lets the next shutter press start a new one.
        arg = null;
        if (device != null) {
            device.release();
            device = null;
        }
        super.onPause();
    }

    void startPreview() {
        // There is no device before onResume or after onPause; preview failures are only logged,
        // which leaves the preview off until the next call.
        if (device == null) return;
        try {
            device.setPreviewDisplay(holder);
            device.startPreview();
        } catch (Exception e) {
            Log.e("Camera", "preview", e);
        }
    }

    protected void setOrientationIndicator(int degree) {
        // Turns the buttons opposite to the device so that their icons stay upright.
        findViewById(R.id.shutter_button).setRotation(-degree);
        findViewById(R.id.settings_button).setRotation(-degree);
    }

    void shutter() {
        // Ignores presses when no camera is open or while a burst is running.
        if (device == null || arg != null) return;
        Parameters p = device.getParameters();
        Point w = AppPreferenceActivity.getPictureSize(pref);
        Size best = null;
        double min = Double.MAX_VALUE;
        // Picks the supported size with the lowest score; the 1e6 weight makes any aspect mismatch
        // outweigh pixel differences. For a wanted 40000x30000, a 2048x1536 size scores 37952 +
        // 28464 = 66416, while a 16:9 size adds about 444444 for aspect alone. On a tie the size
        // listed first is kept.
        for (Size s : p.getSupportedPictureSizes()) {
            // Aspect first: 40000x30000 gives the largest 4:3 size.
            double d = Math.abs((double) s.width / s.height - (double) w.x / w.y) * 1e6
                    + Math.abs(s.width - w.x) + Math.abs(s.height - w.y);
            if (d < min) { best = s; min = d; }
        }
        p.setPictureSize(best.width, best.height);
        device.setParameters(p);
        arg = new HdrProcessArgument();
        // This millisecond time names the three originals and, formatted to seconds, the HDR
        // picture.
        arg.dateTaken = System.currentTimeMillis();
        arg.degree = orientation;
        arg.originalPictures = new String[3];
        arg.ldrPicture = AppPreferenceActivity.getSaveDirectoryHdr(pref) + "/"
                + DateFormat.format("yyyyMMdd_HHmmss", arg.dateTaken) + ".jpg";
        arg.trial = isTrial();
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location loc = null;
        try {
            // Takes the first enabled provider that has a last fix; a missing location permission
            // throws SecurityException and leaves the location fields unset.
            for (String s : lm.getProviders(true)) if (loc == null) loc = lm.getLastKnownLocation(s);
        } catch (SecurityException e) {
            Log.w("Camera", "location", e);
        }
        // Without a location, gpsProvider stays null; the jpeg callback checks it before writing
        // any GPS tags.
        if (loc != null) {
            arg.gpsProvider = loc.getProvider();
            arg.latitude = loc.getLatitude();
            arg.longitude = loc.getLongitude();
        }
        shot = 0;
        // Runs the first capture at once; the picture callback posts the other two.
        take.run();
    }

    final Runnable take = new Runnable() {
        public void run() {
            Parameters p = device.getParameters();
            // Shot 0 uses the lowest compensation, shot 1 none and shot 2 the highest, which gives
            // dark, normal and bright frames in that order.
            p.setExposureCompensation(shot == 0 ? p.getMinExposureCompensation()
                    : shot == 1 ? 0 : p.getMaxExposureCompensation());
            device.setParameters(p);
            device.takePicture(null, null, jpeg);
        }
    };

    final PictureCallback jpeg = new PictureCallback() {
        public void onPictureTaken(byte[] data, android.hardware.Camera c) {
            // Originals go to a cache subfolder, named by burst time and shot, such as
            // <dateTaken>_2.jpg for the bright frame.
            File dir = CompatibilityUtil.getDiskCacheDir(Camera.this, "originals");
            dir.mkdirs();
            String f = dir + "/" + arg.dateTaken + "_" + shot + ".jpg";
            try {
                FileOutputStream out = new FileOutputStream(f);
                out.write(data);
                out.close();
                if (arg.gpsProvider != null && AppPreferenceActivity.getSaveLocationToExif(pref)) {
                    // EXIF is edited in the finished file, so the stream must be closed first;
                    // tags are added only when a location was found and the setting allows it.
                    ExifInterface e = new ExifInterface(f);
                    e.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(arg.latitude));
                    e.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(arg.latitude));
                    e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(arg.longitude));
                    e.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(arg.longitude));
                    e.saveAttributes();
                }
            } catch (IOException e) {
                // A failed write is only logged, and the path is still recorded below, so the
                // burst always fills all three slots.
                Log.e("Camera", "write", e);
            }
            arg.originalPictures[shot] = f;
            // The preview stops after takePicture, so it is restarted before the next shot.
            device.startPreview();
            // Shots 0 and 1 post the next take after the interval preference, read as
            // milliseconds; "500" spaces the three captures 500 ms apart.
            if (++shot < 3) {
                handler.postDelayed(take, Integer.parseInt(AppPreferenceActivity.getShutterIntervalPref(pref)));
            } else {
                Intent i = new Intent(Camera.this, PreviewActivity.class);
                // Request code 1; clearing arg afterwards lets shutter start another burst.
                startActivityForResult(i.putExtra("hdr_process_argument", arg), 1);
                arg = null;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7: saved, 8: cancelled or failed.
        if (resultCode != 7 && resultCode != 8) return;
        // The returned argument carries the message and, after a save, the originals that were
        // kept.
        HdrProcessArgument a = (HdrProcessArgument) data.getSerializableExtra("hdr_process_argument");
        if (a.message != null) Toast.makeText(this, a.message, Toast.LENGTH_LONG).show();
        // Only a saved result asks the media scanner to index the HDR file and any kept originals.
        if (resultCode == 7) {
            MediaScannerConnection.scanFile(this, new String[] {a.ldrPicture}, null, null);
            if (a.savedOriginalPictures != null)
                MediaScannerConnection.scanFile(this, a.savedOriginalPictures, null, null);
        }
    }
}
