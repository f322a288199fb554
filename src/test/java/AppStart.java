/*
 * The activity name comes from a system property or, when that is empty, from the manifest's
 * launcher intent. After setup, the main looper is idled so that work still queued has run before
 * the views are read. print walks the view tree depth-first, and the decor view is drawn into an
 * ARGB bitmap saved under the activity's class name.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on the Robolectric host: mvn -q test -Dtest=AppStart [-Dactivity=class name].
 * Launches the activity (default: the manifest's launcher), brings it to resumed, prints the texts
 * of the views on screen and writes a PNG of the window to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        // An empty property means the launcher activity declared for this package.
        if (name.isEmpty()) {
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            name = launcher.getComponent().getClassName();
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name)).setup().get();
        // Runs messages still queued after setup, so the views reflect them.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        // Each side is at least 1 because createBitmap rejects a zero width or height, which a
        // window that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Named after the runtime class, so each activity keeps its own file and a rerun
        // overwrites it.
        File png = new File(dir, activity.getClass().getName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png);
    }

    static void print(View view) {
        // isShown is false when the view or any ancestor is hidden; returning here also skips the
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews and views that are not TextViews fall through to the content
        // description, so icon-only views with a description still print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
