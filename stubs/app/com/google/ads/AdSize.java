package com.google.ads;

import android.content.Context;

// Stand-in for the AdMob SDK's AdSize (sizes in dp; width -1 is the full width); no network call.
public class AdSize {
    /**
     * SMART_BANNER here is always 50 dp high, unlike the AdMob SDK, where its height depends on
     * the screen height.
     */
    public static final AdSize BANNER = new AdSize(320, 50), SMART_BANNER = new AdSize(-1, 50);
    final int width, height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
