// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): only what the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Nothing to set up: there is no ad service behind this stand-in. */
    public static void initialize(Context context, String applicationId) {
    }
}
