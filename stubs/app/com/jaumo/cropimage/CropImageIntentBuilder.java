// Small replacement for the crop library, which is not served: builds the intent for CropImage.
package com.jaumo.cropimage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CropImageIntentBuilder {
    private final int aspectX, aspectY;
    private Uri source;

    // The output size and the save Uri are not used: the caller only asks for the rectangle.
    public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    public CropImageIntentBuilder setSourceImage(Uri uri) {
        source = uri;
        return this;
    }

    // There is no face detection here.
    public CropImageIntentBuilder setDoFaceDetection(boolean b) {
        return this;
    }

    // CropImage reads the data and the aspect.
    public Intent getIntent(Context context) {
        return new Intent(context, CropImage.class).setData(source)
                .putExtra("aspectX", aspectX).putExtra("aspectY", aspectY);
    }
}
