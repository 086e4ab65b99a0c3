package org.evretra.wynnpluslanguages.client.utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/**
 * Tells whether a scrolling area's picture changed between two captures.
 */
@Environment(EnvType.CLIENT)
public class ImageChangeDetector {
    /** A channel must move by more than this to count a pixel as changed. */
    private static final int CHANNEL_TOLERANCE = 16;
    /** Share of changed pixels above which the picture counts as changed. */
    private static final double CHANGED_PIXEL_RATIO = 0.005;

    public static boolean hasChanged(class_1011 previous, class_1011 current) {
        if (previous == null) return true;
        int width = current.method_4307();
        int height = current.method_4323();
        if (previous.method_4307() != width || previous.method_4323() != height) return true;

        long changedPixels = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = previous.method_61940(x, y);
                int b = current.method_61940(x, y);
                if (a != b && channelDelta(a, b) > CHANNEL_TOLERANCE) changedPixels++;
            }
        }
        return changedPixels > (long) width * height * CHANGED_PIXEL_RATIO;
    }

    private static int channelDelta(int a, int b) {
        int max = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            max = Math.max(max, Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)));
        }
        return max;
    }
}
