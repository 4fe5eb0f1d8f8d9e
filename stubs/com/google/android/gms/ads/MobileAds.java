// Stand-in for the Google Mobile Ads SDK, which needs Google Play services (absent here): the
// banners it serves are the placeholder AdView beside this file, which need no set-up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
