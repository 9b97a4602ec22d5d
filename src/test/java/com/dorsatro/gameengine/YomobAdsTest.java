/*
 * Tests the game's Yomob ad bridge on CommonFunction against the TGSDK class used in tests. setUp
 * starts the app activity; each test then calls init, create and show in order, lets queued work
 * run with idle(), and compares ShadowCommonFunction.told, the recorded list of game callback
 * names, with the expected sequence. Scene ids added to TGSDK.rewardScenes are the ones whose
 * expected sequences include a reward. The cases cover calls made before initYomob, a show with no
 * activity, the fallback to a static interstitial, and a banner placed from game coordinates.
 */
package com.dorsatro.gameengine;

import android.view.View;
import android.widget.FrameLayout;

import com.dorsatro.GameTestBase;
import com.dorsatro.eatworld.AppActivity;
import com.dorsatro.eatworld.SmartApplication;
import com.soulgame.sgsdk.tgsdklib.TGSDK;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;

public class YomobAdsTest extends GameTestBase {
    private AppActivity activity;
    private final CommonFunction game = CommonFunction.getInstance();

    @Before
    public void setUp() {
        activity = startApp(null);
    }

    private static void assertTold(String... calls) {
        assertEquals(Arrays.asList(calls), ShadowCommonFunction.told);
    }

    @Test
    public void rewardVideo() {
        // The scene is added before init; with it, the expected sequence contains onAdsVideoReward
        // between start and close.
        TGSDK.rewardScenes.add("video_scene");
        game.initYomob("yomob-app");
        game.createYomobVideo("video_scene");
        idle();
        assertTrue(game.isYomobVideoReady());
        game.showYomobVideo();
        idle();
        assertTold("onAdsVideoReady", "onAdsVideoStarted", "onAdsVideoReward", "onAdsVideoClosed");
    }

    @Test
    public void interstitialWithRewardOnCloseAndNoVideoReward() {
        TGSDK.rewardScenes.add("video_scene");
        game.initYomob("yomob-app");
        game.createYomobVideo("video_scene");
        // Passing true with the video scene id gives an interstitial whose expected sequence has
        // onAdsInterstitialReward and no video reward, although the video scene is rewarded too.
        game.createYomobInterstitial("video_inter", "", true);
        idle();
        assertTrue(game.isYomobInterstitialReady());
        game.showYomobInterstitial(true);
        idle();
        assertTold("onAdsVideoReady", "onAdsInterstitialReady", "onAdsInterstitialStarted", "onAdsInterstitialReward", "onAdsInterstitialClosed");
    }

    @Test
    public void staticInterstitialIsTheFallbackAndOutlivesALaterSetup() {
        game.initYomob("yomob-app");
        game.createYomobInterstitial("", "", false);
        idle();
        // With both interstitial ids empty the show reports only onAdsInterstitialFailed.
        game.showYomobInterstitial(false);
        assertTold("onAdsInterstitialFailed");

        // Cleared so the next check sees only callbacks from the second setup.
        ShadowCommonFunction.told.clear();
        game.createYomobInterstitial("", "static_inter", false);
        // This later setup passes an empty static id, yet the log check below expects static_inter
        // to be the one shown.
        game.createYomobInterstitial("", "", false);
        game.showYomobInterstitial(false);
        idle();
        assertTold("onAdsInterstitialStarted", "onAdsInterstitialClosed");
        assertTrue(ShadowLog.getLogsForTag("AdsYomob").stream().anyMatch(l -> l.msg.equals("onShowSuccess static_inter")));
    }

    @Test
    public void nothingBeforeInitAndNoShowWithoutActivity() {
        game.createYomobVideo("video_scene");
        game.createYomobInterstitial("video_inter", "static_inter", false);
        game.showYomobVideo();
        idle();
        assertFalse(game.isYomobVideoReady());
        assertFalse(game.isYomobInterstitialReady());
        // Before initYomob, create and show calls produce no callbacks and neither ad reports
        // ready.
        assertTold();

        game.initYomob("yomob-app");
        game.createYomobVideo("video_scene");
        idle();
        // With no activity set, the show after the video is ready adds nothing beyond
        // onAdsVideoReady.
        SmartApplication.getInstance().setActivity(null);
        game.showYomobVideo();
        idle();
        assertTold("onAdsVideoReady");
    }

    @Test
    public void bannerPlacedFromGameCoordinates() {
        game.initYomob("yomob-app");
        idle();
        game.createYomobBanner(1, "banner_scene", 480, 270, 320, 50, 960, 540, 1920, 1080);
        // A second create and a second show for the same id 1 leave only banner_scene in the view
        // tree, so the first banner for an id stays.
        game.createYomobBanner(1, "banner_other", 100, 100, 320, 50, 960, 540, 1920, 1080);
        game.showYomobBanner(1);
        game.showYomobBanner(1);
        idle();

        View banner = activity.getWindow().getDecorView().findViewWithTag("banner_scene");
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // Left 320 plus half the width 1280 gives 960, and top 440 plus half the height 200 gives
        // 540: the banner is centred on the game point (480, 270) multiplied by 1920/960 = 2.
        assertEquals(Arrays.asList(1280, 200, 320, 440), Arrays.asList(place.width, place.height, place.leftMargin, place.topMargin));
        assertNull(activity.getWindow().getDecorView().findViewWithTag("banner_other"));

        game.hideYomobBanner(1);
        idle();
        assertNull(activity.getWindow().getDecorView().findViewWithTag("banner_scene"));
        // Banner create, show and hide report no callbacks to the game.
        assertEquals(Collections.emptyList(), ShadowCommonFunction.told);
    }
}
