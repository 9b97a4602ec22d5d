/*
 * Runs each proxy screen through the same lifecycle pass and back press, then checks which
 * callbacks its plugin proxy recorded and whether the screen ended up finishing. runThrough builds
 * the activity, checks the plugin's view against the proxy class, pauses and restarts it, sends
 * back down and up, and destroys it. Because every screen gets the identical sequence, the
 * differences between the expected lists show which callbacks each screen forwards and which
 * screens close on back. MissingPluginActivity names a proxy class for which the screen must come
 * up with a null proxy and stay open.
 */
package com.lm.activity;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsatro.GameTestBase;
import com.md.videokernal.view.proxy.PluginActivityProxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class ProxyScreensTest extends GameTestBase {

    public static class MissingPluginActivity extends StimulateVideoProxyActivity {
        @Override
        protected String getProxyClassName() {
            // This name leaves the screen without a proxy, which missingPluginOpensWithoutProxy
            // requires.
            return "com.md.videokernal.view.proxy.NotDownloaded";
        }
    }

    /** Opens the screen (showing its plugin's view), leaves it, comes back, presses back and closes it. */
    private static <T extends ProxyActivityBase> T runThrough(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        T activity = controller.get();
        // View checks are skipped when no proxy was made, which is the missing-plugin case.
        if (activity.proxy != null) {
            // The plugin's view is the first child of the content frame and must be a TextView
            // showing the proxy class's simple name.
            TextView view = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(activity.proxy.getClass().getName(), activity.getProxyClassName());
            assertEquals(activity.proxy.getClass().getSimpleName(), view.getText().toString());
        }
        // This pass is why video screens record onRestart and a second onResume; onPause and
        // onStop appear in no expected list.
        controller.pause().stop().restart().resume();
        // A full key press, down then up, is sent so the screen sees the same back press a device
        // would deliver.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        return activity;
    }

    private static List<String> handedOn(ProxyActivityBase activity) {
        // The cast holds only for screens that have a proxy; the missing-plugin test never calls
        // this.
        return ((PluginActivityProxy) activity.proxy).lifecycle;
    }

    @Test
    public void videoScreensHandOnTheirLifecycleAndKeepBack() {
        for (Class<? extends ProxyActivityBase> screen : Arrays.asList(InterstitialVideoProxyActivity.class, StimulateVideoProxyActivity.class)) {
            ProxyActivityBase activity = runThrough(screen);
            assertEquals(Arrays.asList("onCreate", "onResume", "onRestart", "onResume", "onDestroy"), handedOn(activity));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void pageScreensShowTheirPluginAndKeepBack() {
        for (Class<? extends ProxyActivityBase> screen : Arrays.asList(ApkDetailsInfoProxyActivity.class, CommonProxyActivity.class)) {
            ProxyActivityBase activity = runThrough(screen);
            assertEquals(Arrays.asList("onCreate"), handedOn(activity));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void otherScreensCloseOnBack() {
        ProxyActivityBase questionnaire = runThrough(QuestionnaireProxyActivity.class);
        // The questionnaire forwards onDestroy but not onResume or onRestart, unlike the video
        // screens.
        assertEquals(Arrays.asList("onCreate", "onDestroy"), handedOn(questionnaire));
        assertTrue(questionnaire.isFinishing());
        for (Class<? extends ProxyActivityBase> screen : Arrays.asList(DialogProxyActivity.class, ShowImgActivityProxy.class)) {
            ProxyActivityBase activity = runThrough(screen);
            assertEquals(Arrays.asList("onCreate"), handedOn(activity));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void missingPluginOpensWithoutProxy() {
        ProxyActivityBase activity = runThrough(MissingPluginActivity.class);
        assertNull(activity.proxy);
        assertFalse(activity.isFinishing());
    }
}
