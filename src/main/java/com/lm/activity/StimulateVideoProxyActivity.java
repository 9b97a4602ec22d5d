/*
 * Hosts the rewarded video screen through the proxy class named below and consumes the Back key,
 * so the video cannot be left that way. For onResume, onRestart and onDestroy it runs the
 * superclass method first. It then calls ensureProxy and, when proxy is non-null, invokes the
 * proxy's no-argument method of the same name by reflection with the activity's class loader.
 */
package com.lm.activity;

import android.view.KeyEvent;

import com.lm.loader.LoaderUtils;
import com.lm.reflect.ReflectUtils;

/**
 * 激励视频代理Activity
 */
public class StimulateVideoProxyActivity extends ProxyActivityBase {

    @Override
    protected String getProxyClassName() {
        return "com.md.videokernal.view.proxy.StimulateVideoActivityProxy";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Lifecycle forwarding is skipped entirely when no proxy instance exists.
        ensureProxy();
        if (proxy == null) {
            return;
        }

        // 将生命周期回调转发给代理对象
        Class<?>[] argsClass = new Class[0];
        Object[] argsObj = new Object[0];
        ReflectUtils.invokeMethod(LoaderUtils.getClassLoader(this), getProxyClassName(), "onDestroy", proxy, argsClass, argsObj);

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // 屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        ensureProxy();
        if (proxy == null) {
            return;
        }

        Class<?>[] argsClass = new Class[0];
        Object[] argsObj = new Object[0];
        // Empty arrays match the proxy's parameterless onRestart.
        ReflectUtils.invokeMethod(LoaderUtils.getClassLoader(this), getProxyClassName(), "onRestart", proxy, argsClass, argsObj);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ensureProxy();
        if (proxy == null) {
            return;
        }

        Class<?>[] argsClass = new Class[0];
        Object[] argsObj = new Object[0];
        ReflectUtils.invokeMethod(LoaderUtils.getClassLoader(this), getProxyClassName(), "onResume", proxy, argsClass, argsObj);
    }

}
