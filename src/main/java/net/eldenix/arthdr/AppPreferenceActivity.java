/*
 * Settings screen that loads its preference widgets from an XML resource, seeds each one from
 * SharedPreferences through the static getters below, and registers itself as change listener so
 * onPreferenceChange can refresh every summary. Other code can call the same static getters to
 * read the settings, with the same defaults, without this activity. The two directory choices
 * bypass the listener: a DialogChooseDirectory callback commits the chosen path and updates the
 * summary directly. getPictureSize turns the stored size string into a Point and falls back to
 * 1280x960.
 */
package net.eldenix.arthdr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.android.camera.ImageManager;

import net.eldenix.arthdrtrial.R;
import net.lantavik.android.preference.SliderPreference;

public class AppPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	static final String KEY_PIC_SIZE = "app_pref_picture_size";
	static final String KEY_SHUTTER_INTV = "app_pref_shutter_interval";
	static final String KEY_SAVE_ORG = "app_pref_save_originals";
	static final String KEY_MICRO_CONTRAST = "app_pref_micro_contrast";
	static final String KEY_SAVE_HDR_DIR = "app_pref_save_hdr_dir";
	static final String KEY_SAVE_ORG_DIR = "app_pref_save_org_dir";
	static final String KEY_MEDIASCANNER = "app_pref_mediascanner";
	static final String KEY_SAVE_LOCATION_TO_EXIF = "app_pref_save_location_to_exif";
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// The widgets must be inflated from the resource first, because findPreference cannot find
		// them before this call.
		addPreferencesFromResource(R.xml.app_preferences);
		
		final SharedPreferences pref =
			PreferenceManager.getDefaultSharedPreferences(this);
		
		// Each cast must match the widget type declared in the XML, or onCreate throws
		// ClassCastException.
		pictureSize = (ListPreference)findPreference(KEY_PIC_SIZE);
		saveOriginal = (ListPreference)findPreference(KEY_SAVE_ORG);
		shutterInterval = (ListPreference)findPreference(KEY_SHUTTER_INTV);
		microContrast = (SliderPreference)findPreference(KEY_MICRO_CONTRAST);
		saveLocationToExif = (CheckBoxPreference)findPreference(KEY_SAVE_LOCATION_TO_EXIF);
		final PreferenceScreen hdrDir = (PreferenceScreen)findPreference(KEY_SAVE_HDR_DIR);
		final PreferenceScreen orgDir = (PreferenceScreen)findPreference(KEY_SAVE_ORG_DIR);
		PreferenceScreen mediascanner = (PreferenceScreen)findPreference(KEY_MEDIASCANNER);
		
		pictureSize.setValue(getPictureSizePref(pref));
		saveOriginal.setValue(getSaveOriginalPref(pref));
		shutterInterval.setValue(getShutterIntervalPref(pref));
		microContrast.setValue(getMicroContrastPref(pref));
		saveLocationToExif.setChecked(getSaveLocationToExif(pref));
		
		pictureSize.setOnPreferenceChangeListener(this);
		saveOriginal.setOnPreferenceChangeListener(this);
		shutterInterval.setOnPreferenceChangeListener(this);
		microContrast.setOnPreferenceChangeListener(this);
		saveLocationToExif.setOnPreferenceChangeListener(this);
		// With both arguments null, no ternary in onPreferenceChange matches a field. Every
		// summary therefore comes from the widget's current value, and newValue is never
		// dereferenced.
		onPreferenceChange(null, null); // update summary text
		// In trial mode the save-original choice is still seeded and summarised above, but it is
		// shown as locked and cannot be changed.
		if (Camera.isTrial()) {
		    saveOriginal.setTitle(saveOriginal.getTitle() + " (Locked)");
		    saveOriginal.setEnabled(false);
		}
		
		mediascanner.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Broadcasts ACTION_MEDIA_MOUNTED for the external storage root, a common way to
				// prompt a media rescan; returning true marks the click as handled.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				return true;
			}
		});
		
		hdrDir.setSummary(getSaveDirectoryHdr(pref));
		hdrDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The dialog opens at the currently stored directory. Its callback commits the new
				// path synchronously and then shows it as the summary, using the final pref
				// captured from onCreate.
				new DialogChooseDirectory(
					AppPreferenceActivity.this,
					new DialogChooseDirectory.Result() {
						public void onChooseDirectory(String file) {
							SharedPreferences.Editor editor = pref.edit();
							editor.putString(KEY_SAVE_HDR_DIR, file);
							editor.commit();
							hdrDir.setSummary(file);
						}
					},
					getSaveDirectoryHdr(pref),
					R.string.choose_directory
				);
				return true;
			}	
		});

		// Same flow as the HDR directory, but it stores under KEY_SAVE_ORG_DIR.
		orgDir.setSummary(getSaveDirectoryOrg(pref));
		orgDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new DialogChooseDirectory(
					AppPreferenceActivity.this,
					new DialogChooseDirectory.Result() {
						public void onChooseDirectory(String file) {
							SharedPreferences.Editor editor = pref.edit();
							editor.putString(KEY_SAVE_ORG_DIR, file);
							editor.commit();
							orgDir.setSummary(file);
						}
					},
					getSaveDirectoryOrg(pref),
					R.string.choose_directory
				);
				return true;
			}	
		});
	}
	
	/** Called when a preference was changed */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The listener runs before the widget stores the new value, so for the preference being
		// changed getValue would still return the old one; newValue is used for it instead.
		pictureSize.setSummary(preference == pictureSize
			? newValue.toString() : pictureSize.getValue());
		saveOriginal.setSummary(preference == saveOriginal
			? newValue.toString() : saveOriginal.getValue());
		// A stored "500" is shown as "500 ms".
		shutterInterval.setSummary((preference == shutterInterval
			? newValue.toString() : shutterInterval.getValue()) + " ms");
		// Appending "" turns the float slider value into a String for setSummary.
		microContrast.setSummary((preference == microContrast
			? newValue.toString() : microContrast.getValue()) + "");
		
		// A CheckBoxPreference passes its new state as a Boolean, hence the cast.
		boolean f = (preference == saveLocationToExif
			? (Boolean)newValue : saveLocationToExif.isChecked());
		saveLocationToExif.setSummary(f ? "Enabled" : "Disabled");
		// Returning true accepts every change, so the widget then persists the new value.
		return true;
	}
	
	// Static functions to read a preference value
	public static String getPictureSizePref(SharedPreferences pref)
		{ return pref.getString(KEY_PIC_SIZE, "1280x960"); }
	
	/**
	 * When nothing is stored, each getter returns the default shown, which onCreate also uses to
	 * seed the widget.
	 */
	public static String getSaveOriginalPref(SharedPreferences pref)
		{ return pref.getString(KEY_SAVE_ORG, "Ask"); }
	
	public static String getShutterIntervalPref(SharedPreferences pref)
		{ return pref.getString(KEY_SHUTTER_INTV, "500"); }
	
	/**
	 * The stored value must be a float, because getFloat on a key written with another type throws
	 * ClassCastException.
	 */
	public static float getMicroContrastPref(SharedPreferences pref)
		{ return pref.getFloat(KEY_MICRO_CONTRAST, 0.7f); }
	
	public static String getSaveDirectoryHdr(SharedPreferences pref)
		{ return pref.getString(KEY_SAVE_HDR_DIR, ImageManager.CAMERA_IMAGE_BUCKET_NAME); }
	
	/**
	 * The default is the HDR default directory with "/../ArtHDR" appended, i.e. a sibling folder
	 * named ArtHDR.
	 */
	public static String getSaveDirectoryOrg(SharedPreferences pref)
		{ return pref.getString(KEY_SAVE_ORG_DIR, ImageManager.CAMERA_IMAGE_BUCKET_NAME + "/../ArtHDR"); }
    
    /**
     * Splits on runs of non-digits and takes the first two numbers. "1280x960" gives
     * ["1280","960"] and so Point(1280,960). "Maximum size (2048x1536)" gives ["","2048","1536"];
     * the leading empty entry is skipped and both numbers are multiplied by 10000, giving
     * 20480000x15360000.
     */
    public static Point getPictureSize(SharedPreferences pref) {
    	String pic_size_str = getPictureSizePref(pref);
    	try {
			boolean is_max = pic_size_str.startsWith("Maximum size");
    		String[] cut = pic_size_str.split("[^0-9]+");
    		int pos = 0;
    		// A string that starts with a non-digit yields an empty first element, which is
    		// skipped here.
    		if (cut[pos].length() == 0) pos++;
    		// Strings with fewer than two numbers skip this block and return the 1280x960 default
    		// below.
    		if (cut.length - pos >= 2) {
    			int width = Integer.parseInt(cut[pos + 0]);
    			int height = Integer.parseInt(cut[pos + 1]);
				if (is_max) { width *= 10000; height *= 10000; }
	            Log.d("AppPreferenceActivity", "Picture size is set to " + width + "x" + height);
    			return new Point(width, height);
    		}
    	}
    	catch (Exception e) {
    		// Any parse failure, such as a number too large for int, is logged, and the method
    		// then returns the default.
    		Log.e("AppPreferenceActivity", "Failed to parse picture size '" + pic_size_str + "'", e);
    	}
    	return new Point(1280, 960);
    }
	
	/**
	 * commit() writes synchronously, so a later read through the same SharedPreferences sees the
	 * value.
	 */
	public static void setMicroContrastPref(SharedPreferences pref, float value) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(KEY_MICRO_CONTRAST, value);
		editor.commit();
	}
	
	/**
	 * Location saving defaults to on when nothing is stored.
	 */
	public static boolean getSaveLocationToExif(SharedPreferences pref)
		{ return pref.getBoolean(KEY_SAVE_LOCATION_TO_EXIF, true); }

	// UI components
	ListPreference pictureSize;
	/**
	 * These widget fields are assigned in onCreate and read by onPreferenceChange, so the listener
	 * relies on onCreate having filled them.
	 */
	ListPreference saveOriginal;
	ListPreference shutterInterval;
	SliderPreference microContrast;
	CheckBoxPreference saveLocationToExif;
}
