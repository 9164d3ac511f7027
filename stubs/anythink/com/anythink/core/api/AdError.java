/*
 * Plain stand-in for the AnyThink ad SDK, which no registry serves; written from its callers
 * (app.ads.adapter.InterstitialAdManager and RewardVideoAdManager). No ad network is reachable here.
 */
package com.anythink.core.api;

/** An ad error; the only one given here is "no fill". */
public class AdError {
    private final String code;
    private final String desc;

    public AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** The error answered by every load(): no ad network can be reached. */
    public static AdError noFill(String placementId) {
        return new AdError("4001", "No fill: no ad network is reachable (placement " + placementId + ")");
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getFullErrorInfo() {
        return "code[ " + code + " ], desc[ " + desc + " ]";
    }

    @Override
    public String toString() {
        return getFullErrorInfo();
    }
}
