/*
 * Feeds AdParser two ad server answers as JSON strings and checks the AdInfo fields it fills,
 * first with an "adext" object carrying package, app name and download-success URLs, then without
 * one.
 */
package com.tormevex.video;

import com.dorsatro.GameTestBase;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class AdParserTest extends GameTestBase {
    @Test
    public void parsesTheAdServersAnswerWithOrWithoutExt() {
        AdInfo ad = (AdInfo) new AdParser().parse("{\"code\":0,\"msg\":\"ok\","
                + "\"ad\":{\"lpg\":\"http://localhost/game.apk\",\"imp\":[\"http://localhost/imp\"],\"click\":[\"http://localhost/click\"]},"
                + "\"video\":{\"video_url\":\"http://localhost/ad.mp4\",\"video_start\":[\"http://localhost/start\"]},"
                + "\"adext\":{\"package\":\"com.example.adgame\",\"app_name\":\"Ad Game\",\"down_succ\":[\"http://localhost/down_succ\"]}}");
        // Scalar fields are compared in one list so a failure shows all values: code and msg from
        // the top level, lpg from "ad", videoUrl from video_url, and pkg and appName from adext's
        // package and app_name.
        assertEquals(Arrays.asList(0, "ok", "http://localhost/game.apk", "http://localhost/ad.mp4", "com.example.adgame", "Ad Game"),
                Arrays.asList(ad.code, ad.msg, ad.lpg, ad.videoUrl, ad.pkg, ad.appName));
        assertEquals(Arrays.asList("http://localhost/imp"), ad.imp);
        assertEquals(Arrays.asList("http://localhost/click"), ad.click);
        assertEquals(Arrays.asList("http://localhost/start"), ad.videoStart);
        assertEquals(Arrays.asList("http://localhost/down_succ"), ad.downSuccUrls);

        ad = (AdInfo) new AdParser().parse("{\"code\":0,\"msg\":\"ok\",\"ad\":{\"lpg\":\"http://localhost/page\"},"
                + "\"video\":{\"video_url\":\"http://localhost/ad.mp4\"}}");
        // Without adext, pkg comes back as the empty string rather than null.
        assertEquals(Arrays.asList(0, "ok", "http://localhost/page", "http://localhost/ad.mp4", ""),
                Arrays.asList(ad.code, ad.msg, ad.lpg, ad.videoUrl, ad.pkg));
    }
}
