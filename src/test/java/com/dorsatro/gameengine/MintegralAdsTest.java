/*
 * Checks CommonFunction's Mintegral calls against the callback names recorded in
 * ShadowCommonFunction.told. It covers the reward video and interstitial flows, that nothing
 * happens before init, and that nothing is shown without an activity. It also checks banner layout
 * placement. Each test launches the app first, and idle runs posted callbacks before the record is
 * compared.
 */
package com.dorsatro.gameengine;

import android.view.View;
import android.widget.FrameLayout;

import com.dorsatro.GameTestBase;
import com.dorsatro.eatworld.SmartApplication;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class MintegralAdsTest extends GameTestBase {
    private final CommonFunction game = CommonFunction.getInstance();

    @Before
    public void setUp() {
        startApp(null);
    }

    private static void assertTold(String... calls) {
        assertEquals(Arrays.asList(calls), ShadowCommonFunction.told);
    }

    @Test
    public void rewardVideo() {
        game.initMintegral("mtg-app", "mtg-key");
        game.createMintegralVideo("video_unit");
        idle();
        assertTrue(game.isMintegralVideoReady());
        game.showMintegralVideo();
        idle();
        // After closing, the video is expected to load again, hence the second onAdsVideoReady.
        assertTold("onAdsVideoReady", "onAdsVideoStarted", "onAdsVideoReward", "onAdsVideoClosed", "onAdsVideoReady");
    }

    @Test
    public void interstitialRewardFollowsTheShowFlag() {
        game.initMintegral("mtg-app", "mtg-key");
        game.createMintegralInterstitial("placement", "inter_unit", false);
        game.showMintegralInterstitial(true);
        idle();
        // Showing before anything has loaded reports a failure followed by readiness. The full
        // started, reward and closed sequence comes only on the second show.
        assertTold("onAdsInterstitialFailed", "onAdsInterstitialReady");

        ShadowCommonFunction.told.clear();
        assertTrue(game.isMintegralInterstitialReady());
        game.showMintegralInterstitial(true);
        idle();
        assertTold("onAdsInterstitialStarted", "onAdsInterstitialReward", "onAdsInterstitialClosed", "onAdsInterstitialReady");
    }

    @Test
    public void nothingBeforeInitAndNoShowWithoutActivity() {
        game.createMintegralVideo("video_unit");
        game.createMintegralInterstitial("placement", "inter_unit", false);
        game.showMintegralVideo();
        idle();
        assertFalse(game.isMintegralVideoReady());
        assertFalse(game.isMintegralInterstitialReady());
        assertTold();

        game.initMintegral("mtg-app", "mtg-key");
        game.createMintegralVideo("video_unit");
        idle();
        // Clearing the current activity makes show do nothing, so only the load's ready callback
        // is recorded.
        SmartApplication.getInstance().setActivity(null);
        game.showMintegralVideo();
        idle();
        assertTold("onAdsVideoReady");
    }

    @Test
    public void bannerPlacedFromGameCoordinates() {
        game.initMintegral("mtg-app", "mtg-key");
        game.createMintegralBanner(1, "banner_unit", 480, 270, 320, 50, 960, 540, 1920, 1080);
        // Two units share slot 1, and showing slot 1 is expected to make banner_unit visible while
        // banner_other stays hidden.
        game.createMintegralBanner(1, "banner_other", 100, 100, 320, 50, 960, 540, 1920, 1080);
        game.showMintegralBanner(1);
        idle();

        FrameLayout layout = SmartApplication.getInstance().getLayout();
        View banner = layout.findViewWithTag("banner_unit");
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Arrays.asList(1280, 200, 320, 440), Arrays.asList(place.width, place.height, place.leftMargin, place.topMargin));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, layout.findViewWithTag("banner_other").getVisibility());

        game.hideMintegralBanner(1);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
