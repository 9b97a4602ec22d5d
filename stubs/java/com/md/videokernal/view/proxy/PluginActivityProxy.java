/*
 * Stand-in for the ad plugin's screens (com.md.videokernal, a kernel that the real SDK downloads at
 * run time; not to be had here). Each screen takes its host activity, shows a view saying which
 * screen it is, and keeps the lifecycle calls that the host hands on, in order.
 */
package com.md.videokernal.view.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PluginActivityProxy {
    protected final Activity activity;
    public final List<String> lifecycle = new ArrayList<>();

    public PluginActivityProxy(Activity activity) {
        this.activity = activity;
    }

    private void handed(String call) {
        lifecycle.add(call);
        Log.i(getClass().getSimpleName(), call);
    }

    public void onCreate(Bundle savedInstanceState) {
        handed("onCreate");
        TextView view = new TextView(activity);
        view.setText(getClass().getSimpleName());
        activity.setContentView(view);
    }

    public void onResume() {
        handed("onResume");
    }

    public void onRestart() {
        handed("onRestart");
    }

    public void onDestroy() {
        handed("onDestroy");
    }
}
