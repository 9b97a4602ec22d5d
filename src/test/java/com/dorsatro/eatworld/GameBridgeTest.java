/*
 * Checks how AppActivity and CommonFunction answer the platform and the game on Robolectric. It
 * covers an openurl extra opening a browser, both at launch and on a new intent, and the two-step
 * back key. It also covers device and package facts, and the session flag that stop clears unless
 * it is locked.
 */
package com.dorsatro.eatworld;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;

import com.dorsatro.GameTestBase;
import com.dorsatro.gameengine.CommonFunction;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GameBridgeTest extends GameTestBase {

    @Test
    public void openurlExtraOpensTheBrowser() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("openurl", "http://localhost/x");
        // setup runs the whole launch sequence, so the activity started for openurl is already
        // queued when the test reads it.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();

        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost/x"), browser.getData());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // An intent delivered to the running activity is handled like the launch one. An intent
        // without openurl starts nothing, so the queue stays empty.
        controller.newIntent(new Intent().putExtra("openurl", "http://localhost/push"));
        assertEquals(Uri.parse("http://localhost/push"), shadowOf(controller.get()).getNextStartedActivity().getData());
        controller.newIntent(new Intent().putExtra("level", 3));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void launchWithoutOpenurlStartsNothing() {
        AppActivity activity = startApp(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backFocusesTheGameViewFirst() {
        AppActivity activity = startApp(null);
        EditText box = new EditText(activity);
        SmartApplication.getInstance().getLayout().addView(box);
        box.requestFocus();
        // Focus is moved off the game view first. The first back is expected to give the focus
        // back and keep the activity open, and only the second back finishes it.
        assertFalse(Cocos2dxGLSurfaceView.getInstance().hasFocus());

        activity.onBackPressed();
        assertTrue(Cocos2dxGLSurfaceView.getInstance().hasFocus());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceAndAppFacts() {
        startApp(null);
        CommonFunction game = CommonFunction.getInstance();
        assertEquals("com.dorsatro.eatworld", game.getPackageName());
        assertEquals("1.0", game.getPackageVersion());
        assertEquals(Build.VERSION.RELEASE, game.getOSVersion());
        long now = game.getCurrentTime();
        // getCurrentTime counts seconds: five seconds of shadow clock time raise it by exactly 5.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(now + 5, game.getCurrentTime());
        assertFalse(game.isChinaRelease());
        assertFalse(game.isGoogleApiAvailable());

        // A 30-character model name is expected back cut to its first 25 characters.
        ShadowBuild.setModel("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123");
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXY", game.getModelName());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cookbook.free";
        // Only com.example.cookbook.free is installed, yet isAppInstalled("cookbook") is expected
        // true. A part of a package name is therefore enough, and a name that is not installed
        // gives false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        assertTrue(game.isAppInstalled("cookbook"));
        assertFalse(game.isAppInstalled("com.example.racing"));

        assertFalse(game.isTablet());
        // The large screen qualifier turns isTablet from false to true, so the answer follows the
        // current configuration.
        RuntimeEnvironment.setQualifiers("large");
        assertTrue(game.isTablet());
    }

    @Test
    public void sessionFlagClearsOnStopUnlessLocked() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        CommonFunction game = CommonFunction.getInstance();

        // With the lock set, stopping leaves the session flag true. Once the lock is off, another
        // restart-to-stop pass clears the flag.
        game.setAppSessionLock(true);
        controller.pause().stop();
        assertTrue(game.getAppSession());

        game.setAppSessionLock(false);
        controller.restart().resume().pause().stop();
        assertFalse(game.getAppSession());
    }
}
