/*
 * Helpers that choose behaviour by Android API level: version checks, a disk cache location that
 * prefers external storage, and a lookup that turns a file URI into a MediaStore image content
 * URI. getDiskCacheDir relies on the two private helpers, and each helper falls back to a fixed
 * answer or a hand-built path on releases that lack the platform call.
 */
package net.eldenix.arthdr;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class CompatibilityUtil {

	/** 
	 * Checks the current API level
	 */
	public static boolean hasEclair   () { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR; }
	public static boolean hasFroyo    () { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO; }
	public static boolean hasGingerbread () { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD; }
	public static boolean hasHoneycomb () { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; }
	public static boolean hasHoneycombMR1 () { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1; }

	
	/**
	 * Check if external storage is built-in or removable.
	 *
	 * @return True if external storage is removable (like an SD card), false
	 *         otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static boolean isExternalStorageRemovable() {
		// Before Gingerbread there is no API for this, so storage counts as removable, and
		// getDiskCacheDir then depends only on the mount state.
		return hasGingerbread() ?
			Environment.isExternalStorageRemovable() : true;
	}

	/**
	 * Get the external app cache directory.
	 *
	 * @param context The context to use
	 * @return The external cache dir
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private static File getExternalCacheDir(Context context) {
		if (hasFroyo()) {
			File cacheDir = context.getExternalCacheDir();
			// getExternalCacheDir can return null, for example when storage is unavailable, so the
			// code falls through to building the path itself.
			if (cacheDir != null) return cacheDir;
		}
		// Otherwise construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		// For package "a.b" this gives "<external root>/Android/data/a.b/cache/".
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}
	
	public static File getDiskCacheDir (Context context, String uniqueName) {
		String cachePath;
		// External storage is used when it is mounted, or when it is built in; otherwise the
		// internal cache is used. With uniqueName "thumbs" the result is the chosen cache path
		// plus "/thumbs".
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
			!isExternalStorageRemovable()) {
			cachePath = getExternalCacheDir(context).getPath();
		}
		else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}
	
	/**
	 * Finds the MediaStore image row whose DATA column matches the file path and appends its _ID
	 * to EXTERNAL_CONTENT_URI, giving for example ".../images/media/42".
	 */
	public static Uri fileUri2contentUri(Context context, Uri srcUri) {
		Uri result = null;
		Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] filePathColumn = { MediaStore.Images.Media._ID };
		String where = MediaStore.Images.Media.DATA + " LIKE ?";
		String[] whereArgs = { srcUri.getPath() };
		ContentResolver cr = context.getContentResolver();
		Cursor cur = null;
		try {
			cur = cr.query(baseUri, filePathColumn, where, whereArgs, null);
			cur.moveToFirst();
			int cidx = cur.getColumnIndex(filePathColumn[0]);
			long id = cur.getLong(cidx);
			result = Uri.parse(baseUri.toString() + "/" + id);
		}
		catch(Exception e) {
			// A null cursor, or a cursor with no matching row (moveToFirst false, so getLong
			// throws), ends here, and the method returns null.
			Log.v("fileUri2contentUri", "file://から" + "content://形式変換中にエラー", e);
		}
		finally {
			// The cursor is closed on both the success and the failure path.
			if (cur != null) cur.close();
		}
		return result;
	}
}
