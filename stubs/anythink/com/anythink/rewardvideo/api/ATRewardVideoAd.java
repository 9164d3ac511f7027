/*
 * Plain stand-in for the AnyThink ad SDK, which no registry serves; written from its callers
 * (app.ads.adapter.InterstitialAdManager and RewardVideoAdManager). No ad network is reachable here.
 */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.AdError;

/** Rewarded video ad: load() fails at once with "no fill"; nothing is ever ready or shown. */
public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    /** Answers synchronously through onRewardedVideoAdFailed. */
    public void load() {
        if (listener != null) {
            listener.onRewardedVideoAdFailed(AdError.noFill(placementId));
        }
    }

    public boolean isAdReady() {
        return false;
    }

    public void show(Activity activity) {
        // no ad is ever ready, so nothing is shown
    }
}
