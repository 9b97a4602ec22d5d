/*
 * Stand-in for the Yomob TGSDK's init callback.
 */
package com.soulgame.sgsdk.tgsdklib;

import java.util.Map;

public interface TGSDKServiceResultCallBack {
    void onSuccess(Object o, Map<String, String> map);

    void onFailure(Object o, String s);
}
