package com.jaumo.cropimage;
import android.app.Activity;
// SKELETON
public class CropImage extends Activity {
}
