/*
 * Builds three bracketed JPEG exposures of a striped, tinted scene before each test, then drives
 * the static HdrNative pipeline on them and checks the merged picture's size, stripe contrast,
 * colour adjustment, cropping, cancellation and decode failure. Every setting and result lives in
 * HdrNative's static fields, so setUp resets all of them before each test. process() runs a merge
 * with a fresh JniProgress and hands back HdrNative.outputBitmap. pixels() re-renders from
 * whatever the last merge left, so it only makes sense after process().
 */
package net.eldenix.arthdr;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HdrNativeTest {
    /**
     * Temp paths of the brackets in exposure order; failureAndCancel replaces the middle one with
     * an undecodable file.
     */
    String[] files = new String[3];

    @Before
    public void setUp() throws Exception {
        // Scene: left half bright, right half dark, each with 8-pixel stripes; the brackets are
        // exposed x1/4, x1, x4, so the bright half clips in two and the dark half nearly in one.
        // A warm tint gives saturation something to change.
        float[] ev = {0.25f, 1, 4};
        for (int k = 0; k < 3; k++) {
            Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 160; x++) {
                // Scene brightness of column x before exposure: 1.4 in the left half, 0.09 in the
                // right, times 1.8 on odd 8-pixel stripes; x=44 gives stripe 5, so 1.4 × 1.8 =
                // 2.52.
                float r = (x < 80 ? 1.4f : 0.09f) * (x / 8 % 2 == 0 ? 1 : 1.8f);
                int c = 0xff000000;
                for (int j = 0; j < 3; j++)
                    c |= Math.min(255, Math.round(r * ev[k] * (1 - j * 0.1f) * 255)) << 16 - 8 * j;
                for (int y = 0; y < 120; y++)
                    b.setPixel(x, y, c);
            }
            File f = File.createTempFile("bracket", ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Quality 95 is lossy, so the decoded brackets are close to these values but not
                // exact, which is why the checks below use margins.
                b.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            files[k] = f.getPath();
        }
        // These are the baseline settings that adjustChangesColoursAndNeutralKeepsThem treats as
        // neutral and returns to after each change.
        HdrNative.saturation = HdrNative.gamma = HdrNative.shadow = HdrNative.highlight = 0.5f;
        HdrNative.contrast = HdrNative.color_a = HdrNative.color_b = 0;
        HdrNative.micro_contrast = 0.7f;
        HdrNative.targetW = 1280;
        HdrNative.targetH = 960;
        // Clearing the crop, the fail flag and the held bitmap keeps an earlier test's statics
        // from leaking into this one.
        HdrNative.resetCrop();
        HdrNative.fail = false;
        HdrNative.freeBitmap();
    }

    Bitmap process() {
        JniProgress p = new JniProgress();
        HdrNative.process(p, files);
        // A cancelled progress means the run failed, so the native message becomes the assertion
        // text.
        assertFalse(HdrNative.message, p.isCancelled());
        return HdrNative.outputBitmap;
    }

    static int diff(Bitmap b, int x1, int x2) {
        // Green channel of row 60, the middle row; every column is a single colour, so the row
        // only has to lie inside the picture.
        return Math.abs((b.getPixel(x1, 60) >> 8 & 255) - (b.getPixel(x2, 60) >> 8 & 255));
    }

    @Test
    public void mergesDetailOfBothAreas() {
        Bitmap b = process();
        assertEquals(160, b.getWidth());
        assertEquals(120, b.getHeight());
        // The buffer holds 12 bytes per source pixel: 160 × 120 × 12 = 230,400.
        assertEquals(160 * 120 * 12, HdrNative.bufferSize);
        // stripes differ by 55 (green) after the merge alone, micro contrast raises that
        assertTrue(diff(b, 36, 44) > 70);
        assertTrue(diff(b, 116, 124) > 70);
    }

    int[] pixels() {
        // Re-renders outputBitmap from the merged data using the current static settings; a merge
        // must have run first.
        HdrNative.adjust(0, 0);
        Bitmap b = HdrNative.outputBitmap;
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void adjustChangesColoursAndNeutralKeepsThem() {
        process();
        int[] neutral = pixels();
        HdrNative.saturation = 0.9f;
        // Each change is checked against the neutral pixels and then undone, so every change is
        // tested on its own.
        assertFalse(Arrays.equals(neutral, pixels()));
        HdrNative.saturation = 0.5f;
        HdrNative.color_a = 10;
        assertFalse(Arrays.equals(neutral, pixels()));
        HdrNative.color_a = 0;
        // onPause drops the bitmap; adjust allocates it again
        HdrNative.freeBitmap();
        // After the bitmap is freed, the neutral settings must give exactly the first rendering,
        // so adjust's output depends only on the current settings and not on earlier adjustments.
        assertArrayEquals(neutral, pixels());
    }

    @Test
    public void cropAndTargetSizeGiveSmallerPicture() {
        HdrNative.cropX = HdrNative.cropY = 0.25f;
        HdrNative.cropW = HdrNative.cropH = 0.5f;
        // A centred half crop gives 160 × 0.5 = 80 by 120 × 0.5 = 60. The 1280 × 960 target is
        // larger than that and does not enlarge it.
        assertEquals(80, process().getWidth());
        assertEquals(60, HdrNative.outputBitmap.getHeight());
        HdrNative.resetCrop();
        HdrNative.targetW = 100;
        HdrNative.targetH = 100;
        // Uncropped, 160 × 120 does not fit 100 × 100 and comes out 80 wide, half its width,
        // rather than 100.
        assertEquals(80, process().getWidth());
    }

    @Test
    public void failureAndCancel() throws Exception {
        JniProgress p = new JniProgress();
        // Cancelling before the run yields no bitmap and leaves fail false: a cancel is not
        // reported as a failure.
        p.cancel();
        HdrNative.process(p, files);
        assertNull(HdrNative.outputBitmap);
        assertFalse(HdrNative.fail);

        // An empty temp file cannot be decoded. The run must set fail, name that path in the
        // message and cancel the progress itself.
        File bad = File.createTempFile("bad", ".jpg");
        files[1] = bad.getPath();
        p = new JniProgress();
        HdrNative.process(p, files);
        assertTrue(HdrNative.fail);
        assertTrue(HdrNative.message.contains(bad.getPath()));
        assertTrue(p.isCancelled());
        assertNull(HdrNative.outputBitmap);
    }
}
