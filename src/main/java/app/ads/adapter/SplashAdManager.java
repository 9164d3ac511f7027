/*
 * Loads an ATSplashAd and shows it as soon as it arrives, into the activity and container given to
 * load. The three fields set in load are what show needs, and reset clears them together with the
 * ad and the listener. SDK events are logged and passed on to SplashAdListener. A loaded ad
 * triggers show from inside the load callback, so on the normal path callers do not call show
 * themselves. If reset runs before loading finishes, that automatic show finds null fields and
 * only logs a warning.
 */
package app.ads.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;

import app.core.AdLogger;

public class SplashAdManager {
    private static final String TAG = "SplashAdManager";

    public ATSplashAd splashAd;

    public interface SplashAdListener {
        void onAdLoaded();

        void onAdLoadFailed(AdError adError);

        void onAdShow(ATAdInfo adInfo);

        void onAdClick(ATAdInfo adInfo);

        void onAdDismissed(ATAdInfo adInfo);

        /**
         * Separate from onAdLoadFailed: a load that runs out of time reports only this event.
         */
        void onAdLoadTimeout();
    }

    public SplashAdListener listener;

    /**
     * Kept so show can run later from the load callback without arguments; cleared by reset.
     */
    public Activity activity;

    public ViewGroup container;

    public void reset() {
        if (splashAd != null) {
            splashAd = null;
        }
        this.listener = null;
        this.activity = null;
        this.container = null;
    }

    public void load(Activity activity, String placementId, ViewGroup container, SplashAdListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.container = container;

        // The ad is built with the forwarding listener and the value 5000, which the SDK takes as
        // its fetch timeout; loadAd below then starts the request.
        splashAd = new ATSplashAd(activity, placementId, new ATSplashAdListener() {
            @Override
            public void onAdLoaded(boolean isAsync) {
                AdLogger.info(TAG, "开屏广告加载完成, isReady: " + isAsync);
                if (SplashAdManager.this.listener != null) {
                    SplashAdManager.this.listener.onAdLoaded();
                }
                // Runs after the listener hears onAdLoaded, so the caller learns of the load
                // before the ad is put on screen.
                show();
            }

            @Override
            public void onAdLoadTimeout() {
                AdLogger.info(TAG, "开屏广告加载超时");
                if (SplashAdManager.this.listener != null) {
                    SplashAdManager.this.listener.onAdLoadTimeout();
                }
            }

            @Override
            public void onNoAdError(AdError adError) {
                AdLogger.error(TAG, "开屏广告加载失败: " + adError.getFullErrorInfo());
                if (SplashAdManager.this.listener != null) {
                    SplashAdManager.this.listener.onAdLoadFailed(adError);
                }
            }

            @Override
            public void onAdShow(ATAdInfo entity) {
                AdLogger.info(TAG, "开屏广告展示: " + entity.toString());
                if (SplashAdManager.this.listener != null) {
                    SplashAdManager.this.listener.onAdShow(entity);
                }
            }

            @Override
            public void onAdClick(ATAdInfo entity) {
                AdLogger.info(TAG, "开屏广告点击: " + entity.toString());
                if (SplashAdManager.this.listener != null) {
                    SplashAdManager.this.listener.onAdClick(entity);
                }
            }

            @Override
            public void onAdDismiss(ATAdInfo entity, ATSplashAdExtraInfo atSplashAdExtraInfo) {
                AdLogger.info(TAG, "开屏广告关闭: " + entity.toString());
                if (SplashAdManager.this.listener != null) {
                    SplashAdManager.this.listener.onAdDismissed(entity);
                }
            }
        }, 5000);

        splashAd.loadAd();
    }


    public void show() {
        // If any of the three is null, for example after reset, nothing is shown and all three
        // values are logged.
        if (splashAd != null && activity != null && container != null) {
            AdLogger.info(TAG, "开始展示开屏广告");
            splashAd.show(activity, container);
        } else {
            AdLogger.warn(TAG, "无法展示开屏广告: splashAd=" + splashAd + ", activity=" + activity + ", container=" + container);
        }
    }
}
