// Stand-in for the ads SDK's interstitial ad (an ad service is not rebuilt): no ad ever loads, so
// isLoaded answers false and show does nothing; nothing goes to a network.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * A second call just replaces the ID here, while the SDK's InterstitialAd lets it be set only
     * once and throws IllegalStateException on a repeat.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
