/*
 * Target that receives each decoded video frame as an image, already scaled.
 */
package render;

import java.awt.image.BufferedImage;

public interface RenderSurface {

    /**
     * Draw one video frame on the surface.
     *
     * @param frame Video frame, already at the playback screen's size.
     */
    void draw(BufferedImage frame);
}
