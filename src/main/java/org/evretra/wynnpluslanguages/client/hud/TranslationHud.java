/*
 * Keeps one on-screen text box per area id in a shared concurrent map and draws each as a
 * bordered, word-wrapped box. Callers push content through setTranslation, setError,
 * setOriginalText or showItemTranslation. render then picks the error text first, then the
 * translation, then the original text, and wraps, measures, clamps and draws it until the state
 * expires or is deactivated. Style settings flow in from ModConfig, while positions and scale
 * changed by dragging or scrolling are written back to it. A drag needs startDrag, then updateDrag
 * calls, then endDrag, all sharing the static drag fields.
 */
package org.evretra.wynnpluslanguages.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.config.ModConfig;

/**
 * The translation HUD system.
 * Maintains per-area overlay states and renders translated text on-screen.
 */
@Environment(EnvType.CLIENT)
public class TranslationHud {

    /**
     * The overlay with this id follows its own rules: it expires on the static itemOverlayExpiry
     * deadline and is the only overlay drawn while a screen is open.
     */
    public static final String ITEM_OVERLAY_ID = ModConfig.ITEM_OVERLAY_ID;

    /**
     * Overlay display state for a single area.
     */
    @Environment(EnvType.CLIENT)
    public static class OverlayState {
        public String areaId = "";
        public String translatedText = "";
        public String originalText = "";
        public String errorText = "";
        public boolean active = false;

        /**
         * Both times are epoch milliseconds. An errorTime of 0 means no error window is running,
         * which setError relies on.
         */
        public long lastUpdateTime = 0;
        public long errorTime = 0;

        /**
         * A negative coordinate means the box has not been placed. render then anchors it near the
         * bottom-right corner, and getOverlayAtPosition ignores it.
         */
        public int posX = -1;
        public int posY = -1;
        public float scale = 1.0f;
        /**
         * Colors are ARGB ints, and applyOpacity scales only their alpha byte by opacity.
         */
        public int textColor = 0xFF55FF55;
        public int bgColor = 0x66000000;
        public int borderColor = 0xFF555555;
        public float opacity = 1.0f;
        /**
         * Used both as the wrap width, padding included, and as the upper bound on the drawn box
         * width.
         */
        public int maxWidth = 400;

        private static final int DISPLAY_DURATION_MS = 6000;
        private static final int ERROR_DISPLAY_MS = 4000;

        /**
         * Resetting errorTime here when the error window runs out lets the next setError start a
         * fresh window. For example, an error set at t=1000 is expired at t=5001, and errorTime
         * returns to 0.
         */
        public boolean isExpired() {
            if (ITEM_OVERLAY_ID.equals(areaId)) {
                // The deadline is static, so it is shared by every state that carries the item id.
                return System.currentTimeMillis() > itemOverlayExpiry;
            }
            if (!errorText.isEmpty() && translatedText.isEmpty()) {
                boolean expired = System.currentTimeMillis() - errorTime > ERROR_DISPLAY_MS;
                if (expired) errorTime = 0;
                return expired;
            }
            return System.currentTimeMillis() - lastUpdateTime > DISPLAY_DURATION_MS;
        }
    }

    /**
     * Keyed by area id. Entries are created lazily by getOrCreateOverlay and dropped only by
     * removeOverlay or clear, and iterating a ConcurrentHashMap while it changes does not throw.
     */
    private static final Map<String, OverlayState> overlays = new ConcurrentHashMap<>();
    /**
     * A null value means no drag is in progress. The offsets hold the distance from the box corner
     * to the point where it was grabbed.
     */
    private static String draggingAreaId = null;
    private static int dragOffsetX = 0;
    private static int dragOffsetY = 0;

    /**
     * Absolute deadline in milliseconds set by showItemTranslation. It starts at 0, so the item
     * overlay counts as expired until its first show.
     */
    private static long itemOverlayExpiry = 0L;
    private static final long ITEM_OVERLAY_DURATION_MS = 8000L;

    // ===== Config Synchronization =====

    public static void syncFromConfig(ModConfig.SelectionArea area) {
        // An area without overlay settings is not registered at all here.
        if (area.overlay == null) return;
        OverlayState state = getOrCreateOverlay(area.id);
        // Negative config positions do not overwrite, so a state that has already been placed
        // keeps its place.
        if (area.overlay.posX >= 0) state.posX = area.overlay.posX;
        if (area.overlay.posY >= 0) state.posY = area.overlay.posY;
        state.scale = area.overlay.scale;
        state.textColor = area.overlay.textColor;
        state.bgColor = area.overlay.bgColor;
        state.borderColor = area.overlay.borderColor;
        state.opacity = area.overlay.opacity;
        state.maxWidth = area.overlay.maxWidth;
    }

