/*
 * Hosts the interstitial video screen through the proxy class named below and consumes the Back
 * key. For each of onResume, onRestart and onDestroy, it runs its own super call and then forwards
 * the same no-argument callback to the proxy by reflection. Each forward first calls ensureProxy
 * and is skipped when proxy stays null. The proxy class is loaded through the loader that
 * LoaderUtils returns for this activity.
 */
package com.lm.activity;

import android.view.KeyEvent;

import com.lm.loader.LoaderUtils;
import com.lm.reflect.ReflectUtils;

/**
 * 格式/贴片视频代理Activity
 */
public class InterstitialVideoProxyActivity extends ProxyActivityBase {

    @Override
    protected String getProxyClassName() {
        return "com.md.videokernal.view.proxy.InterstitialVideoActivityProxy";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ensureProxy();
        if (proxy == null) {
            return;
        }

        // 将生命周期回调转发给代理对象
        Class<?>[] argsClass = new Class[0];
        Object[] argsObj = new Object[0];
        // Empty type and value arrays select the no-argument onDestroy of the class named by
        // getProxyClassName, invoked on proxy.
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

        // Same guard as in onDestroy: with no proxy there is nothing to forward.
        ensureProxy();
        if (proxy == null) {
            return;
        }

        Class<?>[] argsClass = new Class[0];
        Object[] argsObj = new Object[0];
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
