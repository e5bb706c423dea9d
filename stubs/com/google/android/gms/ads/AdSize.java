// Stand-in for the Google Mobile Ads SDK's AdSize (an ad service, not rebuilt here): the one size
// ReklActivity asks for, in density-independent pixels.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
