/*
 * Holds process-wide static state for HDR processing next to three native entry points: tuning
 * values, a target output size, memory diagnostics, a reusable ARGB output bitmap and a crop
 * rectangle. The static initializer loads the native library before any native method can run.
 * setTargetSize copies a picture size from preferences into targetW and targetH. allocateBuffer
 * reuses the bitmap while its size matches and otherwise goes through freeBitmap first.
 */
package net.eldenix.arthdr;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.ByteBuffer;

public class HdrNative {
    static {
        // If the library cannot be found, class initialization fails with UnsatisfiedLinkError and
        // every native call here becomes unusable.
        System.loadLibrary("HdrNative");
    }
    public static float contrast;
    public static float micro_contrast;
    public static float saturation;
    public static float color_a;
    public static float color_b;
    public static float gamma;
    public static float highlight;
    public static float shadow;
    public static String internalDir = null;
    public static String message = null;
    public static boolean fail = false;

    public static ActivityManager activityManager = null;
    /**
     * These defaults stay in effect until setTargetSize overwrites them.
     */
    public static int targetW = 1280, targetH = 960;
    /**
     * width and height mirror outputBitmap's size, and freeBitmap resets them to 0.
     */
    public static int width = 0, height = 0, bufferSize = 0;
    public static ByteBuffer hdrImageBuffer = null;
    public static Bitmap outputBitmap = null;
    public static native void load(String buffer, int viewDegree);
    public static native void process(final JniProgress progress, String outFilename[]);
    public static native void adjust(float shadow, float highlight);

    /**
     * Returns -1 while activityManager is unset, otherwise the available system memory in bytes;
     * here it only feeds log lines.
     */
    public static long getAvailableMemory() {
        if(HdrNative.activityManager == null)
            return -1;
        MemoryInfo memoryInfo = new MemoryInfo();
        HdrNative.activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    public static void setTargetSize(Context context) {
        setTargetSize(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static void setTargetSize(SharedPreferences pref) {
        Point p = AppPreferenceActivity.getPictureSize(pref);
        targetW = p.x;
        targetH = p.y;
    }

    public static void freeBitmap() {
        Log.e("HdrNative.java", "freeBitmap0: free memory = " + getAvailableMemory());
        // The isRecycled check keeps an already recycled bitmap from being recycled again.
        if(outputBitmap != null && !outputBitmap.isRecycled()) {
            Log.e("HdrNative.java", "recycling bitmap " + outputBitmap.getWidth() + "x" + outputBitmap.getHeight());
            outputBitmap.recycle();
        }
        outputBitmap = null;
        width = height = 0;
        // Requests a collection after recycling so the second log line can show the reclaimed
        // memory.
        System.gc();
        Log.e("HdrNative.java", "freeBitmap1: free memory = " + getAvailableMemory());
    }

    public static void allocateBuffer(final int w, final int h) {
        // Allocation happens only with no bitmap or a changed size: 1280x960 twice reuses it,
        // while 1280x960 then 1600x1200 frees it and creates a new one.
        if(outputBitmap == null || w != width || h != height) {
            freeBitmap();
            // ARGB_8888 uses 4 bytes per pixel, so 1280x960 logs 4915200.
            Log.e("HdrNative.java", "allocateBuffer " + w * h * 4);
            width = w;
            height = h;
            outputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
    }

    public static boolean preview = true;

    /**
     * A cropW or cropH of -1 means no crop; resetCrop restores that but leaves cropX and cropY
     * unchanged.
     */
    public static float cropX = 0, cropY = 0, cropW = -1, cropH = -1;

    public static void resetCrop() {
        cropH = cropW = -1;
    }
}
