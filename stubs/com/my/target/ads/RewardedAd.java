// Stand-in for the unserved myTarget SDK: never shows an ad; a load reports "no ad".
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A rewarded ad that never loads: load() posts onNoAd on the main thread, show() does nothing. */
public final class RewardedAd {

    private final int slotId;
    private RewardedAdListener listener;
    private boolean destroyed;

    public RewardedAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardedAdListener l = listener;
            if (l != null && !destroyed) {
                l.onNoAd("no ad", this);
            }
        });
    }

    /** Nothing was loaded, so there is nothing to show. */
    public void show() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);

        void onNoAd(String reason, RewardedAd ad);

        void onClick(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);

        void onDisplay(RewardedAd ad);
    }
}
