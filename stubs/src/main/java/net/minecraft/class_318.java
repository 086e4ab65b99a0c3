// Stand-in for Minecraft's ScreenshotRecorder (intermediary class_318).
package net.minecraft;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

public final class class_318 {
    /** takeScreenshot: hands a copy of the framebuffer's last frame to the consumer. */
    public static void method_1663(class_276 framebuffer, Consumer<class_1011> consumer) {
        BufferedImage frame = framebuffer.frame();
        BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(frame, 0, 0, null);
        consumer.accept(new class_1011(copy));
    }
}
