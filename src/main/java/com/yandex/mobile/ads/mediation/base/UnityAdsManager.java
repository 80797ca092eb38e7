/*
 * Shares one process-wide Unity Ads bridge for mediation. getInstance builds it lazily with
 * double-checked locking on the static lock, so only the config passed on the first call is ever
 * used. initialize commits mediation metadata and starts the SDK at most once per window, and a
 * delayed ResetRunnable clears the flag and the loader a minute later so a later call can start it
 * again. Loads go through one UnityAdsLoader, which is both the SDK's load callback and the holder
 * of each placement's listener, and isReady asks that same loader.
 */
package com.yandex.mobile.ads.mediation.base;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;
import com.yandex.mobile.ads.common.AdRequestError;

public final class UnityAdsManager {

    @NonNull
    private static final Object lock = new Object();

    /**
     * Volatile so that a thread doing the unlocked first check never sees a half-built instance.
     */
    @Nullable
    private static volatile UnityAdsManager instance;

    @NonNull
    private final UnityAdsConfig config;

    @NonNull
    private final Handler handler;

    @NonNull
    private final MetaDataHelper metaDataHelper;

    @NonNull
    private final ConsentHelper consentHelper;

    @NonNull
    private final UnityAdsLoader loader;

    /**
     * Read and written only inside synchronized(lock), which keeps initialize and ResetRunnable
     * from racing on it.
     */
    private boolean initialized;

    @NonNull
    public static UnityAdsManager getInstance(@NonNull UnityAdsConfig config) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UnityAdsManager(config);
                }
            }
        }
        return instance;
    }

    private UnityAdsManager(@NonNull UnityAdsConfig config) {
        this.config = config;
        // The no-argument Handler binds to the looper of the thread that first calls getInstance,
        // so that thread must have one, and ResetRunnable later runs there.
        this.handler = new Handler();
        metaDataHelper = new MetaDataHelper();
        consentHelper = new ConsentHelper();
        loader = new UnityAdsLoader(config);
    }

    public void loadAd(@NonNull Activity activity,
                       @NonNull String placementId,
                       @NonNull ConsentSettings consentSettings,
                       @NonNull LoadListener loadListener) {
        if (UnityAds.isSupported()) {
            // Null means no GDPR choice is known, and then no consent metadata is written.
            Boolean value = consentSettings.isConsentGDPR();
            if (value != null) {
                MetaData gdprConsentMetaData = new MetaData(activity);
                gdprConsentMetaData.set("gdpr.consent", value);
                gdprConsentMetaData.commit();
            }
            // The listener is stored before UnityAds.load so that the loader can find it when a
            // callback for this placement arrives.
            loader.setListener(placementId, loadListener);
            UnityAds.load(placementId, loader);
        } else {
            loadListener.onFailure(new AdRequestError(2, "Unity ads is not supported on this device"));
        }
    }

    public void initialize(@NonNull Activity activity,
                           @NonNull String gameId,
                           @NonNull IUnityAdsInitializationListener listener) {
        synchronized (lock) {
            if (!initialized) {
                initialized = true;
                MediationMetaData mediationMetaData = new MediationMetaData(activity);
                mediationMetaData.setName("Yandex");
                mediationMetaData.setVersion("4.0.0.0");
                mediationMetaData.commit();
                UnityAds.initialize(activity, gameId, listener);
                // allow initialization to be attempted again after a minute
                handler.postDelayed(new ResetRunnable(), 60000);
            }
        }
    }



    public void load(@NonNull String placementId, @NonNull LoadListener loadListener) {
        if (placementId != null && loadListener != null) {
            loader.load(placementId, loadListener);
        }
    }

    public boolean isReady(@NonNull String placementId) {
        return loader.isReady(placementId);
    }

    /**
     * Posted 60000 ms after initialize and takes the same lock, so clearing the flag and resetting
     * the loader happen as one step relative to initialize.
     */
    class ResetRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (lock) {
                initialized = false;
                loader.reset();
            }
        }
    }
}
