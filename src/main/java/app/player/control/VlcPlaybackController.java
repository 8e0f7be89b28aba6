/*
 * Plays one media item through vlcj's embedded player, drawing each decoded frame on a
 * RenderSurface and reporting readiness, completion and errors to a PlaybackListener. The
 * constructor wires the frame callbacks and the media and player event listeners before preparing
 * and parsing, so readiness arrives later, once libVLC reports a positive duration. Volume, mute
 * and scale live in fields and are applied later: audio each time the player becomes ready, scale
 * on every frame. The first open outcome is remembered so a listener set afterwards still hears
 * it.
 */
package app.player.control;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import events.PlaybackListener;
import render.RenderSurface;
import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.media.Media;
import uk.co.caprica.vlcj.media.MediaEventAdapter;
import uk.co.caprica.vlcj.media.MediaParsedStatus;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter;
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat;

/**
 * Plays one video through libVLC, by way of vlcj.
 */
public class VlcPlaybackController implements PlaybackController {

    private final MediaPlayerFactory factory = new MediaPlayerFactory();

    /**
     * Package-private; the test in this package reads libVLC's volume, mute and rate through it.
     */
    final EmbeddedMediaPlayer mediaPlayer = factory.mediaPlayers().newEmbeddedMediaPlayer();

    /**
     * Read once per frame on libVLC's rendering thread; while null, frames are dropped.
     */
    private volatile RenderSurface surface;

    private volatile PlaybackListener listener;

    /**
     * What the listener was told once the media was opened, told again to a listener set later.
     */
    private Consumer<PlaybackListener> opened;

    /**
     * Milliseconds from the first positive duration libVLC reports; null before that and after
     * release, and isReady and getPosition key off it.
     */
    private volatile Integer duration;

    private volatile boolean released;

    private volatile float volume = 1f;

    private volatile boolean muted;

    private volatile float scaleX = 1f;

    private volatile float scaleY = 1f;

    /**
     * Open and parse the media, without playing it.
     *
     * @param media File path or MRL of the video.
     */
    public VlcPlaybackController(String media) {
        // The buffer-format callback fixes the frame size, and display is called with every
        // decoded frame in that format.
        mediaPlayer.videoSurface().set(factory.videoSurfaces().newVideoSurface(new BufferFormatCallbackAdapter() {
            @Override
            public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
                // libVLC hands in its decoder's aligned size (160x128 for a 160x120 video), so ask
                // for the picture's own size instead.
                Dimension visible = mediaPlayer.video().videoDimension();
                return new RV32BufferFormat(visible.width, visible.height);
            }
        }, this::display, true));
        mediaPlayer.events().addMediaEventListener(new MediaEventAdapter() {
            @Override
            public void mediaDurationChanged(Media media, long newDuration) {
                // Only the first positive duration counts, so later updates neither change the
                // value nor repeat onReady; the cast keeps milliseconds as an int.
                if (newDuration > 0 && duration == null) {
                    duration = (int) newDuration;
                    // Through open rather than tell, so a listener set later is told too.
                    open(PlaybackListener::onReady);
                }
            }

            @Override
            public void mediaParsedChanged(Media media, MediaParsedStatus newStatus) {
                if (newStatus == MediaParsedStatus.FAILED) {
                    // A failed parse is recorded like readiness, so a listener set after it still
                    // gets onError.
                    open(PlaybackListener::onError);
                }
            }
        });
        mediaPlayer.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override
            public void mediaPlayerReady(MediaPlayer player) {
                // Queued on vlcj's task thread instead of running inside the native event
                // callback.
                player.submit(VlcPlaybackController.this::applyAudio);
            }

            @Override
            public void finished(MediaPlayer player) {
                // vlcj queues a stop on the same queue when the media finishes; telling after it
                // lets the listener start the media again.
                player.submit(() -> tell(PlaybackListener::onCompletion));
            }

