/*
 * Draws one bitmap rotated and fitted to the view, with its zoom and pan kept in zoom, tx and ty.
 * Touch events go to the scale detector first and then to the drag and tap logic. Both only change
 * these fields and invalidate, and onDraw rebuilds the whole matrix from them on every frame.
 */
package net.eldenix.arthdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Shows a bitmap turned by a degree and fitted to the view; a pinch zooms (1x to 8x), a drag
 * moves it, and a tap without movement is a click.
 */
public class ZoomableImageView extends View {
    Bitmap imgBitmap;
    int degree;
    /**
     * tx and ty offset the image centre from the view centre, in pixels; lastX and lastY hold the
     * previous touch point.
     */
    float zoom = 1, tx, ty, lastX, lastY;
    /**
     * Set once a touch turns into a drag or gets a second finger; a release counts as a click only
     * while it is still false.
     */
    boolean moved;
    final int slop;
    final Matrix matrix = new Matrix();
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final ScaleGestureDetector detector;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float z = Math.max(1, Math.min(zoom * d.getScaleFactor(), 8));
                // Keeps the point under the fingers in place.
                float fx = d.getFocusX() - getWidth() / 2f, fy = d.getFocusY() - getHeight() / 2f;
                // Scales the offset between focus and image centre by the change in zoom. From
                // zoom 1 to 2, with the focus 100 px right of centre and tx 0, tx becomes 100 -
                // 100 * 2 = -100. The image point that was under the fingers, now 200 px from the
                // image centre, lands back at 100.
                tx = fx - (fx - tx) * z / zoom;
                ty = fy - (fy - ty) * z / zoom;
                zoom = z;
                invalidate();
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap, int degree) {
        imgBitmap = bitmap;
        this.degree = degree;
        // A new bitmap starts fitted and centred.
        zoom = 1;
        tx = ty = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = imgBitmap;
        // Drawing a recycled bitmap throws, so the view stays blank instead.
        if (b == null || b.isRecycled()) return;
        int bw = b.getWidth(), bh = b.getHeight();
        // At 90 or 270 degrees the bitmap's sides swap for fitting: a 4000x3000 picture at 90 in a
        // 1080x1920 view fits by min(1080 / 3000, 1920 / 4000) = 0.36.
        boolean side = degree % 180 != 0;
        float fit = Math.min(getWidth() / (float)(side ? bh : bw), getHeight() / (float)(side ? bw : bh));
        // The order matters: centre the bitmap on the origin, rotate about it, scale, then move it
        // to the view centre plus the pan.
        matrix.setTranslate(-bw / 2f, -bh / 2f);
        matrix.postRotate(degree);
        matrix.postScale(fit * zoom, fit * zoom);
        matrix.postTranslate(getWidth() / 2f + tx, getHeight() / 2f + ty);
        canvas.drawBitmap(b, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector sees every event, including the ones the switch below ignores.
        detector.onTouchEvent(e);
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            moved = false;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // Goes on from the finger that stays.
            int i = e.getActionIndex() == 0 ? 1 : 0;
            // When finger 0 lifts, finger 1 is followed, and otherwise finger 0; storing its point
            // as lastX/lastY keeps the next one-finger move from jumping.
            x = e.getX(i);
            y = e.getY(i);
        // Falls through from POINTER_UP on purpose: any second finger marks the gesture as moved,
        // so it never ends in a click.
        case MotionEvent.ACTION_POINTER_DOWN:
            moved = true;
            break;
        case MotionEvent.ACTION_MOVE:
            // Pinches belong to the detector and do not pan.
            if (e.getPointerCount() > 1 || detector.isInProgress()) break;
            // Inside the touch slop this returns before lastX/lastY update, so the distance is
            // measured from the touch-down point until the slop is passed.
            if (!moved && Math.abs(x - lastX) + Math.abs(y - lastY) < slop) return true;
            moved = true;
            tx += x - lastX;
            ty += y - lastY;
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            // A tap with no drag and no second finger becomes a click.
            if (!moved) performClick();
            break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
