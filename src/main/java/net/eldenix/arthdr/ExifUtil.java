/*
 * Copies a fixed set of EXIF tags from one image file to another with ExifInterface, gating each
 * group by the API level at which its tag constant appeared, and then writes the destination.
 * copyAttribute skips tags missing from the source, so the destination keeps its own value for
 * those.
 */
package net.eldenix.arthdr;

import android.media.ExifInterface;
import android.os.Build;

import java.io.IOException;

public class ExifUtil {

	static final String TAG = ExifUtil.class.getSimpleName();

	public static void copyAttribute(
			ExifInterface oldexif, ExifInterface newexif, String name) {
		String value = oldexif.getAttribute(name);
		// A null value means the source lacks the tag, and writing it would erase the
		// destination's value.
		if (value != null) {
			newexif.setAttribute(name, value);
		}
	}

	/**
	 * Both files are opened first, and an IOException from either one propagates; the destination
	 * is not written until saveAttributes at the end.
	 */
	public static void copyExif(String src, String dst) throws IOException {
		ExifInterface oldexif = new ExifInterface(src);
		ExifInterface newexif = new ExifInterface(dst);

		int build = Build.VERSION.SDK_INT;
		if (build >= Build.VERSION_CODES.HONEYCOMB) {
			copyAttribute(oldexif, newexif, ExifInterface.TAG_F_NUMBER);
			copyAttribute(oldexif, newexif, ExifInterface.TAG_EXPOSURE_TIME);
		}
		if (build >= Build.VERSION_CODES.GINGERBREAD) {
			copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_ALTITUDE);
			copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_ALTITUDE_REF);
		}
		if (build >= Build.VERSION_CODES.FROYO) {
			copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_DATESTAMP);
			copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_PROCESSING_METHOD);
			copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_TIMESTAMP);
			copyAttribute(oldexif, newexif, ExifInterface.TAG_FOCAL_LENGTH);
		}

		copyAttribute(oldexif, newexif, ExifInterface.TAG_DATETIME);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_FLASH);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_LATITUDE);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_LATITUDE_REF);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_LONGITUDE);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_GPS_LONGITUDE_REF);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_MAKE);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_MODEL);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_ORIENTATION);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_ISO);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_WHITE_BALANCE);
		// Width and length come from the source, so the destination carries the source's
		// dimensions in EXIF.
		copyAttribute(oldexif, newexif, ExifInterface.TAG_IMAGE_LENGTH);
		copyAttribute(oldexif, newexif, ExifInterface.TAG_IMAGE_WIDTH);
		newexif.saveAttributes();
	}
}
