package com.android.camera;

import android.app.Activity;
import android.os.Bundle;

import net.eldenix.arthdrtrial.R;

// SKELETON: filled by the camera issue
public class Camera extends Activity {
    protected static boolean isTrial_ = true;
    public static String ADMOB_CODE = "a14f0000000000";
    public static String[] TEST_DEVICES = {};

    public static boolean isTrial() {
        return isTrial_;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void setOrientationIndicator(int degree) {
    }
}
