// Stand-in for the unserved myTarget SDK: no ad is ever shown, so no reward is ever given.
package com.my.target.ads;

/** The reward of a watched rewarded ad; the app only takes it as a callback parameter. */
public final class Reward {

    private Reward() {
    }
}
