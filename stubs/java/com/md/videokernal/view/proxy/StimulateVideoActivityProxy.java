/*
 * Stand-in for the ad plugin's StimulateVideoActivityProxy screen (see PluginActivityProxy).
 */
package com.md.videokernal.view.proxy;

import android.app.Activity;

public class StimulateVideoActivityProxy extends PluginActivityProxy {
    public StimulateVideoActivityProxy(Activity activity) {
        super(activity);
    }
}
