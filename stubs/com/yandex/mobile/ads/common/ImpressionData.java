// Stand-in for the unserved Yandex Mobile Ads SDK: never shows an ad, so no impression data is ever made.
package com.yandex.mobile.ads.common;

/** Data about an ad impression; the app only takes it as a callback parameter. */
public interface ImpressionData {
}
