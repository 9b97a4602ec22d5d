/*
 * Stand-in for the Yomob TGSDK's ad listener.
 */
package com.soulgame.sgsdk.tgsdklib.ad;

public interface ITGADListener {
    void onShowSuccess(String scene);

    void onShowFailed(String scene, String error);

    void onADComplete(String scene);

    void onADClick(String scene);

    void onADClose(String scene);
}
