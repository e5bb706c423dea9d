// Stand-in for the Google Mobile Ads SDK's AdView (an ad service, not rebuilt here): a plain
// placeholder of one solid colour, at the size its parent gives, else at the ad size. loadAd answers
// on the main thread LOAD_MILLIS later, like a network load: onAdLoaded when the device has a
// connected network, else onAdFailedToLoad with a network error code. destroy drops a load not yet
// answered.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

    static final long LOAD_MILLIS = 2000;

    private AdSize adSize = AdSize.MEDIUM_RECTANGLE;
    private AdListener adListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(230, 140, 40));
    }

    /**
     * The unit id is ignored, so loadAd works without one, unlike the Google Mobile Ads SDK, which
     * requires an ad unit id to be set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = cm.getActiveNetworkInfo();
                if (adListener == null)
                    return;
                if (network != null && network.isConnected())
                    adListener.onAdLoaded();
                else
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        }, LOAD_MILLIS);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec),
                resolveSize((int) (adSize.height * density), heightMeasureSpec));
    }
}
