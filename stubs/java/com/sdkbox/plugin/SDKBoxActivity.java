/*
 * Stand-in for SDKBox's SDKBoxActivity: no SDKBox plugin is bundled, so it is the engine's activity
 * as it is.
 */
package com.sdkbox.plugin;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SDKBoxActivity extends Cocos2dxActivity {
}
