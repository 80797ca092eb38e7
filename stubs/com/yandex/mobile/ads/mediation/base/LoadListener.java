// Stand-in for a class of Yandex's unserved Unity Ads mediation adapter (beside the app's UnityAdsManager).
package com.yandex.mobile.ads.mediation.base;

import com.yandex.mobile.ads.common.AdRequestError;

/** Told how a placement's load ended. */
public interface LoadListener {
    void onLoaded();

    void onFailure(AdRequestError error);
}
