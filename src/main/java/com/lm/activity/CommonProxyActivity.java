/*
 * Generic host activity that hands its work, through ProxyActivityBase, to the common proxy class
 * named below and consumes the Back key.
 */
package com.lm.activity;

import android.view.KeyEvent;

/**
 * 普通代理Activity
 */
public class CommonProxyActivity extends ProxyActivityBase {

    @Override
    protected String getProxyClassName() {
        return "com.md.videokernal.view.proxy.CommonActivityProxy";
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // 屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            // Home is reported as unhandled without reaching the superclass.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
