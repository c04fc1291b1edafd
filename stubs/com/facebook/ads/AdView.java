// Stand-in for the ad network's SDK (not rebuilt): a banner is a plain view that shows "Ad".
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

    public AdView(Context context, String placementId) {
        super(context);
    }

    @Override
    public void loadAd() {
        // Shows fixed text rather than fetching a banner, and placementId is ignored.
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }
}
