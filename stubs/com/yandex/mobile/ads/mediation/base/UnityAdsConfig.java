// Stand-in for a class of Yandex's unserved Unity Ads mediation adapter (beside the app's UnityAdsManager): holds no settings.
package com.yandex.mobile.ads.mediation.base;

/** Adapter configuration; UnityAdsManager only passes it on, so it carries nothing. */
public final class UnityAdsConfig {
}
