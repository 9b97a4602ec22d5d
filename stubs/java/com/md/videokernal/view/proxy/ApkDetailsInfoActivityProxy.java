/*
 * Stand-in for the ad plugin's ApkDetailsInfoActivityProxy screen (see PluginActivityProxy).
 */
package com.md.videokernal.view.proxy;

import android.app.Activity;

public class ApkDetailsInfoActivityProxy extends PluginActivityProxy {
    public ApkDetailsInfoActivityProxy(Activity activity) {
        super(activity);
    }
}
