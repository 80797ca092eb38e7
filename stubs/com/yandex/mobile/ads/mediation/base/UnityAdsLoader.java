// Stand-in for a class of Yandex's unserved Unity Ads mediation adapter (beside the app's UnityAdsManager).
package com.yandex.mobile.ads.mediation.base;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;
import com.yandex.mobile.ads.common.AdRequestError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Receives Unity's load callbacks for every placement and hands each on to the listener
 * registered for that placement; remembers which placements have an ad ready.
 */
final class UnityAdsLoader implements IUnityAdsLoadListener {

    /** Error code given to the listener when Unity reports a failed load. */
    private static final int ERROR_NO_FILL = 4;

    private final Map<String, LoadListener> listeners = new HashMap<>();
    private final Set<String> ready = new HashSet<>();

    UnityAdsLoader(UnityAdsConfig config) {
    }

    synchronized void setListener(String placementId, LoadListener listener) {
        listeners.put(placementId, listener);
    }

    void load(String placementId, LoadListener listener) {
        setListener(placementId, listener);
        synchronized (this) {
            ready.remove(placementId);
        }
        UnityAds.load(placementId, this);
    }

    synchronized boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    synchronized void reset() {
        listeners.clear();
        ready.clear();
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        LoadListener listener;
        synchronized (this) {
            ready.add(placementId);
            listener = listeners.get(placementId);
        }
        if (listener != null) {
            listener.onLoaded();
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        LoadListener listener;
        synchronized (this) {
            ready.remove(placementId);
            listener = listeners.remove(placementId);
        }
        if (listener != null) {
            listener.onFailure(new AdRequestError(ERROR_NO_FILL, "Unity Ads " + error + ": " + message));
        }
    }
}
