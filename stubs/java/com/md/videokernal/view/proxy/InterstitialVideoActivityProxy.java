/*
 * Stand-in for the ad plugin's InterstitialVideoActivityProxy screen (see PluginActivityProxy).
 */
package com.md.videokernal.view.proxy;

import android.app.Activity;

public class InterstitialVideoActivityProxy extends PluginActivityProxy {
    public InterstitialVideoActivityProxy(Activity activity) {
        super(activity);
    }
}
