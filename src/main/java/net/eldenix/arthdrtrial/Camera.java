/*
 * Extends the camera activity with an ad banner on camera_root that stays upright as the device
 * rotates. setOrientationIndicator stores the angle and invalidates the banner, and its
 * dispatchDraw then builds a rotation around the view's centre. dispatchTouchEvent maps touches
 * through the inverse matrix so taps hit the rotated content. Errors while creating or destroying
 * the banner are logged and swallowed so the camera keeps running.
 */
package net.eldenix.arthdrtrial;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Camera extends com.android.camera.Camera {
    /**
     * View.getX and getY do not exist before Honeycomb, so older systems fall back to getLeft and
     * getTop, which ignore translation.
     */
    public final static boolean NEEDS_PROXY = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Returns 0 for a null view.
     */
    public static float getViewX (View v) {
    	if (v == null)
    		return 0.0f;
    	if (NEEDS_PROXY)
    		return v.getLeft();
    	return v.getX();
    }
    public static float getViewY (View v) {
    	if (v == null)
    		return 0.0f;
    	if (NEEDS_PROXY)
    		return v.getTop();
    	return v.getY();
    }

    /**
     * Static, so every instance of this activity shares the setting.
     */
    static boolean showAd = true;
    static {
    	isTrial_ = false;
    }
    AdView adView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
			if (showAd) {
				final AdSize adSize = AdSize.BANNER;
				adView = new AdView(this, adSize, ADMOB_CODE) {
					Matrix mat = new Matrix();
					Matrix invMat = new Matrix();
					@Override
					protected void dispatchDraw(Canvas canvas) {
						final Rect all = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
						// h is the banner height in pixels, and px and py are the view's centre in
						// parent coordinates.
						final float h = adSize.getHeightInPixels(Camera.this);
						final float px = getViewX(this) + getWidth() / 2;
						final float py = getViewY(this) + getHeight() / 2;
						mat.reset();
						// At 0 or 360 the banner is only moved down: with py 400 and h 50 the
						// shift is 375. At 90, and for any unlisted angle, it turns 270 degrees
						// about the centre and shifts x: with px 240 and h 50 the shift is -215.
						switch (degree) {
						case 0:
						case 360:
							mat.setTranslate(0, (int) Math.ceil(py - h / 2));
							break;
						case 180:
							mat.setRotate(180.0f, px, py);
							mat.postTranslate(0, (int) Math.ceil(-py + h / 2));
							break;
						case 270:
							mat.setRotate(90.0f, px, py);
							mat.postTranslate((int) Math.ceil(-px + h / 2), 0);
							break;
						case 90:
						default:
							mat.setRotate(270.0f, px, py);
							mat.postTranslate((int) Math.ceil(-px + h / 2), 0);
							break;
						}
						canvas.save();
						// REPLACE widens the clip to the whole canvas so rotated content outside
						// the view's own bounds is not cut off.
						canvas.clipRect(all, Region.Op.REPLACE);
						canvas.setMatrix(mat);
						super.dispatchDraw(canvas);
						canvas.restore();
						// The inverse is kept for touch mapping; until the first draw invMat is
						// the identity.
						mat.invert(invMat);
					}
					@Override
					public boolean dispatchTouchEvent(MotionEvent ev) {
				        float orgX = ev.getX();
				        float orgY = ev.getY();
				        float pt [] = new float[] {orgX, orgY};
				        invMat.mapPoints(pt);
				        ev.setLocation(pt[0], pt[1]);
				        boolean ret = super.dispatchTouchEvent(ev);
				        // The event object is shared, so its original location is restored before
				        // the parent sees it again.
				        ev.setLocation(orgX, orgY);
				        return ret;
				    }
				};
				// A missing view or a non-ViewGroup root throws, and the catch below only logs it.
				ViewGroup vg = (ViewGroup) findViewById(R.id.camera_root);
				vg.addView(adView);
				// Initiate a generic request to load it with an ad
				final AdRequest ar = new AdRequest();
				ar.addTestDevice(AdRequest.TEST_EMULATOR);
				for (String s: TEST_DEVICES)
					ar.addTestDevice(s);
				adView.loadAd(ar);
			}
		} catch (Throwable t) {
			Log.e("Camera", "Failed to show AdView", t);
		}
    }
    @Override
    protected void onDestroy() {
    	// The banner is destroyed before super.onDestroy, and the field is cleared so a repeated
    	// call does nothing.
    	try {
    		if (adView != null) {
    			adView.destroy();
    			adView = null;
    		}
		} catch (Throwable t) {
			Log.e("Camera", "Failed to destroy AdView", t);
		}
    	super.onDestroy();
    }

    /**
     * 360 takes the same branch as 0 in dispatchDraw.
     */
    int degree = 360;
    @Override
    protected void setOrientationIndicator(int degree) {
    	super.setOrientationIndicator(degree);
    	this.degree = degree;
    	if (adView != null) {
    		// Forces a redraw so the banner picks up the new angle.
    		adView.invalidate();
    	}
    }
}
