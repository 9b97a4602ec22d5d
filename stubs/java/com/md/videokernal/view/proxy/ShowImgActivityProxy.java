/*
 * Stand-in for the ad plugin's ShowImgActivityProxy screen (see PluginActivityProxy).
 */
package com.md.videokernal.view.proxy;

import android.app.Activity;

public class ShowImgActivityProxy extends PluginActivityProxy {
    public ShowImgActivityProxy(Activity activity) {
        super(activity);
    }
}
