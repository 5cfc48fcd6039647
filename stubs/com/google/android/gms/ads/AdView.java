// Stand-in for the Google Mobile Ads banner view (not served by any registry): it fetches no ad,
// it only shows a grey "Ad" placeholder once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Ignored here. The Google Mobile Ads view keeps the unit id.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
        setText("Ad");
    }
}
