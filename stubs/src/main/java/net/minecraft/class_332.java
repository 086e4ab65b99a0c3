// Stand-in for Minecraft's DrawContext (intermediary class_332): Java2D drawing into the frame at the GUI scale.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class class_332 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 9);
    private final class_310 client;
    private final Graphics2D g;
    private final int scaledWidth;
    private final int scaledHeight;

    public class_332(class_310 client, BufferedImage target, int scale) {
        this.client = client;
        this.g = target.createGraphics();
        this.g.scale(scale, scale);
        this.g.setFont(FONT);
        this.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        this.scaledWidth = target.getWidth() / scale;
        this.scaledHeight = target.getHeight() / scale;
    }

    /** fill. */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        if (x1 > x2) { int t = x1; x1 = x2; x2 = t; }
        if (y1 > y2) { int t = y1; y1 = y2; y2 = t; }
        g.setColor(new Color(argb, true));
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** drawHorizontalLine (both ends inclusive). */
    public void method_51738(int x1, int x2, int y, int argb) {
        method_25294(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, argb);
    }

    /** drawVerticalLine (ends exclusive, as in the game). */
    public void method_51742(int x, int y1, int y2, int argb) {
        method_25294(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), argb);
    }

    /** drawTextWithShadow. */
    public void method_25303(class_327 renderer, String text, int x, int y, int argb) {
        String shown = class_327.visible(text);
        g.setColor(new Color(argb, true));
        // No shadow is drawn, unlike the game, and each character sits in a fixed 6-pixel cell.
        for (int i = 0; i < shown.length(); i++) {
            g.drawString(String.valueOf(shown.charAt(i)), x + i * class_327.GLYPH_WIDTH, y + 8);
        }
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int argb) {
        method_25303(renderer, text.getString(), x, y, argb);
    }

    /** drawCenteredTextWithShadow. */
    public void method_25300(class_327 renderer, String text, int centerX, int y, int argb) {
        method_25303(renderer, text, centerX - renderer.method_1727(text) / 2, y, argb);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int argb) {
        method_25300(renderer, text.getString(), centerX, y, argb);
    }

    public int method_51421() {
        return scaledWidth;
    }

    public int method_51443() {
        return scaledHeight;
    }

    /** drawTexture: a region of a registered texture, one texel per GUI pixel. */
    public void method_25290(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        // The pipeline, textureWidth and textureHeight are ignored, u and v are truncated, and an
        // unregistered id draws nothing.
        class_1044 texture = client.method_1531().get(id);
        if (texture == null) return;
        BufferedImage image = texture.image().image;
        g.drawImage(image, x, y, x + width, y + height, (int) u, (int) v, (int) u + width, (int) v + height, null);
    }

    void dispose() {
        g.dispose();
    }
}
