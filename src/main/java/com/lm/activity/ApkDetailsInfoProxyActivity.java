/*
 * Hosts the APK details screen, whose behavior comes from the proxy class named in
 * getProxyClassName and is driven through ProxyActivityBase; this subclass also keeps the Back key
 * from closing the screen.
 */
package com.lm.activity;

import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * apk详情页
 */
public class ApkDetailsInfoProxyActivity extends ProxyActivityBase {
    @Override
    protected String getProxyClassName() {
        return "com.md.videokernal.view.proxy.ApkDetailsInfoActivityProxy";
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // 屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming Back keeps the activity open instead of finishing it.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
