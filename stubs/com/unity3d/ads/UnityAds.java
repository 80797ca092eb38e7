// Stand-in for the unserved Unity Ads SDK: initialises locally, never shows an ad; every load fails with NO_FILL.
package com.unity3d.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {

    private static boolean initialized;
    private static String gameId;

    private UnityAds() {
    }

    /** Reasons a load fails; the stand-in only ever reports NO_FILL. */
    public enum UnityAdsLoadError {
        NO_FILL
    }

    /** The stand-in runs on any device. */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Records the first initialisation (later calls keep the first game id) and tells the
     * listener, on the main thread, that initialisation is complete.
     */
    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        synchronized (UnityAds.class) {
            if (!initialized) {
                initialized = true;
                UnityAds.gameId = gameId;
            }
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
        }
    }

    /** No ad is ever served: the listener gets onUnityAdsFailedToLoad(NO_FILL) on the main thread. */
    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill"));
    }
}
