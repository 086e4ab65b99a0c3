// Stand-in for Minecraft's NativeImage (intermediary class_1011): ARGB pixels in memory, written as PNG.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    final BufferedImage image;

    /**
     * useStb is ignored in this stub, while the game uses it to choose how the native pixel memory
     * is allocated.
     */
    public class_1011(int width, int height, boolean useStb) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    class_1011(BufferedImage image) {
        this.image = image;
    }

    public int method_4307() {
        return image.getWidth();
    }

    public int method_4323() {
        return image.getHeight();
    }

    /** getColorArgb. */
    public int method_61940(int x, int y) {
        return image.getRGB(x, y);
    }

    /** setColorArgb. */
    public void method_61941(int x, int y, int argb) {
        image.setRGB(x, y, argb);
    }

    /** writeTo(Path). */
    public void method_4314(Path path) throws IOException {
        ImageIO.write(image, "png", path.toFile());
    }

    /**
     * close does nothing here, unlike the game, which frees native memory.
     */
    @Override
    public void close() {
    }
}
