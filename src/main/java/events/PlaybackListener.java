/*
 * Callbacks by which a playback controller reports readiness, completion and errors, each without
 * arguments.
 */
package events;

public interface PlaybackListener {

    /**
     * Called when the media is open and its duration is known.
     */
    void onReady();

    /**
     * Called when the media has played to its end.
     */
    void onCompletion();

    /**
     * Called when the media could not be opened or played.
     */
    void onError();
}
