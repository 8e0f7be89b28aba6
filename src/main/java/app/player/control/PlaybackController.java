package app.player.control;

import render.RenderSurface;

import events.PlaybackListener;

public interface PlaybackController {

    /**
     * Start video playback.
     */
    void start();

    /**
     * Stop video playback.
     */
    void stop();

    /**
     * Pause video playback.
     */
    void pause();

    /**
     * Resume video playback.
     */
    void resume();

    /**
     * Release all resources in controller.
     */
    void release();

    /**
     * Reset state of controller.
     */
    void reset();

    /**
     * Toggle video playback mute on/off.
     *
     * @param muted Mute state - true for mute.
     */
    void setMuted(boolean muted);

    /**
     * Set audio playback volume.
     *
     * @param volume Target volume.
     */
    void setVolume(float volume);

    /**
     * Set playback speed.
     *
     * @param speed Target speed.
     */
    void setSpeed(int speed);

    /**
     * Attach surface to control playback on the provided surface.
     *
     * @param surface Surface for drawing playback.
     */
    void setSurface(RenderSurface surface);

    /**
     * Set the scale to resize playback screen
     *
     * @param scaleX Horizontal scale.
     * @param scaleY Vertical scale.
     */
    void setScale(float scaleX, float scaleY);

    void setListener(PlaybackListener listener);

    /**
     * The return type is a boxed Integer, so the result may be null. Assigning it to an int
     * without a null check throws NullPointerException.
     */
    Integer getDuration();

    /**
     * This is boxed like getDuration, so check it for null before doing arithmetic or comparing it
     * with the duration.
     */
    Integer getPosition();

    boolean isPlaying();

    boolean isReady();
}
