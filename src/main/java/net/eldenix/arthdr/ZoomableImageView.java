package net.eldenix.arthdr;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
// SKELETON
public class ZoomableImageView extends View {
    Bitmap imgBitmap;
    public ZoomableImageView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setImageBitmap(Bitmap bitmap, int degree) { imgBitmap = bitmap; invalidate(); }
}
