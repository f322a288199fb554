/*
 * Checks that the full, non-trial Camera and the PreviewActivity it starts show no ad banner in
 * their root layouts.
 */
package net.eldenix.arthdr;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.AdView;

import net.eldenix.arthdrtrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Loading net.eldenix.arthdr.Camera nulls ADMOB_CODE in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class FullCameraTest {
    @Test
    public void fullVersionShowsNoBanner() {
        Camera camera = Robolectric.buildActivity(Camera.class).setup().get();
        // Runs a whole burst so that a real PreviewActivity intent exists; the preview is only
        // created, since its layout is all that is checked.
        camera.findViewById(R.id.shutter_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(camera).getNextStartedActivityForResult().intent;
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).create().get();
        for (ViewGroup root : new ViewGroup[] {camera.findViewById(R.id.camera_root),
                (ViewGroup) preview.findViewById(R.id.previewRoot)}) {
            // Looks at direct children only, where the trial layout puts its banner.
            for (int i = 0; i < root.getChildCount(); i++) assertFalse(root.getChildAt(i) instanceof AdView);
        }
    }
}
