/*
 * Drives one whole playback from the command line: waits for ready, applies volume, mute, speed 2
 * and scale 2, prints a few positions, pauses and resumes, then waits for completion and saves the
 * last frame the surface received as a PNG. Listener events go onto a queue that the main thread
 * polls with timeouts, exiting with status 1 if ready or completion does not arrive.
 */
package example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import app.player.control.PlaybackController;
import app.player.control.VlcPlaybackController;
import events.PlaybackListener;

/**
 * Plays a video through the library and writes the last frame drawn to a PNG.
 */
public final class PlaybackExample {

    private PlaybackExample() {
    }

    /**
     * Play a video to its end.
     *
     * @param args Path of the video, then path of the PNG to write.
     */
    public static void main(String[] args) throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        AtomicReference<BufferedImage> lastFrame = new AtomicReference<>();
        PlaybackController controller = new VlcPlaybackController(args[0]);
        // Keeps only the most recent frame, which is written at the end.
        controller.setSurface(lastFrame::set);
        controller.setListener(new PlaybackListener() {
            @Override
            public void onReady() {
                report("ready");
            }

            @Override
            public void onCompletion() {
                report("completion");
            }

            @Override
            public void onError() {
                report("error");
            }

            private void report(String event) {
                System.out.println("event: " + event);
                events.add(event);
            }
        });
        // A parse failure reports error instead of ready, which also takes this exit.
        if (!"ready".equals(events.poll(10, TimeUnit.SECONDS))) {
            System.out.println("could not open " + args[0]);
            controller.release();
            System.exit(1);
        }
        System.out.println("duration: " + controller.getDuration() + " ms");
        controller.setVolume(0.5f);
        // Muted, so the volume set just before is stored but not heard.
        controller.setMuted(true);
        controller.setSpeed(2);
        controller.setScale(2f, 2f);
        controller.start();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            System.out.println("position: " + controller.getPosition() + " ms");
        }
        controller.pause();
        System.out.println("paused at " + controller.getPosition() + " ms");
        Thread.sleep(300);
        controller.resume();
        System.out.println("resumed");
        // At speed 2 the clip ends in about half its duration; 60 seconds bounds the wait.
        if (!"completion".equals(events.poll(60, TimeUnit.SECONDS))) {
            System.out.println("could not play " + args[0]);
            controller.release();
            System.exit(1);
        }
        BufferedImage frame = lastFrame.get();
        // At scale 2 the frame is twice the video's width and height.
        ImageIO.write(frame, "png", new File(args[1]));
        System.out.println("last frame: " + frame.getWidth() + "x" + frame.getHeight() + " written to " + args[1]);
        controller.release();
    }
}
