/*
 * Host activity for the image-showing proxy class; it adds nothing beyond that class name.
 */
package com.lm.activity;

public class ShowImgActivityProxy extends ProxyActivityBase {

    @Override
    protected String getProxyClassName() {
        return "com.md.videokernal.view.proxy.ShowImgActivityProxy";
    }

}