    public static void syncAllFromConfig() {
        ModConfig config = ModConfig.getInstance();
        for (ModConfig.SelectionArea area : config.selectionAreas) {
            syncFromConfig(area);
        }
        syncItemOverlayFromConfig();
    }

    public static void syncItemOverlayFromConfig() {
        ModConfig config = ModConfig.getInstance();
        // Missing item settings are filled with defaults in the in-memory config only; nothing is
        // saved here.
        if (config.itemOverlay == null) {
            config.itemOverlay = new ModConfig.OverlaySettings();
        }
        updateOverlaySettings(ITEM_OVERLAY_ID, config.itemOverlay);
    }

    /**
     * Writes back only the position. It does nothing for an unknown area or for one without
     * overlay settings, and saves only when something was written.
     */
    public static void savePositionToConfig(String areaId) {
        OverlayState state = overlays.get(areaId);
        if (state == null) return;
        ModConfig config = ModConfig.getInstance();
        if (ModConfig.isItemOverlay(areaId)) {
            if (config.itemOverlay == null) config.itemOverlay = new ModConfig.OverlaySettings();
            config.itemOverlay.posX = state.posX;
            config.itemOverlay.posY = state.posY;
            config.save();
        } else {
            ModConfig.SelectionArea area = config.getSelectionArea(areaId);
            if (area != null && area.overlay != null) {
                area.overlay.posX = state.posX;
                area.overlay.posY = state.posY;
                config.save();
            }
        }
    }

    /**
     * Copies every style field for each known overlay, then saves once, even if no entry matched.
     */
    public static void saveAllToConfig() {
        ModConfig config = ModConfig.getInstance();
        for (var entry : overlays.entrySet()) {
            String id = entry.getKey();
            if (ModConfig.isItemOverlay(id)) {
                OverlayState state = entry.getValue();
                if (config.itemOverlay == null) config.itemOverlay = new ModConfig.OverlaySettings();
                config.itemOverlay.posX = state.posX;
                config.itemOverlay.posY = state.posY;
                config.itemOverlay.scale = state.scale;
                config.itemOverlay.textColor = state.textColor;
                config.itemOverlay.bgColor = state.bgColor;
                config.itemOverlay.borderColor = state.borderColor;
                config.itemOverlay.opacity = state.opacity;
                config.itemOverlay.maxWidth = state.maxWidth;
            } else {
                ModConfig.SelectionArea area = config.getSelectionArea(id);
                if (area != null && area.overlay != null) {
                    OverlayState state = entry.getValue();
                    area.overlay.posX = state.posX;
                    area.overlay.posY = state.posY;
                    area.overlay.scale = state.scale;
                    area.overlay.textColor = state.textColor;
                    area.overlay.bgColor = state.bgColor;
                    area.overlay.borderColor = state.borderColor;
                    area.overlay.opacity = state.opacity;
                    area.overlay.maxWidth = state.maxWidth;
                }
            }
        }
        config.save();
    }

    // ===== Translation State Management =====

    public static void setTranslation(String areaId, String text) {
        OverlayState state = getOrCreateOverlay(areaId);
        state.translatedText = text;
        // Clearing the error makes getDisplayText show the translation, and the new lastUpdateTime
        // restarts the six-second window. errorTime is cleared too, so a later error gets its own
        // four-second window.
        state.errorText = "";
        state.errorTime = 0;
        state.lastUpdateTime = System.currentTimeMillis();
        state.active = true;
        // The log is cut to the first 100 characters of the text.
        DebugLogger.log("HUD", "Set translation for " + areaId + ": " + text.substring(0, Math.min(100, text.length())));
    }

    public static void setOriginalText(String areaId, String text) {
        OverlayState state = getOrCreateOverlay(areaId);
        state.originalText = text;
    }

    public static void setError(String areaId, String errorKey) {
        OverlayState state = getOrCreateOverlay(areaId);
        try {
            // If the lookup throws, the raw key is shown instead.
            state.errorText = class_2561.method_43471(errorKey).getString();
        } catch (Exception e) {
            state.errorText = errorKey;
        }
        state.translatedText = "";
        // The start time is kept across repeated errors, so the window does not restart. Errors at
        // t=0 and t=3000 both expire at t=4000.
        if (state.errorTime == 0) {
            state.errorTime = System.currentTimeMillis();
        }
        state.active = true;
        DebugLogger.logWarn("HUD", "Set error for " + areaId + ": " + state.errorText);
    }

