package net.eldenix.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the camera device: takePicture hands the jpeg callback a real JPEG of the picture
 * size, made from a scene (the image file named by -Dcamera.scene, else a gradient) with each
 * pixel's brightness scaled by 2^(exposure compensation x step) and clipped.
 */
@Implements(Camera.class)
public class SceneCameraShadow extends ShadowCamera {
    @RealObject Camera real;

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters p = super.getParameters();
        p.set("picture-size-values", "320x240,640x480,800x600,1280x960,2048x1536,2560x1440");
        return p;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // Raw and postview are never called, and shutter and jpeg run inside this call. Android's
        // Camera instead returns at once and delivers its callbacks later.
        if (shutter != null) shutter.onShutter();
        if (jpeg == null) return;
        Camera.Parameters p = getParameters();
        int w = p.getPictureSize().width, h = p.getPictureSize().height;
        int[] px = new int[w * h];
        String scene = System.getProperty("camera.scene", "");
        if (scene.isEmpty()) {
            for (int i = 0; i < px.length; i++) {
                px[i] = (32 + 160 * (i % w) / w) * 0x10100 + 32 + 160 * (i / w) / h;
            }
        } else {
            Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(scene), w, h, true);
            b.getPixels(px, 0, w, 0, 0, w, h);
        }
        double f = Math.pow(2, p.getExposureCompensation() * p.getExposureCompensationStep());
        for (int i = 0; i < px.length; i++) {
            int c = 0xff000000;
            for (int s = 0; s < 24; s += 8) c |= Math.min(255, (int) ((px[i] >> s & 255) * f)) << s;
            px[i] = c;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), real);
    }
}
