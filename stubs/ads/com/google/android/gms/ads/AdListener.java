// Stand-in for the ads SDK's ad listener (an ad service is not rebuilt): no ad ever opens, so
// nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
