/*
 * Drives one ATRewardVideoAd at a time and turns its SDK callbacks into RewardVideoListener calls,
 * logging each one first. load creates the ad, hooks up the forwarding listener and starts the
 * request. show plays the ad only when isReady says the SDK has it ready, and otherwise reports
 * onAdNotReady. reset drops both the ad and the listener. After a reset, callbacks from an ad
 * still in progress are only logged, because each forwarder looks up the listener field when it
 * fires.
 */
package app.ads.adapter;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import app.core.AdLogger;

public class RewardVideoAdManager {
    private static final String TAG = "RewardVideoAdManager";

    public interface RewardVideoListener {
        void onAdLoaded();

        void onAdLoadFailed(AdError error);

        void onAdVideoStart(ATAdInfo adInfo);

        void onAdPlayEnd(ATAdInfo adInfo);

        void onAdPlayFailed(AdError error, ATAdInfo adInfo);

        void onAdClick(ATAdInfo adInfo);

        void onAdClosed(ATAdInfo adInfo);

        /**
         * Comes from the SDK's own onReward callback, which is a separate event from onAdPlayEnd.
         */
        void onReward(ATAdInfo adInfo);

        /**
         * Reported by show, never by the SDK, when no ready ad exists.
         */
        void onAdNotReady();
    }

    public ATRewardVideoAd rewardVideoAd;
    public RewardVideoListener listener;

    /**
     * After reset, isReady is false and show reports nothing, since the listener that would get
     * onAdNotReady is null too.
     */
    public void reset() {
        if (rewardVideoAd != null) {
            rewardVideoAd = null;
        }
        this.listener = null;
    }

    public void load(Activity activity, String placementId, RewardVideoListener listener) {
        // Replaced on every load; events still arriving from an earlier ad object go to this new
        // listener.
        this.listener = listener;
        rewardVideoAd = new ATRewardVideoAd(activity, placementId);
        rewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                AdLogger.info(TAG, "");
                // Read through the outer instance at call time, so a reset between load and
                // callback suppresses forwarding.
                if (RewardVideoAdManager.this.listener != null) {
                    RewardVideoAdManager.this.listener.onAdLoaded();
                }
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                AdLogger.error(TAG, "" + adError.getFullErrorInfo());
                if (RewardVideoAdManager.this.listener != null) {
                    RewardVideoAdManager.this.listener.onAdLoadFailed(adError);
                }
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (RewardVideoAdManager.this.listener != null) {
                    RewardVideoAdManager.this.listener.onAdVideoStart(atAdInfo);
                }
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (RewardVideoAdManager.this.listener != null) {
                    RewardVideoAdManager.this.listener.onAdPlayEnd(atAdInfo);
                }
            }

            // A play failure passes both the error and the ad info, unlike the load failure, which
            // has only the error.
            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                AdLogger.error(TAG, "" + adError.getFullErrorInfo());
                if (RewardVideoAdManager.this.listener != null) {
                    RewardVideoAdManager.this.listener.onAdPlayFailed(adError, atAdInfo);
                }
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (RewardVideoAdManager.this.listener != null) {
                    RewardVideoAdManager.this.listener.onAdClick(atAdInfo);
                }
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (RewardVideoAdManager.this.listener != null) {
                    RewardVideoAdManager.this.listener.onAdClosed(atAdInfo);
                }
            }

            @Override
            public void onReward(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (RewardVideoAdManager.this.listener != null) {
                    RewardVideoAdManager.this.listener.onReward(atAdInfo);
                }
            }
        });

        // The listener is in place before the request begins, so the first result is delivered
        // through it.
        rewardVideoAd.load();
    }

    public void show(Activity activity) {
        // rewardVideoAd is checked again inside isReady; the outer test only short-circuits.
        if (rewardVideoAd != null && isReady()) {
            rewardVideoAd.show(activity);
        } else {
            AdLogger.warn(TAG, "");
            if (listener != null) {
                listener.onAdNotReady();
            }
        }
    }

    public boolean isReady() {
        return rewardVideoAd != null && rewardVideoAd.isAdReady();
    }
}
