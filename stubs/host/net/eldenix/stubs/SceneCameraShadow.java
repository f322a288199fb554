package net.eldenix.stubs;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
// SKELETON
@Implements(android.hardware.Camera.class)
public class SceneCameraShadow extends ShadowCamera {
}
