/*
 * Stand-in for the ad plugin's CommonActivityProxy screen (see PluginActivityProxy).
 */
package com.md.videokernal.view.proxy;

import android.app.Activity;

public class CommonActivityProxy extends PluginActivityProxy {
    public CommonActivityProxy(Activity activity) {
        super(activity);
    }
}
