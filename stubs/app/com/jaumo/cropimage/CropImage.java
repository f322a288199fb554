// Small replacement for the crop library's activity, which is not served: shows the source
// picture with a crop rectangle of the asked aspect and returns the rectangle, in source pixels.
package com.jaumo.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class CropImage extends Activity {
    Bitmap bitmap;
    int orgW, orgH;
    float aspX, aspY;
    // The crop rectangle in source pixels.
    float l, t, w, h;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent in = getIntent();
        String path = in.getData().getPath();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        orgW = o.outWidth;
        orgH = o.outHeight;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        o.inSampleSize = 1;
        while (orgW / o.inSampleSize > dm.widthPixels || orgH / o.inSampleSize > dm.heightPixels) {
            o.inSampleSize *= 2;
        }
        o.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(path, o);
        // Without aspect extras, the rectangle keeps the picture's own aspect, whereas the
        // library's crop activity then allows a rectangle of any shape.
        aspX = in.getIntExtra("aspectX", orgW);
        aspY = in.getIntExtra("aspectY", orgH);
        // The largest centred rectangle of the aspect.
        w = Math.min(orgW, orgH * aspX / aspY);
        h = w * aspY / aspX;
        l = (orgW - w) / 2;
        t = (orgH - h) / 2;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(new CropView(this), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button save = new Button(this);
        save.setId(android.R.id.button1);
        save.setText(in.getStringExtra("saveLabel"));
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                if (in.getBooleanExtra("getcrop", false)) {
                    data.putExtra("left", Math.round(l)).putExtra("top", Math.round(t))
                        .putExtra("width", Math.round(w)).putExtra("height", Math.round(h))
                        .putExtra("orgw", orgW).putExtra("orgh", orgH);
                }
                // No cropped picture is written, unlike the library's activity, which saves the
                // crop to its output Uri. The caller gets only the rectangle extras, and only when
                // getcrop is set.
                setResult(RESULT_OK, data);
                finish();
            }
        });
        bar.addView(cancel);
        bar.addView(save);
        root.addView(bar);
        setContentView(root);
    }

    class CropView extends View {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        float scale, ox, oy, lastX, lastY, anchorX, anchorY;
        // 0: none, 1: move, 2: corner (sx, sy) away from the anchor
        int mode, sx, sy;

        CropView(Context c) {
            super(c);
        }

        @Override
        protected void onSizeChanged(int vw, int vh, int ow, int oh) {
            scale = Math.min(vw / (float)orgW, vh / (float)orgH);
            ox = (vw - orgW * scale) / 2;
            oy = (vh - orgH * scale) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, new RectF(ox, oy, ox + orgW * scale, oy + orgH * scale), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(0xffffffff);
            canvas.drawRect(ox + l * scale, oy + t * scale, ox + (l + w) * scale, oy + (t + h) * scale, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = (e.getX() - ox) / scale, y = (e.getY() - oy) / scale, r = 40 / scale;
            switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sx = Math.abs(x - l) < r ? -1 : Math.abs(x - l - w) < r ? 1 : 0;
                sy = Math.abs(y - t) < r ? -1 : Math.abs(y - t - h) < r ? 1 : 0;
                anchorX = sx > 0 ? l : l + w;
                anchorY = sy > 0 ? t : t + h;
                mode = sx != 0 && sy != 0 ? 2 : x > l && x < l + w && y > t && y < t + h ? 1 : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    l = Math.max(0, Math.min(l + x - lastX, orgW - w));
                    t = Math.max(0, Math.min(t + y - lastY, orgH - h));
                } else if (mode == 2) {
                    // Keeps the aspect and the rectangle inside the picture.
                    float max = Math.min(sx > 0 ? orgW - anchorX : anchorX,
                            (sy > 0 ? orgH - anchorY : anchorY) * aspX / aspY);
                    w = Math.min(max, Math.max(r, Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspX / aspY)));
                    h = w * aspY / aspX;
                    l = sx > 0 ? anchorX : anchorX - w;
                    t = sy > 0 ? anchorY : anchorY - h;
                }
                invalidate();
                break;
            }
            lastX = x;
            lastY = y;
            return true;
        }
    }
}
