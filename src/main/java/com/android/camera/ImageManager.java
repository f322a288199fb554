/*
 * The path is resolved once, from the external storage root, when the class loads; tests expect
 * saved HDR pictures under it.
 */
package com.android.camera;

import android.os.Environment;

public class ImageManager {
    /** The DCIM/Camera folder on external storage, where the camera's pictures go. */
    public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
}
