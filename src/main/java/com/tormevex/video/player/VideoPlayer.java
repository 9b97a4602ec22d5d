/*
 * The surface and the MediaPlayer can appear in either order. setVideoSource attaches a surface
 * that already exists, and surfaceCreated attaches one to a player that already exists. The paused
 * flag outlives preparation, so a pause asked for before the video is ready keeps it from starting
 * until resumePlayback. progressTask reposts itself each second while the player plays and stops
 * on its own otherwise, and every stop path also removes it.
 */
package com.tormevex.video.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a video file or URL with MediaPlayer on a surface, starting once prepared. The listener
 * hears prepared, progress every second while playing, pause, resume, completion and errors, on
 * the main thread.
 */
public class VideoPlayer extends PlayerBase implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private boolean prepared = false;
    private boolean paused = false;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (listener != null)
                    listener.onPlayerProgress(VideoPlayer.this, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public VideoPlayer(Context context) {
        super(context);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts preparing the source. A source that can't be opened is reported as an error.
     */
    public void setVideoSource(String source) {
        // Releases any earlier player and clears prepared first, so a new source replaces the old
        // one.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        if (surfaceHolder != null)
            mediaPlayer.setDisplay(surfaceHolder);
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Posted rather than called, so the listener hears the error after setVideoSource
            // returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onPlayerError(VideoPlayer.this);
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (listener != null)
            listener.onPlayerPrepared(this);
        if (!paused) {
            mp.start();
            handler.post(progressTask);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        if (listener != null)
            listener.onPlayerCompleted(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressTask);
        if (listener != null)
            listener.onPlayerError(this);
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
        return true;
    }

    public void pausePlayback() {
        paused = true;
        // prepared is true only while mediaPlayer is set, since releasePlayer clears both, so this
        // never touches a null player.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTask);
        }
        // The listener hears the pause even when nothing was playing.
        if (listener != null)
            listener.onPlayerPaused(this);
    }

    public void resumePlayback() {
        paused = false;
        // This also restarts a player that has finished, and MediaPlayer then plays from the
        // beginning.
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            handler.post(progressTask);
        }
        if (listener != null)
            listener.onPlayerResumed(this);
    }

    public void releasePlayer() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // paused is left as it was, so it carries over to the next source.
        prepared = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null)
            mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a player made later is not handed a destroyed surface.
        surfaceHolder = null;
        if (mediaPlayer != null)
            mediaPlayer.setDisplay(null);
    }
}
