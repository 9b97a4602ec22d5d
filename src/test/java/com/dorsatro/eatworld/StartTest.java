/*
 * Checks what AppActivity's start-up sets up and when it holds back. As task root it registers
 * itself with SmartApplication, places the game view, enables multi-touch, prepares the
 * notification list and channel, and starts Fabric. As a non-root activity it does none of these.
 * Further checks cover a duplicate's destroy, the debug_build metadata and the clearing of shown
 * notifications.
 */
package com.dorsatro.eatworld;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorsatro.GameTestBase;
import com.dorsatro.gameengine.CommonFunction;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends GameTestBase {

    @Test
    public void rootActivitySetsUpTheGame() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SmartApplication);

        AppActivity activity = startApp(null);

        SmartApplication smart = SmartApplication.getInstance();
        assertSame(activity, smart.getCurrentActivity());
        // The GL view and the SmartApplication layout are expected to share one parent.
        assertSame(activity.getGLSurfaceView().getParent(), smart.getLayout().getParent());
        assertTrue(Cocos2dxGLSurfaceView.getInstance().isMultipleTouchEnabled());
        assertNotNull(CommonFunction.getInstance().getNotificationList());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        assertTrue(Fabric.isInitialized());
    }

    @Test
    public void activityThatIsNotTaskRootSetsUpNothing() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        // The flag is set before setup, so the lifecycle calls that setup makes already see a
        // non-root activity.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();

        assertNull(SmartApplication.getInstance().getCurrentActivity());
        assertNull(SmartApplication.getInstance().getLayout());
        assertNull(CommonFunction.getInstance().getNotificationList());
        assertFalse(Fabric.isInitialized());
    }

    @Test
    public void destroyingADuplicateLeavesTheRunningGame() {
        AppActivity root = startApp(null);
        ActivityController<AppActivity> duplicate = Robolectric.buildActivity(AppActivity.class);
        shadowOf(duplicate.get()).setIsTaskRoot(false);
        // Destroying a second, non-root instance must leave the root activity registered as
        // current.
        duplicate.setup().destroy();

        assertSame(root, SmartApplication.getInstance().getCurrentActivity());
    }

    @Test
    public void debugBuildStartsWithoutFabric() {
        Application app = RuntimeEnvironment.getApplication();
        // Turning debug_build on in the app's manifest metadata before launch is expected to keep
        // Fabric from starting.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("debug_build", true);
        startApp(null);
        assertFalse(Fabric.isInitialized());
    }

    @Test
    public void startClearsShownNotifications() {
        // Only create runs here, so a notification can be shown before start, which is then
        // expected to cancel every shown notification.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(7, new Notification());
        controller.start();
        assertEquals(0, shadowOf(nm).size());
    }
}
