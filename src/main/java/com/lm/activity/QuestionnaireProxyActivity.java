/*
 * Hosts the questionnaire screen through the proxy class named below. On destroy, after the
 * activity's own teardown, it forwards a no-argument onDestroy to that proxy by reflection, unless
 * proxy is still null after ensureProxy.
 */
package com.lm.activity;

import com.lm.loader.LoaderUtils;
import com.lm.reflect.ReflectUtils;

public class QuestionnaireProxyActivity extends ProxyActivityBase {

    @Override
    protected String getProxyClassName() {
        return "com.md.videokernal.view.proxy.QuestionnaireActivity";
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
        ReflectUtils.invokeMethod(LoaderUtils.getClassLoader(this), getProxyClassName(), "onDestroy", proxy, argsClass, argsObj);
    }

}
