/*
 * Wraps an ATInterstitial ad so the caller gets its lifecycle through the smaller
 * InterstitialListener interface. load builds a new ad object, attaches an SDK listener that logs
 * each event and forwards it, then starts loading. show and isReady work on whichever ad the
 * latest load created. Every forwarder reads the listener field at the moment the SDK calls back,
 * so replacing or clearing that field redirects or silences events from ads already in flight.
 * show should follow onAdLoaded, because before that isReady is false and the caller gets
 * onAdNotReady instead.
 */
package app.ads.adapter;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;

import app.core.AdLogger;

public class InterstitialAdManager {
    private static final String TAG = "InterstitialAdManager";
    /**
     * Null until the first load; each later load replaces it, leaving the earlier ad object
     * unreferenced here.
     */
    public ATInterstitial interstitialAd;

    /**
     * 插屏广告回调接口
     */
    public interface InterstitialListener {
        void onAdLoaded();
        void onAdLoadFailed(AdError error);
        void onAdShow(ATAdInfo adInfo);
        void onAdClick(ATAdInfo adInfo);
        void onAdClosed(ATAdInfo adInfo);
        void onAdVideoStart(ATAdInfo adInfo);
        void onAdVideoEnd(ATAdInfo adInfo);
        void onAdVideoError(AdError error);
        /**
         * Raised by show, not by the SDK, when there is no ad or the ad is not ready yet.
         */
        void onAdNotReady();
    }

    /**
     * Shared by all SDK callbacks and by show; it may be null, in which case events are only
     * logged and not reported.
     */
    public InterstitialListener listener;

    /**
     * 加载插屏广告
     */
    public void load(Activity activity, String placementId, InterstitialListener listener) {
        // Set before the ad is created, so no callback from the new ad can reach an older
        // listener.
        this.listener = listener;

        interstitialAd = new ATInterstitial(activity, placementId);
        interstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                AdLogger.info(TAG, "插屏广告加载成功");
                // Qualified with the outer class so the current field is read at callback time,
                // not a value captured when load ran.
                if (InterstitialAdManager.this.listener != null) {
                    InterstitialAdManager.this.listener.onAdLoaded();
                }
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                AdLogger.error(TAG, "" + adError.getFullErrorInfo());
                if (InterstitialAdManager.this.listener != null) {
                    InterstitialAdManager.this.listener.onAdLoadFailed(adError);
                }
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (InterstitialAdManager.this.listener != null) {
                    InterstitialAdManager.this.listener.onAdClick(atAdInfo);
                }
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (InterstitialAdManager.this.listener != null) {
                    InterstitialAdManager.this.listener.onAdShow(atAdInfo);
                }
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (InterstitialAdManager.this.listener != null) {
                    InterstitialAdManager.this.listener.onAdClosed(atAdInfo);
                }
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (InterstitialAdManager.this.listener != null) {
                    InterstitialAdManager.this.listener.onAdVideoStart(atAdInfo);
                }
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                AdLogger.info(TAG, atAdInfo.toString());
                if (InterstitialAdManager.this.listener != null) {
                    InterstitialAdManager.this.listener.onAdVideoEnd(atAdInfo);
                }
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                AdLogger.error(TAG, "" + adError.getFullErrorInfo());
                if (InterstitialAdManager.this.listener != null) {
                    InterstitialAdManager.this.listener.onAdVideoError(adError);
                }
            }
        });

        // Loading starts only after the listener is attached, so the loaded or failed event cannot
        // be missed.
        interstitialAd.load();
    }

    /**
     * 展示插屏广告
     */
    public void show(Activity activity) {
        // The null test is repeated inside isReady; either way a missing ad takes the else branch.
        if (interstitialAd != null && isReady()) {
            interstitialAd.show(activity);
        } else {
            AdLogger.warn(TAG, "插屏广告未准备好");
            if (listener != null) {
                listener.onAdNotReady();
            }
        }
    }

    /**
     * 广告是否准备好
     */
    public boolean isReady() {
        // False before any load and until the SDK reports the ad as ready.
        return interstitialAd != null && interstitialAd.isAdReady();
    }
}