            @Override
            public void error(MediaPlayer player) {
                // Told only to the current listener and not recorded, unlike the outcome of
                // opening.
                tell(PlaybackListener::onError);
            }
        });
        // Listeners are added first so no parse event is missed; prepare loads without playing,
        // and parse starts the reads that fire the duration and parsed events.
        mediaPlayer.media().prepare(media);
        mediaPlayer.media().parsing().parse();
    }

    @Override
    public void start() {
        mediaPlayer.controls().play();
    }

    @Override
    public void stop() {
        mediaPlayer.controls().stop();
    }

    @Override
    public void pause() {
        mediaPlayer.controls().setPause(true);
    }

    @Override
    public void resume() {
        mediaPlayer.controls().setPause(false);
    }

    @Override
    public void release() {
        // Flag and duration go first so isPlaying, isReady and getPosition stop touching the
        // player before it is freed; the player is released before the factory that made it.
        released = true;
        duration = null;
        mediaPlayer.release();
        factory.release();
    }

    @Override
    public void reset() {
        // The prepared media and known duration stay, so the controller remains ready and start
        // plays from the beginning.
        mediaPlayer.controls().stop();
        mediaPlayer.controls().setRate(1);
        volume = 1f;
        muted = false;
        applyAudio();
        setScale(1f, 1f);
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        applyAudio();
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        applyAudio();
    }

    @Override
    public void setSpeed(int speed) {
        mediaPlayer.controls().setRate(speed);
    }

    @Override
    public void setSurface(RenderSurface surface) {
        this.surface = surface;
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Synchronized with open, so a listener set while an outcome arrives hears it exactly once:
     * either open finds it set and tells it, or this finds opened set and replays it.
     */
    @Override
    public synchronized void setListener(PlaybackListener listener) {
        this.listener = listener;
        if (opened != null) {
            tell(opened);
        }
    }

    @Override
    public Integer getDuration() {
        return duration;
    }

    /**
     * Null until the media is ready, after release, and while libVLC has no position, as when
     * stopped.
     */
    @Override
    public Integer getPosition() {
        if (duration == null) {
            return null;
        }
        long time = mediaPlayer.status().time();
        return time < 0 ? null : (int) time;
    }

    @Override
    public boolean isPlaying() {
        return !released && mediaPlayer.status().isPlaying();
    }

    @Override
    public boolean isReady() {
        return duration != null;
    }

    /**
     * Hand the volume and mute to libVLC, which takes them only while its audio output exists, so
     * they are handed again each time playback is under way.
     */
    private void applyAudio() {
        mediaPlayer.audio().setVolume(Math.round(volume * 100));
        mediaPlayer.audio().setMute(muted);
    }

    private synchronized void open(Consumer<PlaybackListener> outcome) {
        opened = outcome;
        tell(outcome);
    }

    private void tell(Consumer<PlaybackListener> event) {
        // Read once so a listener swapped between the check and the call cannot cause a null
        // dereference.
        PlaybackListener target = listener;
        if (target != null) {
            event.accept(target);
        }
    }

    /**
     * Draw one decoded RV32 frame on the surface, at the video's size times the scale.
     */
    private void display(MediaPlayer player, ByteBuffer[] buffers, BufferFormat format) {
        RenderSurface target = surface;
        if (target == null) {
            return;
        }
        // The RV32 buffer holds width times height packed ints, the same layout as this image's
        // raster, so the pixels are copied straight in.
        BufferedImage source = new BufferedImage(format.getWidth(), format.getHeight(), BufferedImage.TYPE_INT_RGB);
        buffers[0].asIntBuffer().get(((DataBufferInt) source.getRaster().getDataBuffer()).getData());
        // At 160x120 with scale 2 and 1.5 this gives 320x180.
        int width = Math.round(format.getWidth() * scaleX);
        int height = Math.round(format.getHeight() * scaleY);
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = frame.createGraphics();
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        target.draw(frame);
    }
}
