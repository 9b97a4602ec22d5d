/*
 * One listener can serve many players, since every callback names the PlayerBase it came from.
 */
package com.tormevex.video.player;

public interface PlayerListener {
    void onPlayerPrepared(PlayerBase player);

    void onPlayerProgress(PlayerBase player, int progress, int duration);

    void onPlayerPaused(PlayerBase player);

    void onPlayerResumed(PlayerBase player);

    void onPlayerCompleted(PlayerBase player);

    void onPlayerError(PlayerBase player);
}
