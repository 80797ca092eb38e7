// Stand-in for the unserved Yandex Mobile Ads SDK: never shows an ad; a load reports failure.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

/** An empty banner container: every load ends in onAdFailedToLoad, posted on the main thread. */
public class BannerAdView extends FrameLayout {

    /** Error code given with every failed load: the request went out but no ad came back. */
    private static final int ERROR_NO_FILL = 4;

    private AdSize adSize;
    private String adUnitId;
    private BannerAdEventListener listener;
    private int requests;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        requests++;
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerAdEventListener l = listener;
            if (l != null) {
                l.onAdFailedToLoad(new AdRequestError(ERROR_NO_FILL,
                        "No ad for unit " + adUnitId + " (" + adSize + ")"));
            }
        });
    }

    /** How many ads this view was asked for (for the host and tests). */
    public int getRequestCount() {
        return requests;
    }
}
