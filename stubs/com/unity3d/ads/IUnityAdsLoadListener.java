// Stand-in for the unserved Unity Ads SDK: initialises locally, never shows an ad; every load fails with NO_FILL.
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
