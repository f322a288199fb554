/*
 * Checks saving from PreviewActivity when the "save originals" preference is Always, using
 * PreviewActivityTest's helpers and the static dir they fill. Both tests go through save(), which
 * differs only in where the originals are sent: a folder next to the brackets, or a new folder on
 * the separate /dev/shm filesystem.
 */
package net.eldenix.arthdr;

import static net.eldenix.arthdr.PreviewActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.ExifInterface;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivitySaveTest {
    @Test
    public void saveAlwaysCopiesExifAndMovesOriginals() throws Exception {
        save(null);
    }

    @Test
    public void originalsMoveToAnotherVolume() throws Exception {
        // /dev/shm is a mount of its own, where File.renameTo from the temp folder fails.
        save(Files.createTempDirectory(Path.of("/dev/shm"), "org").toFile());
    }

    static void save(File org) throws Exception {
        // Loads and initialises Camera's static state before the activity starts.
        Class.forName("net.eldenix.arthdr.Camera");
        var g = arg();
        if (org == null) org = new File(dir, "org");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("app_pref_save_originals", "Always")
                .putString("app_pref_save_org_dir", org.getPath()).commit();
        // Because hdr.jpg already exists, the save must choose hdr_hdr2.jpg instead of overwriting
        // it, as the checks below expect.
        new File(g.ldrPicture).createNewFile(); // an earlier save
        var a = start(g);
        run();
        menu(a, 0);
        // 7 is the result code of a finished save, the same as in trialSavesLogoAndNoOriginals.
        assertEquals(7, shadowOf(a).getResultCode());
        // Make ev1 belongs to the middle bracket, so the saved picture carries that bracket's
        // EXIF.
        assertEquals("ev1", new ExifInterface(dir + "/hdr_hdr2.jpg").getAttribute(ExifInterface.TAG_MAKE));
        for (int i = 0; i < 3; i++) {
            assertFalse(new File(g.originalPictures[i]).exists());
            // Originals are renamed after the saved picture with suffixes 1 to 3, and none is left
            // at its old path.
            assertTrue(new File(org, "hdr_hdr2_" + (i + 1) + ".jpg").exists());
        }
    }
}
