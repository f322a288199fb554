/*
 * Tests the settings screen against the app's default SharedPreferences, the same store the
 * activity reads, so values written before open are what it shows. click finds a preference's row
 * in the list by identity, clicks it and idles the looper so that dialogs, toggles and broadcasts
 * take effect. Separate tests cover summaries, the trial lock, the slider dialog, the folder
 * chooser, the rescan broadcast and picture size parsing.
 */
package net.eldenix.arthdr;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;

import net.eldenix.arthdrtrial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPreferenceActivityTest {
    SharedPreferences pref;

    @Before
    public void setUp() {
        // The same default store that the activity and Camera read.
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    AppPreferenceActivity open() {
        return Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
    }

    void click(AppPreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity, since the list items are the Preference objects themselves.
            if (activity.findPreference(key) == list.getAdapter().getItem(i)) {
                list.performItemClick(null, i, i);
            }
        }
        // Lets posted work finish, such as a dialog showing or a toggle being stored.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void summariesShowStoredValuesAndFollowChanges() {
        // Stores values for three keys; the rest keep their defaults.
        pref.edit().putString(AppPreferenceActivity.KEY_PIC_SIZE, "640x480")
            .putString(AppPreferenceActivity.KEY_SHUTTER_INTV, "250")
            .putBoolean(AppPreferenceActivity.KEY_SAVE_LOCATION_TO_EXIF, false).commit();
        AppPreferenceActivity activity = open();
        assertEquals("640x480", activity.pictureSize.getSummary());
        // Unset keys show their defaults, Ask and 0.7.
        assertEquals("Ask", activity.saveOriginal.getSummary());
        assertEquals("250 ms", activity.shutterInterval.getSummary());
        assertEquals("0.7", activity.microContrast.getSummary());
        assertEquals("Disabled", activity.saveLocationToExif.getSummary());
        // Clicking a checkbox preference flips it, and both the summary and the stored value
        // follow.
        click(activity, AppPreferenceActivity.KEY_SAVE_LOCATION_TO_EXIF);
        assertEquals("Enabled", activity.saveLocationToExif.getSummary());
        assertTrue(AppPreferenceActivity.getSaveLocationToExif(pref));
    }

    @Test
    public void trialLocksSaveOriginals() {
        AppPreferenceActivity activity = open();
        // The trial build disables save-originals and marks its title.
        assertFalse(activity.saveOriginal.isEnabled());
        assertTrue(activity.saveOriginal.getTitle().toString().endsWith("(Locked)"));
    }

    @Test
    public void sliderDialogStoresFloatThroughListener() {
        AppPreferenceActivity activity = open();
        click(activity, AppPreferenceActivity.KEY_MICRO_CONTRAST);
        AlertDialog dialog = (AlertDialog) activity.microContrast.getDialog();
        ((SeekBar) dialog.findViewById(net.lantavik.android.preference.R.id.slider_preference_seekbar)).setProgress(30);
        // Progress 30 of 100 means 0.3; OK sends it through the change listener, which stores it
        // and updates the summary.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.3f, AppPreferenceActivity.getMicroContrastPref(pref), 1e-6);
        assertEquals("0.3", activity.microContrast.getSummary());
    }

    @Test
    public void chosenFolderIsStoredAndShown() throws Exception {
        File start = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        new File(start, "hdr").mkdirs();
        // A missing folder starts from its nearest existing parent.
        pref.edit().putString(AppPreferenceActivity.KEY_SAVE_HDR_DIR, start + "/missing/deeper").commit();
        AppPreferenceActivity activity = open();
        click(activity, AppPreferenceActivity.KEY_SAVE_HDR_DIR);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) shadowOf(dialog).getView();
        // The dialog opens at pictures, where row 0 is ".." and row 1 is the only subfolder, hdr/.
        assertEquals("hdr/", list.getAdapter().getItem(1));
        // Descends into hdr; OK then stores the dialog's current path.
        list.performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Canonical, because the dialog canonicalizes every folder it opens.
        String chosen = new File(start, "hdr").getCanonicalPath();
        assertEquals(chosen, AppPreferenceActivity.getSaveDirectoryHdr(pref));
        assertEquals(chosen, activity.findPreference(AppPreferenceActivity.KEY_SAVE_HDR_DIR).getSummary());
    }

    @Test
    public void rescanBroadcastsMediaMounted() {
        AppPreferenceActivity activity = open();
        click(activity, AppPreferenceActivity.KEY_MEDIASCANNER);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked.
        assertEquals(Intent.ACTION_MEDIA_MOUNTED, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void pictureSizeParsesSettingValues() {
        pref.edit().putString(AppPreferenceActivity.KEY_PIC_SIZE, "2048x1536").commit();
        // WxH values are parsed directly.
        assertEquals(new Point(2048, 1536), AppPreferenceActivity.getPictureSize(pref));
        pref.edit().putString(AppPreferenceActivity.KEY_PIC_SIZE, "Maximum size (4:3)").commit();
        // The maximum 4:3 choice maps to an oversized 40000x30000, which the shutter's
        // aspect-first match turns into the largest 4:3 size.
        assertEquals(new Point(40000, 30000), AppPreferenceActivity.getPictureSize(pref));
        pref.edit().putString(AppPreferenceActivity.KEY_PIC_SIZE, "large").commit();
        // A value it does not recognize gives 1280x960.
        assertEquals(new Point(1280, 960), AppPreferenceActivity.getPictureSize(pref));
    }
}
