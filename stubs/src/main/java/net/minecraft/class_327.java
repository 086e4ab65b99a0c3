// Stand-in for Minecraft's TextRenderer (intermediary class_327): a fixed 6-pixel-wide glyph cell.
package net.minecraft;

public class class_327 {
    public static final int GLYPH_WIDTH = 6;
    /** fontHeight. */
    public final int field_2000 = 9;

    /** getWidth: formatting codes (§ and the following character) take no room. */
    public int method_1727(String text) {
        return visible(text).length() * GLYPH_WIDTH;
    }

    static String visible(String text) {
        return text.replaceAll("§.?", "");
    }
}
