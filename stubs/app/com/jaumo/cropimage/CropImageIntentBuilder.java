package com.jaumo.cropimage;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
// SKELETON
public class CropImageIntentBuilder {
    public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {}
    public CropImageIntentBuilder setSourceImage(Uri uri) { return this; }
    public CropImageIntentBuilder setDoFaceDetection(boolean b) { return this; }
    public Intent getIntent(Context context) { return new Intent(context, CropImage.class); }
}
