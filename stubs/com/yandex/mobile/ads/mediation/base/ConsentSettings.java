// Stand-in for a class of Yandex's unserved Unity Ads mediation adapter (beside the app's UnityAdsManager).
package com.yandex.mobile.ads.mediation.base;

/** The user's GDPR consent: true, false, or null when it was never asked. */
public final class ConsentSettings {

    private final Boolean consentGDPR;

    public ConsentSettings(Boolean consentGDPR) {
        this.consentGDPR = consentGDPR;
    }

    public Boolean isConsentGDPR() {
        return consentGDPR;
    }
}
