/*
 * Stand-in for the ad plugin's DialogActivityProxy screen (see PluginActivityProxy).
 */
package com.md.videokernal.view.proxy;

import android.app.Activity;

public class DialogActivityProxy extends PluginActivityProxy {
    public DialogActivityProxy(Activity activity) {
        super(activity);
    }
}