    public static void setActive(String areaId, boolean active) {
        OverlayState state = getOrCreateOverlay(areaId);
        state.active = active;
        // Turning an overlay off also wipes its texts, so setting it active again shows nothing
        // until new content arrives.
        if (!active) {
            state.translatedText = "";
            state.originalText = "";
            state.errorText = "";
        }
    }

    public static void removeOverlay(String areaId) {
        overlays.remove(areaId);
        DebugLogger.log("HUD", "Removed overlay for " + areaId);
    }

    // ===== Settings Management =====

    public static void updateOverlaySettings(String areaId, ModConfig.OverlaySettings settings) {
        OverlayState state = getOrCreateOverlay(areaId);
        // Same rule as syncFromConfig: a negative stored position leaves the current one in place.
        if (settings.posX >= 0) state.posX = settings.posX;
        if (settings.posY >= 0) state.posY = settings.posY;
        state.scale = settings.scale;
        state.textColor = settings.textColor;
        state.bgColor = settings.bgColor;
        state.borderColor = settings.borderColor;
        state.opacity = settings.opacity;
        state.maxWidth = settings.maxWidth;
    }

    // ===== Dragging =====

    public static void startDrag(String areaId, int mouseX, int mouseY) {
        // No drag begins for an unknown area. A grab at (110,60) on a box at (100,50) stores the
        // offset (10,10), so the box moves without jumping.
        OverlayState state = overlays.get(areaId);
        if (state == null) return;
        draggingAreaId = areaId;
        dragOffsetX = mouseX - state.posX;
        dragOffsetY = mouseY - state.posY;
    }

    public static void updateDrag(int mouseX, int mouseY) {
        if (draggingAreaId == null) return;
        OverlayState state = overlays.get(draggingAreaId);
        if (state != null) {
            // Held at 0 or more, as a negative position means not placed yet.
            state.posX = Math.max(0, mouseX - dragOffsetX);
            state.posY = Math.max(0, mouseY - dragOffsetY);
        }
    }

    public static void endDrag() {
        if (draggingAreaId != null) {
            // Only the position is persisted when the drag ends; scale and colors are left to
            // saveAllToConfig.
            savePositionToConfig(draggingAreaId);
            DebugLogger.log("HUD", "Drag ended for " + draggingAreaId + ", saved position");
        }
        draggingAreaId = null;
    }

    public static boolean isDragging() {
        return draggingAreaId != null;
    }

    public static void handleScroll(String areaId, double amount) {
        OverlayState state = overlays.get(areaId);
        if (state != null) {
            // Each scroll unit changes scale by 0.1, held within 0.5 to 3.0, so 2.95 plus one unit
            // gives 3.0. Here scale only feeds the padding, as (int)(8 × scale), and the whole
            // config is saved on every scroll event.
            state.scale = Math.max(0.5f, Math.min(3.0f, state.scale + (float)(amount * 0.1f)));
            saveAllToConfig();
        }
    }

