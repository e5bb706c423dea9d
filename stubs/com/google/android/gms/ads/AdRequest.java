// Stand-in for the Google Mobile Ads SDK's AdRequest (an ad service, not rebuilt here): an empty
// request made by its Builder, and the error code the stand-in AdView reports without a network.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
