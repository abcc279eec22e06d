// Stand-in for the ads SDK's banner view (an ad service is not rebuilt): an empty view group that
// never loads an ad and sends nothing to a network, so it measures as an empty group does: no height.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
