/*
 * Stand-in for the Yomob TGSDK's reward listener.
 */
package com.soulgame.sgsdk.tgsdklib.ad;

public interface ITGRewardVideoADListener {
    void onADAwardSuccess(String scene);

    void onADAwardFailed(String scene, String error);
}
