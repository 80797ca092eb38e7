// Stand-in for the unserved Yandex Mobile Ads SDK: never shows an ad; a load reports failure.
package com.yandex.mobile.ads.banner;

/** Banner sizes in dp; the stand-in banner never shows an ad, so they are only labels. */
public final class AdSize {

    public static final AdSize BANNER_320x50 = new AdSize(320, 50);
    /** Fills the container it is placed in (-1 x -1). */
    public static final AdSize FULL_SCREEN = new AdSize(-1, -1);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
