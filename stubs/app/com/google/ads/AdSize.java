package com.google.ads;
import android.content.Context;
// SKELETON
public class AdSize {
    public static final AdSize BANNER = new AdSize(), SMART_BANNER = new AdSize();
    public int getHeightInPixels(Context context) { return 50; }
}
