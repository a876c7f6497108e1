/* Stand-in for the AdMob SDK: an app-open ad. */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class AppOpenAd extends FullScreenAd {
    private AppOpenAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * In this stub, load makes no request: any non-blank id gets an ad, posted to the main looper.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            AppOpenAdLoadCallback callback) {
        answer(new AppOpenAd(adUnitId), callback);
    }

    /**
     * show puts nothing on screen here. It logs under "Ads" and reports dismissal at once, where
     * the SDK's ad stays up until the user closes it.
     */
    public void show(Activity activity) {
        present(() -> {});
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
