package com.lm.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lm.loader.LoaderUtils;
import com.lm.reflect.ReflectUtils;

/**
 * Hosts a plugin screen: the plugin object named by getProxyClassName is made for this activity,
 * and the lifecycle calls that a subclass overrides are handed on to it by reflection.
 */
public abstract class ProxyActivityBase extends Activity {
    protected Object proxy;

    protected abstract String getProxyClassName();

    /**
     * Creates the plugin object once, through the plugin's class loader, with this activity as its
     * only argument. proxy stays null when the class can't be had.
     */
    protected void ensureProxy() {
        if (proxy != null) {
            return;
        }
        try {
            Class<?> proxyClass = LoaderUtils.getClassLoader(this).loadClass(getProxyClassName());
            proxy = proxyClass.getConstructor(Activity.class).newInstance(this);
        } catch (Exception e) {
            Log.e("ProxyActivityBase", "plugin not available: " + getProxyClassName(), e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ensureProxy();
        if (proxy == null) {
            return;
        }

        Class<?>[] argsClass = new Class[]{Bundle.class};
        Object[] argsObj = new Object[]{savedInstanceState};
        ReflectUtils.invokeMethod(LoaderUtils.getClassLoader(this), getProxyClassName(), "onCreate", proxy, argsClass, argsObj);
    }
}
