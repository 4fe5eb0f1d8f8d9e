// Stand-in for the Google Mobile Ads banner, which needs Google Play services (absent here): a plain
// placeholder bar showing "Ad n" that, like the real banner, takes a new ad every minute while it
// is resumed and none while it is paused.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private static final long REFRESH_MILLIS = 60_000;
    private int adCount = 1;
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            setText("Ad " + (++adCount));
            postDelayed(this, REFRESH_MILLIS);
        }
    };

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setText("Ad " + adCount);
    }

    public void resume() {
        removeCallbacks(refresh);
        postDelayed(refresh, REFRESH_MILLIS);
    }

    public void pause() {
        removeCallbacks(refresh);
    }

    public void destroy() {
        removeCallbacks(refresh);
    }
}
