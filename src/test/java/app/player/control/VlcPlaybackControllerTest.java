/*
 * Exercises VlcPlaybackController against a short test clip, waiting on real libVLC playback.
 * Listener callbacks become strings on a blocking queue that expect polls in order, while until
 * polls any condition every 10 ms; both fail after WAIT_MILLIS. Each test opens its own controller
 * through open, and the after-each hook releases it unless the test already did.
 */
package app.player.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import events.PlaybackListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VlcPlaybackControllerTest {

    /**
     * Absolute path, used as the media location and to tell open whether to wait for ready.
     */
    private static final String CLIP = Path.of("src/test/resources/clip.mp4").toAbsolutePath().toString();

    private static final long WAIT_MILLIS = 20_000;

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final PlaybackListener listener = new PlaybackListener() {
        @Override
        public void onReady() {
            events.add("ready");
        }

        @Override
        public void onCompletion() {
            events.add("completion");
        }

        @Override
        public void onError() {
            events.add("error");
        }
    };

    private VlcPlaybackController controller;

    /**
     * Written by the surface on libVLC's frame thread and read by the test thread.
     */
    private volatile BufferedImage lastFrame;

    @AfterEach
    void releaseController() {
        if (controller != null) {
            controller.release();
        }
    }

    private void open(String media) throws InterruptedException {
        controller = new VlcPlaybackController(media);
        controller.setListener(listener);
        controller.setSurface(frame -> lastFrame = frame);
        // Only the clip is awaited here; other media are left for their test to expect their own
        // event.
        if (media.equals(CLIP)) {
            expect("ready");
        }
    }

    private void expect(String event) throws InterruptedException {
        // poll returns null on timeout, so a missing event fails as a mismatch rather than
        // hanging.
        assertEquals(event, events.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    /**
     * A null position, as when stopped or not yet playing, counts as not reached.
     */
    private boolean positionAtLeast(int millis) {
        Integer position = controller.getPosition();
        return position != null && position >= millis;
    }

    @Test
    void readyWithTheClipsDuration() throws InterruptedException {
        open(CLIP);
        assertTrue(controller.isReady());
        // Accepts any duration from 1900 to 2100 ms.
        assertEquals(2000, controller.getDuration(), 100);
        assertFalse(controller.isPlaying());
    }

    @Test
    void listenerSetAfterOpeningStillHearsReady() throws InterruptedException {
        controller = new VlcPlaybackController(CLIP);
        // Readiness comes before any listener exists, so the ready event can only come from the
        // replay in setListener.
        until(controller::isReady);
        controller.setListener(listener);
        expect("ready");
    }

    @Test
    void startPauseResumeStop() throws InterruptedException {
        open(CLIP);
        controller.start();
        until(() -> controller.isPlaying() && positionAtLeast(800));
        controller.pause();
        until(() -> !controller.isPlaying());
        int held = controller.getPosition();
        // While paused, the position must not move over 300 ms.
        Thread.sleep(300);
        assertEquals(held, controller.getPosition());
        controller.resume();
        until(() -> controller.isPlaying() && positionAtLeast(held + 100));
        controller.stop();
        until(() -> !controller.isPlaying());
        controller.start();
        until(() -> controller.getPosition() != null);
        // Restarting after stop must begin again below the paused position.
        assertTrue(controller.getPosition() < held, "plays again from the beginning");
    }

    @Test
    void completionComesSoonerAtSpeedTwo() throws InterruptedException {
        open(CLIP);
        long begin = System.nanoTime();
        controller.start();
        expect("completion");
        long normal = System.nanoTime() - begin;
        // The first completion has already left the player stopped, so start plays from the
        // beginning at the new rate.
        controller.setSpeed(2);
        begin = System.nanoTime();
        controller.start();
        expect("completion");
        long fast = System.nanoTime() - begin;
        // Twice the speed should roughly halve the time; 0.8 leaves room for startup cost in both
        // runs.
        assertTrue(fast < normal * 0.8, "speed 2 took " + fast + " ns, speed 1 " + normal + " ns");
    }

    @Test
    void surfaceGetsFramesOfTheScaledSize() throws InterruptedException {
        open(CLIP);
        controller.setScale(2f, 1.5f);
        controller.start();
        until(() -> lastFrame != null);
        // 160 times 2 and 120 times 1.5 from the clip's 160x120 picture.
        assertEquals(320, lastFrame.getWidth());
        assertEquals(180, lastFrame.getHeight());
    }

    @Test
    void volumeAndMuteSetBeforeStartHoldWhilePlaying() throws InterruptedException {
        open(CLIP);
        controller.setVolume(0.3f);
        controller.setMuted(true);
        controller.start();
        // Set before start, when libVLC has no audio output yet, so this passes only if the values
        // are reapplied once playback is under way.
        until(() -> controller.mediaPlayer.audio().volume() == 30 && controller.mediaPlayer.audio().isMute());
    }

    @Test
    void missingFileReportsError() throws InterruptedException {
        // open waits only for the clip, so the error is awaited here.
        open(Path.of("no-such-video.mp4").toAbsolutePath().toString());
        expect("error");
        assertFalse(controller.isReady());
        assertNull(controller.getDuration());
    }

    @Test
    void resetRestoresStartingValuesAndKeepsTheMedia() throws InterruptedException {
        open(CLIP);
        controller.setSpeed(2);
        controller.setVolume(0.3f);
        controller.setMuted(true);
        controller.setScale(2f, 2f);
        controller.start();
        until(() -> positionAtLeast(500));
        controller.reset();
        assertFalse(controller.isPlaying());
        lastFrame = null;
        controller.start();
        // Waits for a frame and for the reset audio values to be reapplied by the new start.
        until(() -> lastFrame != null && controller.mediaPlayer.audio().volume() == 100
                && !controller.mediaPlayer.audio().isMute());
        assertEquals(1f, controller.mediaPlayer.status().rate());
        // Scale 1 gives the clip's own 160-pixel width.
        assertEquals(160, lastFrame.getWidth());
        assertTrue(controller.getPosition() < 500, "plays again from the beginning");
    }

    @Test
    void releaseLeavesNothingReadyOrPlaying() throws InterruptedException {
        open(CLIP);
        controller.start();
        until(controller::isPlaying);
        controller.release();
        assertFalse(controller.isReady());
        assertFalse(controller.isPlaying());
        assertNull(controller.getDuration());
        assertNull(controller.getPosition());
        // Cleared so the after-each hook does not release it twice.
        controller = null;
    }
}
