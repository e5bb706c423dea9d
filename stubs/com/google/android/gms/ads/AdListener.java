// Stand-in for the Google Mobile Ads SDK's AdListener (an ad service, not rebuilt here): the
// callbacks that ReklActivity overrides and the stand-in AdView calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
