/*
 * Stand-in for a Mintegral banner: a plain placeholder view for one unit, whose load always
 * succeeds on the main thread.
 */
package com.mintegral.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class MTGBannerView extends TextView {
    public interface BannerAdListener {
        void onLoadSuccessed();

        void onLoadFailed(String msg);
    }

    private BannerAdListener listener;

    public MTGBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
    }

    public void init(String unitId) {
        setTag(unitId);
        setText("Ad " + unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        MIntegralSDK.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onLoadSuccessed();
            }
        });
    }
}
