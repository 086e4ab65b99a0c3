/*
 * Tests ImageChangeDetector.hasChanged using solid-colour class_1011 images filled by image().
 */
package org.evretra.wynnpluslanguages.client.utils;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_1011;

import org.junit.jupiter.api.Test;

class ImageChangeDetectorTest {
    private static class_1011 image(int width, int height, int argb) {
        class_1011 image = new class_1011(width, height, false);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.method_61941(x, y, argb);
        return image;
    }

    @Test
    void changeIsJudgedBySizeAndPixelsBeyondTolerance() {
        class_1011 base = image(40, 40, 0xFF202020);
        // A missing previous image, or images of different sizes, count as a change.
        assertTrue(ImageChangeDetector.hasChanged(null, base));
        assertTrue(ImageChangeDetector.hasChanged(image(40, 41, 0xFF202020), base));
        assertFalse(ImageChangeDetector.hasChanged(image(40, 40, 0xFF202020), base));
        // A shift of each channel from 0x20 to 0x24 stays within tolerance.
        assertFalse(ImageChangeDetector.hasChanged(image(40, 40, 0xFF242424), base));

        class_1011 text = image(40, 40, 0xFF202020);
        // A 20-pixel row of 0xFFFFFFFF on a 40 by 40 image is enough to count as changed.
        for (int x = 5; x < 25; x++) text.method_61941(x, 10, 0xFFFFFFFF);
        assertTrue(ImageChangeDetector.hasChanged(base, text));
    }
}
