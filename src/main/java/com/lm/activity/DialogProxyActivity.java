/*
 * Dialog-styled host activity that only names the proxy class that ProxyActivityBase drives.
 */
package com.lm.activity;

/**
 * 窗体样式代理Activity
 */
public class DialogProxyActivity extends ProxyActivityBase {

    @Override
    protected String getProxyClassName() {
        return "com.md.videokernal.view.proxy.DialogActivityProxy";
    }

}
