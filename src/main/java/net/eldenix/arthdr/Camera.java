/*
 * Subclass whose static initializer sets the inherited isTrial_ to false and ADMOB_CODE to null.
 */
package net.eldenix.arthdr;

public class Camera extends com.android.camera.Camera {
    static {
        isTrial_ = false;
        ADMOB_CODE = null;
    }
}
