/*
 * Application subclass that holds the process-wide singleton and weak references to the registered
 * game activity and its overlay layout. instance is set in onCreate, which Android runs before any
 * activity is created, so getInstance is non-null for activities and managers from then on. The
 * weak references let a destroyed activity or layout be collected, and both getters return null
 * when nothing was set or the object is gone. It also registers itself for activity lifecycle
 * callbacks, each of which only logs the activity's class name and event.
 */
package com.dorsatro.eatworld;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class SmartApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Set by AppActivity on root creation and cleared with null on its teardown.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<FrameLayout> layoutRef;

    private static SmartApplication instance;

    public static SmartApplication getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        // Passing null creates a reference that yields null, which is how AppActivity clears the
        // registration.
        activityRef = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        // Returns null both when nothing was ever set and when the activity has been collected.
        return null != activityRef ? activityRef.get() : null;
    }

    public void setLayout(FrameLayout layout) {
        layoutRef = new WeakReference<>(layout);
    }

    public FrameLayout getLayout() {
        return null != layoutRef ? layoutRef.get() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before callbacks are registered, so getInstance works in every callback.
        instance = this;
        registerActivityLifecycleCallbacks(this);

    }

    @Override
    public void onTerminate() {
        // All references are cleared so getInstance and both getters return null afterwards.
        instance = null;
        activityRef = null;
        layoutRef = null;

        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Like the other lifecycle callbacks, this only logs; it changes no state.
        Log.i("SmartApplication", activity.getClass().getSimpleName() + " onCreate(Bundle)");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i("SmartApplication", activity.getClass().getSimpleName() + " onStart()");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("SmartApplication", activity.getClass().getSimpleName() + " onResume()");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i("SmartApplication", activity.getClass().getSimpleName() + " onPause()");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.i("SmartApplication", activity.getClass().getSimpleName() + " onSaveInstanceState(Bundle)");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i("SmartApplication", activity.getClass().getSimpleName() + " onStop()");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i("SmartApplication", activity.getClass().getSimpleName() + " onDestroy()");
    }
}
