/*
 * Stand-in for the Mintegral ad network's SDK entry (an ad service, not served): init succeeds,
 * answered on the main thread as the network answers.
 */
package com.mintegral.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MIntegralSDK {
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(String error);
    }

    static final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(Context context, String appId, String appKey, final InitListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitSuccess();
            }
        });
    }
}
