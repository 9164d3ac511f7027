/*
 * Plain stand-in for the AnyThink ad SDK, which no registry serves; written from its callers
 * (app.ads.adapter.InterstitialAdManager and RewardVideoAdManager). No ad network is reachable here.
 */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.AdError;

/** Interstitial ad: load() fails at once with "no fill"; nothing is ever ready or shown. */
public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    /** Answers synchronously through onInterstitialAdLoadFail. */
    public void load() {
        if (listener != null) {
            listener.onInterstitialAdLoadFail(AdError.noFill(placementId));
        }
    }

    public boolean isAdReady() {
        return false;
    }

    public void show(Activity activity) {
        // no ad is ever ready, so nothing is shown
    }
}
