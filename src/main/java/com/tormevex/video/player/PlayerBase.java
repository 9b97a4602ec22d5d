package com.tormevex.video.player;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view that plays media and tells its listener how playback goes.
 */
public abstract class PlayerBase extends FrameLayout {
    protected PlayerListener listener;

    public PlayerBase(Context context) {
        super(context);
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }
}
