// Stand-in for the unserved Yandex Mobile Ads SDK: never shows an ad; a load reports failure.
package com.yandex.mobile.ads.common;

/** Why an ad did not load: a code and a description. */
public class AdRequestError {

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "AdRequestError " + code + ": " + description;
    }
}
