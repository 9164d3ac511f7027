/*
 * Runs both ad managers under Robolectric with no reachable ad network and expects each load to
 * fail and show() to then report not ready. It also expects isReady to stay false. The listeners
 * are dynamic proxies that record every callback's name, followed by the AdError's full info when
 * the first argument is an AdError. That lets the test check the order of callbacks and that each
 * failure mentions the placement id passed to load.
 */
package app.ads.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.anythink.core.api.AdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 没有可达的广告网络：插屏与激励视频的加载失败回调到达各自的监听器，未就绪时 show() 回调 onAdNotReady
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagersTest {

    @Test
    public void loadFailureReachesListenersAndShowReportsNotReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> interstitialCalls = new ArrayList<>();
        List<String> rewardCalls = new ArrayList<>();

        InterstitialAdManager interstitial = new InterstitialAdManager();
        interstitial.load(activity, "interstitial_placement",
                recorder(InterstitialAdManager.InterstitialListener.class, interstitialCalls));
        interstitial.show(activity);

        RewardVideoAdManager reward = new RewardVideoAdManager();
        reward.load(activity, "reward_placement", recorder(RewardVideoAdManager.RewardVideoListener.class, rewardCalls));
        reward.show(activity);

        assertFalse(interstitial.isReady());
        assertFalse(reward.isReady());
        // names strips the error info so the callback order can be compared exactly; the info is
        // checked separately below.
        assertEquals(Arrays.asList("onAdLoadFailed", "onAdNotReady"), names(interstitialCalls));
        assertEquals(Arrays.asList("onAdLoadFailed", "onAdNotReady"), names(rewardCalls));
        // The recorded entry doubles as the assertion message, so a failure prints the full error
        // info; it must contain the placement passed to load.
        assertTrue(interstitialCalls.get(0), interstitialCalls.get(0).contains("interstitial_placement"));
        assertTrue(rewardCalls.get(0), rewardCalls.get(0).contains("reward_placement"));
    }

    /** A listener that records "method[:error info]" for every callback. */
    private static <T> T recorder(Class<T> type, List<String> calls) {
        // Returning null is valid for void methods; a listener method with a primitive return type
        // would throw here.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // args is null for methods without parameters, hence the check before reading args[0].
            String error = args != null && args[0] instanceof AdError ? ":" + ((AdError) args[0]).getFullErrorInfo() : "";
            calls.add(method.getName() + error);
            return null;
        }));
    }

    private static List<String> names(List<String> calls) {
        List<String> names = new ArrayList<>();
        for (String call : calls) {
            // Keeps the part before the first colon, so a recorded "onAdLoadFailed:info" becomes
            // "onAdLoadFailed".
            names.add(call.split(":")[0]);
        }
        return names;
    }
}
