package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

// Stand-in for the AdMob SDK's AdView: a banner-sized grey box with the word "Ad"; no network call.
public class AdView extends FrameLayout {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int w = adSize.width < 0 ? LayoutParams.MATCH_PARENT : (int) (adSize.width * density + 0.5f);
        setLayoutParams(new LayoutParams(w, adSize.getHeightInPixels(activity)));
        TextView text = new TextView(activity);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.LTGRAY);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The request is ignored and the grey box stays, where the AdMob SDK would load an ad into the
     * view.
     */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
        removeAllViews();
    }
}
