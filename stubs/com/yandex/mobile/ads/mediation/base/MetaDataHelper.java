// Stand-in for a class of Yandex's unserved Unity Ads mediation adapter (beside the app's UnityAdsManager).
package com.yandex.mobile.ads.mediation.base;

/** UnityAdsManager makes one and calls nothing on it. */
final class MetaDataHelper {
}