    /**
     * Return areaId of the overlay covering the given screen position, or null.
     */
    public static String getOverlayAtPosition(int mouseX, int mouseY) {
        // The first matching entry in the map's unspecified iteration order wins when boxes
        // overlap.
        for (var entry : overlays.entrySet()) {
            OverlayState state = entry.getValue();
            if (state.posX < 0 || state.posY < 0) continue;

            var client = class_310.method_1551();
            String displayText = getDisplayText(state);
            if (displayText.isEmpty()) continue;

            // Box size is measured the same way render measures it, so the hit area follows the
            // drawn text.
            int padding = (int)(8.0f * state.scale);
            int lineHeight = client.field_1772.field_2000;
            int wrapWidth = state.maxWidth;
            String[] rawLines = displayText.split("\n");
            List<String> wrappedLines = new ArrayList<>();
            for (String rl : rawLines) {
                wrapLine(client.field_1772, rl, wrapWidth - padding * 2, wrappedLines);
            }
            // Text made only of newlines splits into no parts, so one empty line keeps the height
            // at least one line.
            if (wrappedLines.isEmpty()) wrappedLines.add("");
            int maxLineWidth = 0;
            for (String line : wrappedLines) {
                int w = client.field_1772.method_1727(line);
                if (w > maxLineWidth) maxLineWidth = w;
            }

            int x = state.posX;
            int y = state.posY;
            int w = maxLineWidth + padding * 2;
            int h = wrappedLines.size() * lineHeight + padding * 2;

            // Bounds are inclusive, so the pixel just past the right or bottom edge still counts
            // as a hit.
            if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ===== Rendering =====

    public static void render(class_332 context, float tickDelta) {
        var client = class_310.method_1551();
        // Nothing is drawn while client.field_1724 is null or the field_1690.field_1842 flag is
        // set.
        if (client.field_1724 == null || client.field_1690.field_1842) return;

        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();
        boolean screenOpen = client.field_1755 != null;

        for (var entry : overlays.entrySet()) {
            String areaId = entry.getKey();
            OverlayState state = entry.getValue();

            if (state.isExpired() || !state.active) continue;
            // While a screen is open, only the item overlay is shown
            if (screenOpen && !ModConfig.isItemOverlay(areaId)) continue;

            String displayText = getDisplayText(state);
            if (displayText.isEmpty()) continue;

            // An error uses a fixed constant color and the original-only case uses another. Only
            // translated text takes the configured textColor, and all three are scaled by opacity.
            int color;
            if (!state.errorText.isEmpty()) {
                color = applyOpacity(0xFFFF5555, state.opacity);
            } else if (!state.translatedText.isEmpty()) {
                color = applyOpacity(state.textColor, state.opacity);
            } else {
                color = applyOpacity(0xFFFFFF55, state.opacity);
            }

            int padding = (int)(8.0f * state.scale);
            int lineHeight = client.field_1772.field_2000;
            int wrapWidth = state.maxWidth;
            String[] rawLines = displayText.split("\n");
            List<String> wrappedLines = new ArrayList<>();
            for (String rl : rawLines) {
                wrapLine(client.field_1772, rl, wrapWidth - padding * 2, wrappedLines);
            }
            if (wrappedLines.isEmpty()) wrappedLines.add("");
            int maxLineWidth = 0;
            for (String line : wrappedLines) {
                int w = client.field_1772.method_1727(line);
                if (w > maxLineWidth) maxLineWidth = w;
            }

            int x, y;
            if (state.posX >= 0 && state.posY >= 0) {
                x = state.posX;
                y = state.posY;
            } else {
                // An unplaced box sits 10 pixels in from the bottom-right corner. On a 480-wide
                // screen with a 200-pixel line and padding 8, x = 480 − 200 − 16 − 10 = 254.
                x = screenWidth - maxLineWidth - padding * 2 - 10;
                y = screenHeight - wrappedLines.size() * lineHeight - padding * 2 - 10;
            }

            int boxW = maxLineWidth + padding * 2;
            int boxH = wrappedLines.size() * lineHeight + padding * 2;
            // Lines are already wrapped to maxWidth minus both paddings, so this cap mostly limits
            // text made of single characters that are too wide.
            boxW = Math.min(boxW, state.maxWidth);
            boxW = Math.min(boxW, screenWidth);
            // Cap box height at 65% of the screen height
            int maxH = Math.min((int)(screenHeight * 0.65), screenHeight);
            if (boxH > maxH) boxH = maxH;
            // Pulls the box back inside the screen. Because boxW is at most screenWidth, x never
            // goes below 0.
            x = Math.max(0, Math.min(x, screenWidth - boxW));
            y = Math.max(0, Math.min(y, screenHeight - boxH));

            int bg = applyOpacity(state.bgColor, state.opacity);
            int border = applyOpacity(state.borderColor, state.opacity);
            // The background is filled first, then one-pixel border lines are drawn on top along
            // the top and bottom rows and the left and right columns.
            context.method_25294(x, y, x + boxW, y + boxH, bg);
            context.method_51738(x, x + boxW - 1, y, border);
            context.method_51738(x, x + boxW - 1, y + boxH - 1, border);
            context.method_51742(x, y, y + boxH - 1, border);
            context.method_51742(x + boxW - 1, y, y + boxH - 1, border);

            int textX = x + padding;
            int textY = y + padding;
            for (String line : wrappedLines) {
                // Lines past a capped box are not drawn.
                if (textY + lineHeight > y + boxH - padding) break;
                // method_25303 draws the text with a shadow
                context.method_25303(client.field_1772, line, textX, textY, color);
                textY += lineHeight;
            }
        }
    }

    /**
     * Break a single logical line into wrapped lines that fit maxWidth.
     * Handles spaceless content by falling back to character-level breaking.
     */
    private static void wrapLine(class_327 textRenderer, String line, int maxWidth, List<String> out) {
        // A width of zero or less turns wrapping off. For example, maxWidth 16 with padding 8
        // leaves 0, so every line goes out whole.
        if (maxWidth <= 0 || textRenderer.method_1727(line) <= maxWidth) {
            out.add(line);
            return;
        }
        // Splitting on single spaces turns runs of spaces into empty words, which are joined back
        // with one space each.
        String[] words = line.split(" ");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            if (current.isEmpty()) {
                // Single word itself too long: break by characters
                if (textRenderer.method_1727(word) > maxWidth) {
                    String remaining = word;
                    while (!remaining.isEmpty()) {
                        // Shrink the prefix until it fits
                        int len = remaining.length();
                        while (len > 0 && textRenderer.method_1727(remaining.substring(0, len)) > maxWidth) len--;
                        if (len == 0) len = 1; // force progress
                        out.add(remaining.substring(0, len));
                        remaining = remaining.substring(len);
                    }
                } else {
                    current.append(word);
                }
            } else {
                // Greedy fill: a word joins the current line only if the joined line still fits,
                // otherwise the line is flushed and the word starts the next one.
                String test = current + " " + word;
                if (textRenderer.method_1727(test) > maxWidth) {
                    out.add(current.toString());
                    current.setLength(0);
                    if (textRenderer.method_1727(word) > maxWidth) {
                        String remaining = word;
                        while (!remaining.isEmpty()) {
                            int len = remaining.length();
                            while (len > 0 && textRenderer.method_1727(remaining.substring(0, len)) > maxWidth) len--;
                            if (len == 0) len = 1;
                            out.add(remaining.substring(0, len));
                            remaining = remaining.substring(len);
                        }
                    } else {
                        current.append(word);
                    }
                } else {
                    current.append(" ").append(word);
                }
            }
        }
        if (!current.isEmpty()) out.add(current.toString());
    }

    /**
     * Literal backslash-n sequences in the stored text become real line breaks here, for all three
     * sources.
     */
    private static String getDisplayText(OverlayState state) {
        if (!state.errorText.isEmpty()) return state.errorText.replace("\\n", "\n");
        if (!state.translatedText.isEmpty()) return state.translatedText.replace("\\n", "\n");
        if (!state.originalText.isEmpty()) return state.originalText.replace("\\n", "\n");
        return "";
    }

    private static int applyOpacity(int color, float opacity) {
        // Only alpha changes. Alpha 0x66 (102) at opacity 0.5 becomes 51 (0x33), while the RGB
        // bits are kept.
        int a = (int)(((color >> 24) & 0xFF) * opacity);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    private static OverlayState getOrCreateOverlay(String areaId) {
        // computeIfAbsent creates the state at most once per id and stamps its areaId at creation.
        return overlays.computeIfAbsent(areaId, k -> {
            OverlayState state = new OverlayState();
            state.areaId = areaId;
            return state;
        });
    }

    /**
     * Drops any drag in progress without saving its position. itemOverlayExpiry is left as it was.
     */
    public static void clear() {
        overlays.clear();
        draggingAreaId = null;
        DebugLogger.log("HUD", "All overlays cleared");
    }

    public static void showItemTranslation(String text) {
        // Settings are re-read from config before each show, so config edits apply from the next
        // item shown.
        syncItemOverlayFromConfig();
        OverlayState state = getOrCreateOverlay(ITEM_OVERLAY_ID);
        state.translatedText = text;
        state.errorText = "";
        state.active = true;
        state.lastUpdateTime = System.currentTimeMillis();
        // lastUpdateTime is set too, but for the item id isExpired looks only at this 8-second
        // deadline.
        itemOverlayExpiry = System.currentTimeMillis() + ITEM_OVERLAY_DURATION_MS;
        DebugLogger.log("HUD", "Item translation set: " + text.substring(0, Math.min(100, text.length())));
    }

    /**
     * Only the active flag and the translation are cleared; the expiry deadline and any original
     * text stay as they were.
     */
    public static void hideItemTranslation() {
        OverlayState state = overlays.get(ITEM_OVERLAY_ID);
        if (state != null) {
            state.active = false;
            state.translatedText = "";
        }
    }
}
