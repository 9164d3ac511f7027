/*
 * Plain stand-in for the AnyThink ad SDK, which no registry serves; written from its callers
 * (app.ads.adapter.InterstitialAdManager and RewardVideoAdManager). No ad network is reachable here.
 */
package com.anythink.core.api;

/** Information about a shown ad; never produced here, since no ad is ever filled. */
public class ATAdInfo {
    @Override
    public String toString() {
        return "ATAdInfo{}";
    }
}
