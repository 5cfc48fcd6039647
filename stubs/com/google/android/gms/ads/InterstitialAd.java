// Stand-in for the Google Mobile Ads full-screen ad: it fetches no ad, show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Requests nothing, unlike Google Mobile Ads.
     */
    public void loadAd(AdRequest request) {
    }

    public void show() {
        Log.i("InterstitialAd", "shown: " + adUnitId);
    }
}
