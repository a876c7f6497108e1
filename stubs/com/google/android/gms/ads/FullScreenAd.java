/*
 * Stand-in for the AdMob SDK: what its full-screen ads share here. A load gives an ad for any
 * non-blank ad unit id and an error for a blank one, on the main looper as the SDK does; a shown
 * ad is logged under the tag "Ads" and closed at once.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class FullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    protected static <AdT extends FullScreenAd> void answer(AdT ad, AdLoadCallback<AdT> callback) {
        String adUnitId = ((FullScreenAd) ad).adUnitId;
        boolean filled = adUnitId != null && !adUnitId.trim().isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) callback.onAdLoaded(ad);
            else callback.onAdFailedToLoad(new LoadAdError("No ad unit id"));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void present(Runnable whileShown) {
        Log.i("Ads", getClass().getSimpleName() + " shown: " + adUnitId);
        whileShown.run();
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
