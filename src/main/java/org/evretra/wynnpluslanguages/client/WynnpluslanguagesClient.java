package org.evretra.wynnpluslanguages.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_465;

import org.evretra.wynnpluslanguages.client.api.translation.ITranslator;
import org.evretra.wynnpluslanguages.client.api.translation.RealTimeTranslationManager;
import org.evretra.wynnpluslanguages.client.api.translation.TranslationService;
import org.evretra.wynnpluslanguages.client.api.translation.TranslatorFactory;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.gui.ScreenFactory;
import org.evretra.wynnpluslanguages.client.hud.TranslationHud;
import org.evretra.wynnpluslanguages.client.input.KeyBindings;
import org.evretra.wynnpluslanguages.mixin.client.HandledScreenAccessor;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class WynnpluslanguagesClient implements ClientModInitializer {

    /**
     * Holds the previous tick's button state. Comparing it with the current state turns polling
     * into press and release edges.
     */
    private static boolean wasLeftMouseDown = false;

    // Item translation hover state
    private static final long ITEM_HOVER_THRESHOLD_MS = 2500; // 2.5 seconds
    private static long itemHoverStartTime = 0;
    private static class_1799 hoveredItem = class_1799.field_8037;
    /**
     * Ensures a translation is requested once per hovered item, until the item changes or the
     * hover state is cleared.
     */
    private static boolean itemTranslationRequested = false;
    /**
     * Created on first item translation and reused after that.
     */
    private static ITranslator itemTranslator = null;

    @Override
    public void onInitializeClient() {
        DebugLogger.log("INIT", "WynnPlusLanguages client initializing...");

        // Load config
        ModConfig config = ModConfig.getInstance();
        // toggleChat flips a flag that starts false, so this turns chat logging on once at
        // startup.
        if (config.debugChatEnabled) {
            DebugLogger.toggleChat();
        }

        // Register key bindings
        KeyBindings.register();
        DebugLogger.log("INIT", "Key bindings registered");

        // Register HUD render callback
        HudRenderCallback.EVENT.register((context, tickCounter) -> {
            TranslationHud.render(context, 0.0F); // tickDelta not used, pass 0
        });
        DebugLogger.log("INIT", "HUD render callback registered");

        // Sync overlay settings from config
        TranslationHud.syncAllFromConfig();
        DebugLogger.log("INIT", "Overlay settings synced from config");

        // Initialize real-time translation manager
        RealTimeTranslationManager.initialize();
        if (config.realtimeEnabled) {
            RealTimeTranslationManager.setRunning(true);
        }

        // Register client tick handler
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Nothing below runs while field_1724 is null.
            if (client.field_1724 == null)
                return;

            // Handle mouse input for overlay dragging
            handleOverlayMouseInteraction(client);

            // Handle item tooltip translation
            handleItemTranslation(client);

            // Key bindings
            while (KeyBindings.getOpenAreaSelection().method_1436()) {
                DebugLogger.log("INPUT", "Area selection key pressed");
                client.method_1507(ScreenFactory.createAreaSelection());
            }

            while (KeyBindings.getToggleRealtime().method_1436()) {
                DebugLogger.log("INPUT", "Toggle realtime key pressed");
                RealTimeTranslationManager.toggle();
            }

            while (KeyBindings.getOpenConfig().method_1436()) {
                DebugLogger.log("INPUT", "Config key pressed");
                client.method_1507(ScreenFactory.createConfig(null));
            }

            while (KeyBindings.getTranslateNow().method_1436()) {
                DebugLogger.log("INPUT", "Translate Now key pressed");
                translateOnce(client);
            }
        });
        DebugLogger.log("INIT", "WynnPlusLanguages client initialized successfully");
    }

    private void handleOverlayMouseInteraction(class_310 client) {
        long window = client.method_22683().method_4490();
        boolean isLeftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean mouseClicked = isLeftDown && !wasLeftMouseDown;
        boolean mouseReleased = !isLeftDown && wasLeftMouseDown;
        // This is updated before the open-screen return. A button held while a screen closes
        // therefore does not count as a fresh click.
        wasLeftMouseDown = isLeftDown;

        // Get mouse position
        double[] mouseX = new double[1];
        double[] mouseY = new double[1];
        GLFW.glfwGetCursorPos(window, mouseX, mouseY);

        int windowScaleFactor = client.method_22683().method_4495();
        // The cast happens before the integer division. For example, a cursor at x=641.7 with
        // scale 2 gives 320.
        int scaledX = (int) mouseX[0] / windowScaleFactor;
        int scaledY = (int) mouseY[0] / windowScaleFactor;

        // Only handle overlay interaction when no screen is open
        if (client.field_1755 != null)
            return;

        // Check for click on overlay
        if (mouseClicked) {
            String overlayId = TranslationHud.getOverlayAtPosition(scaledX, scaledY);
            if (overlayId != null) {
                TranslationHud.startDrag(overlayId, scaledX, scaledY);
                DebugLogger.log("HUD", "Started dragging overlay: " + overlayId);
            }
        }

        // Handle dragging
        if (TranslationHud.isDragging() && isLeftDown) {
            TranslationHud.updateDrag(scaledX, scaledY);
        }

        // Stop dragging on release
        if (mouseReleased && TranslationHud.isDragging()) {
            TranslationHud.endDrag();
        }
    }

    /**
     * Handle item tooltip translation on hover
     */
    private void handleItemTranslation(class_310 client) {
        // Check if we're in a screen with a slot
        if (!(client.field_1755 instanceof class_465<?> containerScreen)) {
            // Leaving a container screen resets the hover, so the 2.5 s wait starts over on
            // return.
            clearItemState();
            return;
        }

        // Get focused slot using accessor
        class_1735 slot = ((HandledScreenAccessor) containerScreen).getFocusedSlot();
        // A null slot, or one where method_7681 is false, also resets the hover state.
        if (slot == null || !slot.method_7681()) {
            clearItemState();
            return;
        }

        // Get current item
        class_1799 currentItem = slot.method_7677();

        // Check if hovering over a different item
        if (!areItemsEqual(currentItem, hoveredItem)) {
            // A stack that areItemsEqual judges equal, even in another slot, keeps the timer
            // running.
            hoveredItem = currentItem;
            itemHoverStartTime = System.currentTimeMillis();
            itemTranslationRequested = false;
            // Hide any previous item translation
            TranslationHud.hideItemTranslation();
        }

        // Check if hover time threshold reached
        long hoverDuration = System.currentTimeMillis() - itemHoverStartTime;
        // For example, a hover starting at 10000 ms triggers at 12500 ms or later, and only once
        // per item.
        if (hoverDuration >= ITEM_HOVER_THRESHOLD_MS && !itemTranslationRequested) {
            itemTranslationRequested = true;
            translateHoveredItem(client, containerScreen, currentItem);
        }
    }

    /**
     * Translate the hovered item's tooltip
     */
    private void translateHoveredItem(class_310 client, class_465<?> containerScreen,
            class_1799 item) {
        // Any failure is only logged. The item is not retried, because itemTranslationRequested
        // stays true.
        try {
            // Get tooltip using accessor invoker
            List<class_2561> tooltipLines = ((HandledScreenAccessor) containerScreen).invokeGetTooltipFromItem(item);

            // Join tooltip lines - always translate from English
            StringBuilder tooltipText = new StringBuilder();
            for (class_2561 line : tooltipLines) {
                // Each line is resolved to English and cleaned before joining. Lines that end up
                // empty are skipped, so no blank lines are sent.
                String lineText = sanitizeForTranslation(getTextInEnglish(line));
                // Skip lines that are empty after cleaning
                if (lineText.isEmpty()) {
                    continue;
                }

                // A newline goes only between kept lines, never before the first.
                if (tooltipText.length() > 0) {
                    tooltipText.append("\n");
                }
                tooltipText.append(lineText);
            }

            String text = tooltipText.toString().trim();

            // Only translate if we have meaningful text
            if (text.isEmpty()) {
                return;
            }

            DebugLogger.log("ITEM", "EN tooltip: " + text);

            // Get target language from config
            ModConfig config = ModConfig.getInstance();

            // Create translator if needed
            if (itemTranslator == null) {
                itemTranslator = TranslatorFactory.createDefaultTranslator();
            }

            // Translate
            itemTranslator.translate(text, config.targetLanguage).thenAccept(translation -> {
                // A null or empty translation leaves the HUD as it is, already hidden when this
                // hover began.
                if (translation != null && !translation.isEmpty()) {
                    String cleaned = stripFormatting(translation).trim();
                    client.execute(() -> {
                        // Shown only while this screen is open and the same item is hovered.
                        if (client.field_1755 == containerScreen && areItemsEqual(item, hoveredItem)) {
                            TranslationHud.showItemTranslation(cleaned);
                        }
                    });
                }
            }).exceptionally(ex -> {
                DebugLogger.logError("ITEM", "Translation failed", ex);
                return null;
            });

        } catch (Exception e) {
            DebugLogger.logError("ITEM", "Failed to extract tooltip", e);
        }
    }

    /**
     * Check if two item stacks are equal
     */
    private boolean areItemsEqual(class_1799 a, class_1799 b) {
        if (a == b)
            return true;
        // If method_7960 holds for both stacks they count as equal, and if it holds for only one
        // they differ. This is settled before the components are compared.
        if (a.method_7960() && b.method_7960())
            return true;
        if (a.method_7960() || b.method_7960())
            return false;

        // Compare items and their components, so a renamed or differently enchanted stack of the
        // same item counts as another item
        return class_1799.method_31577(a, b);
    }

    /**
     * Clear item translation state
     */
    private void clearItemState() {
        hoveredItem = class_1799.field_8037;
        itemHoverStartTime = 0;
        itemTranslationRequested = false;
    }

    // English lang lookup cache for translateKey → true English text
    private static Map<String, String> englishLangCache = null;

    private static Map<String, String> loadEnglishLang() {
        if (englishLangCache != null) return englishLangCache;
        // Assigned before loading. A failed load still leaves a cached, possibly empty map, and
        // loading is never retried.
        englishLangCache = new HashMap<>();
        try {
            class_310 client = class_310.method_1551();
            class_3300 resourceManager = client.method_1478();
            // Load all en_us.json files
            Map<class_2960, class_3298> resources = resourceManager.method_14488(
                    "lang/en_us.json", path -> true);
            int totalEntries = 0;
            for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
                try (InputStreamReader reader = new InputStreamReader(entry.getValue().method_14482())) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> jsonEntry : json.entrySet()) {
                        // A value that getAsString rejects throws. The rest of that file is then
                        // skipped, but entries already added are kept.
                        englishLangCache.put(jsonEntry.getKey(), jsonEntry.getValue().getAsString());
                    }
                    totalEntries += json.size();
                    DebugLogger.log("ITEM", "Loaded " + json.size() + " entries from " + entry.getKey());
                } catch (Exception e) {
                    DebugLogger.logWarn("ITEM", "Failed to load lang: " + entry.getKey() + ": " + e.getMessage());
                }
            }
            DebugLogger.log("ITEM", "English lang cache ready: " + englishLangCache.size() + " unique entries from " + resources.size() + " files");
        } catch (Exception e) {
            DebugLogger.logError("ITEM", "Failed to load English lang", e);
        }
        return englishLangCache;
    }

    /**
     * Get the English text of a Text node by resolving translate keys directly.
     * Bypasses client language setting so we always translate from English.
     * Falls back to getString() if key not found in lang file.
     */
    private static String getTextInEnglish(class_2561 text) {
        if (text == null) return "";
        try {
            if (text.method_10851() instanceof class_2588 ttc) {
                String key = ttc.method_11022();
                Map<String, String> lang = loadEnglishLang();
                String enText = lang.get(key);
                if (enText != null) {
                    // Parts appended after the key, such as an enchantment's level, follow it in
                    // English too.
                    StringBuilder siblings = new StringBuilder();
                    for (class_2561 sibling : text.method_10855()) siblings.append(getTextInEnglish(sibling));
                    Object[] args = ttc.method_11023();
                    // Text arguments are resolved to English recursively. Other arguments go to
                    // String.format as they are.
                    if (args != null && args.length > 0) {
                        Object[] resolved = new Object[args.length];
                        for (int i = 0; i < args.length; i++) {
                            if (args[i] instanceof class_2561 argText) {
                                resolved[i] = getTextInEnglish(argText);
                            } else {
                                resolved[i] = args[i];
                            }
                        }
                        try {
                            // For example, "Level %s" with argument 5 gives "Level 5". A template
                            // that String.format rejects is returned raw.
                            return String.format(enText, resolved) + siblings;
                        } catch (Exception e) {
                            return enText + siblings;
                        }
                    }
                    return enText + siblings;
                } else {
                    // Missing keys and non-translatable nodes fall back to getString, so such
                    // lines need not be English.
                    DebugLogger.log("ITEM", "Key not in EN lang: " + key + " -> fallback to getString()");
                }
            }
        } catch (Exception e) {
            DebugLogger.logError("ITEM", "getTextInEnglish failed", e);
        }
        return text.getString();
    }

    /**
     * Clean text for translation: remove formatting, obfuscated characters, and garbage
     */
    private static String sanitizeForTranslation(String input) {
        // Order matters here. § counts as Unicode punctuation and would survive the character
        // filter, so codes are removed first. NFC comes before the filter so accented letters stay
        // single letters rather than separate marks that the filter drops.
        String s = input;
        // Remove Minecraft formatting codes (§a, §b, etc.)
        s = s.replaceAll("§[0-9a-fk-or]", "");
        // Normalize to NFC
        s = Normalizer.normalize(s, Normalizer.Form.NFC);
        // Only keep letters, numbers, punctuation, currency/math symbols and whitespace
        s = s.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{Sc}\\p{Sm}\\n\\r\\t]", "");
        // For example, "Item 1234567" becomes "Item ".
        s = s.replaceAll("\\d{6,}", ""); // drop very long digit runs
        s = s.replaceAll("&\\s*#\\s*\\d+", ""); // drop HTML-like numeric entities if present
        // Drop text that is only a long number
        if (s.replaceAll("[\\s\\-\\.]", "").matches("\\d{4,}")) {
            return "";
        }
        // Drop strings dominated by repeated single characters (e.g., "xxxxxx")
        String collapsed = s.replaceAll("(.)\\1{3,}", "$1");
        // Runs of four or more identical characters collapse to one. A 20-char "xxxx…" collapses
        // to "x", which is 1 < max(2, 2), so it is dropped.
        if (!s.isBlank() && collapsed.length() < Math.max(2, s.length() / 10)) {
            return "";
        }
        // Trim
        s = s.trim();
        // Caps each tooltip line at 2000 chars after trimming.
        if (s.length() > 2000) {
            s = s.substring(0, 2000);
        }
        return s;
    }

    /**
     * Strip Minecraft formatting codes, control characters, and normalize to readable text.
     * For client-side display only.
     */
    private static String stripFormatting(String input) {
        String s = input;
        // Remove Minecraft formatting codes (§a, §b, etc.)
        s = s.replaceAll("§[0-9a-fk-or]", "");
        // Remove control and other invisible characters except newline, carriage return, tab
        s = s.replaceAll("[\\p{C}&&[^\\n\\r\\t]]", "");
        // Replace cedilla/tilde letters with plain ones (ç -> c, ã -> a)
        s = s.replace("ç", "c");
        s = s.replace("ã", "a");
        s = s.replace("Ç", "C");
        s = s.replace("Ã", "A");
        // Strip combining marks
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        // After NFD every accent is a separate \p{M} mark, so this turns "é" into "e". The ç and ã
        // replacements above have already run.
        s = s.replaceAll("\\p{M}", "");
        return s;
    }

    /**
     * Runs one capture and translation per enabled area, each on its own future, with results
     * applied per area id.
     */
    private static void translateOnce(class_310 client) {
        ModConfig config = ModConfig.getInstance();
        List<ModConfig.SelectionArea> areas = config.getEnabledAreas();
        if (areas.isEmpty()) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§cNo enabled capture areas configured."), true);
            }
            return;
        }
        // A single service instance is shared by all areas of one key press.
        TranslationService service = new TranslationService();
        for (ModConfig.SelectionArea area : areas) {
            // Syncs each area's overlay from config before its capture starts.
            TranslationHud.syncFromConfig(area);
            String areaId = area.id;
            DebugLogger.log("ONCE", "One-shot translate for: " + area.name);
            service.captureAndTranslate(area).thenAccept(result -> {
                if (result.success) {
                    TranslationHud.setTranslation(areaId, result.translatedText);
                    TranslationHud.setOriginalText(areaId, result.originalText);
                } else {
                    TranslationHud.setError(areaId, result.error);
                }
            }).exceptionally(ex -> {
                // Every exceptional completion is reported as "ocr.error.network", whatever the
                // cause.
                TranslationHud.setError(areaId, "ocr.error.network");
                return null;
            });
        }
    }
}
