// Stand-in for the ads SDK (a placeholder banner): not the service's own code.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the ads SDK's banner view: loadAd shows a plain placeholder with the word "Ad". */
public class PublisherAdView extends TextView {
    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(PublisherAdRequest request) {
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setText("Ad");
    }
}
