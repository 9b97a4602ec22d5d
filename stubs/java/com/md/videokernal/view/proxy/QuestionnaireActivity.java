/*
 * Stand-in for the ad plugin's QuestionnaireActivity screen (see PluginActivityProxy).
 */
package com.md.videokernal.view.proxy;

import android.app.Activity;

public class QuestionnaireActivity extends PluginActivityProxy {
    public QuestionnaireActivity(Activity activity) {
        super(activity);
    }
}
