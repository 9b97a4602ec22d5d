/*
 * Gives the app's Robolectric tests a common start: a @Before step that resets static fields on a
 * fixed list of classes, a helper that launches AppActivity, and a helper that runs the main
 * looper's queued work.
 */
package com.dorsatro;

import android.content.Intent;

import com.dorsatro.eatworld.AppActivity;
import com.dorsatro.eatworld.ShareManager;
import com.dorsatro.gameengine.AdManager;
import com.dorsatro.gameengine.CommonFunction;
import com.dorsatro.gameengine.MintegralManager;
import com.dorsatro.gameengine.NotificationScheduler;
import com.dorsatro.gameengine.ShadowCommonFunction;
import com.soulgame.sgsdk.tgsdklib.TGSDK;
import com.tormevex.video.DownloadService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons and the stand-ins'
 * state would outlive a test: they are cleared before each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    @Before
    public void clearStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{CommonFunction.class, AdManager.class, MintegralManager.class,
                NotificationScheduler.class, ShareManager.class, TGSDK.class, Fabric.class,
                android.support.v4.content.FileProvider.class, DownloadService.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()))
                    continue;
                // setAccessible lets private statics be read and written. The value is read first
                // because maps and collections are emptied in place, not replaced.
                f.setAccessible(true);
                Object value = f.get(null);
                // Order matters here. A map or collection is emptied even when its field is final.
                // Any other non-final reference becomes null, and a non-final boolean becomes
                // false. Final references and non-boolean primitives keep their values.
                if (value instanceof Map)
                    ((Map<?, ?>) value).clear();
                else if (value instanceof Collection)
                    ((Collection<?>) value).clear();
                else if (!Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive())
                    f.set(null, null);
                else if (f.getType() == boolean.class && !Modifier.isFinal(f.getModifiers()))
                    f.setBoolean(null, false);
            }
        }
        // told is reset on its own because it belongs to the shadow, which is not in the class
        // list above.
        ShadowCommonFunction.told.clear();
    }

    /** AppActivity launched as Android launches it, taken to resumed. */
    protected static AppActivity startApp(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    protected static void idle() {
        // Runs the tasks already posted to the main looper, so callbacks that a call posted have
        // happened before the test asserts.
        shadowOf(getMainLooper()).idle();
    }
}
