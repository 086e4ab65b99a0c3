// Stand-in for Minecraft's Framebuffer (intermediary class_276): holds the last rendered frame.
package net.minecraft;

import java.awt.image.BufferedImage;

/**
 * Keeps the last frame as a Java image, not GPU attachments.
 */
public class class_276 {
    public int field_1482;
    public int field_1481;
    private BufferedImage frame;

    public class_276(int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
        this.frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    synchronized void setFrame(BufferedImage frame) {
        this.frame = frame;
    }

    public synchronized BufferedImage frame() {
        return frame;
    }
}
