/*
 * Stand-in for the Yomob TGSDK's banner listener.
 */
package com.soulgame.sgsdk.tgsdklib.ad;

public interface ITGBannerADListener {
    void onBannerLoaded(String scene, String result);

    void onBannerFailed(String scene, String result, String error);

    void onBannerClick(String scene, String result);

    void onBannerClose(String scene, String result);
}
