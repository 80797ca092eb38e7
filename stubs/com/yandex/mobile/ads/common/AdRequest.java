// Stand-in for the unserved Yandex Mobile Ads SDK: never shows an ad; a load reports failure.
package com.yandex.mobile.ads.common;

/** An ad request with no targeting; the stand-in banner answers every request with "no ad". */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
