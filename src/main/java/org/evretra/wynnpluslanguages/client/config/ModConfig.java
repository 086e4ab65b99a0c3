/*
 * Holds the mod's client settings in one shared instance that Gson reads from and writes to a
 * pretty-printed JSON file in the Fabric config directory. getInstance loads lazily on its first
 * call. It parses the file when it exists. If the file is absent, fails to parse or yields null,
 * it parses the bundled default resource and writes that to disk. If that also fails, it falls
 * back to the field initializers. After each parse, null lists and overlay objects are replaced so
 * callers need no null checks. The area helpers change selectionAreas in place and save at once.
 */
package org.evretra.wynnpluslanguages.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.evretra.wynnpluslanguages.client.DebugLogger;

@Environment(EnvType.CLIENT)
public class ModConfig {

    /**
     * Fixed key matched exactly by isItemOverlay, unlike SelectionArea ids, which are random UUID
     * strings.
     */
    public static final String ITEM_OVERLAY_ID = "_item_translation";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("wynnpluslanguages.json");

    /**
     * Null until the first getInstance call; after that every caller gets and edits this same
     * object.
     */
    private static ModConfig instance;

    // ── Enums ──────────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public enum TranslationApi {
        DEEPL,
        GOOGLE_WEB
    }

    @Environment(EnvType.CLIENT)
    public enum AreaType {
        STATIC,
        SCROLLING
    }

    // ── Nested classes ─────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public static class OverlaySettings {
        /**
         * -1 is only the default here; addSelectionArea replaces both coordinates with a position
         * derived from the new area.
         */
        @SerializedName("pos_x") public int posX = -1;
        @SerializedName("pos_y") public int posY = -1;
        @SerializedName("scale") public float scale = 1.0f;
        @SerializedName("text_color") public int textColor = 0xFF55FF55;
        /**
         * Colors are packed 0xAARRGGBB ints, so this background has alpha 0x66, which is 102 of
         * 255.
         */
        @SerializedName("bg_color") public int bgColor = 0x66000000;
        @SerializedName("border_color") public int borderColor = 0xFF555555;
        @SerializedName("opacity") public float opacity = 1.0f;
        @SerializedName("max_width") public int maxWidth = 400;
    }

    @Environment(EnvType.CLIENT)
    public static class SelectionArea {
        /**
         * Gson builds areas through the no-arg constructor, so this initializer runs before the
         * JSON is applied; an entry saved without an id gets a new random one on every load until
         * it is saved again.
         */
        @SerializedName("id") public String id = UUID.randomUUID().toString();
        @SerializedName("name") public String name = "Area";
        @SerializedName("x") public int x = 0;
        @SerializedName("y") public int y = 0;
        @SerializedName("width") public int width = 0;
        @SerializedName("height") public int height = 0;
        @SerializedName("enabled") public boolean enabled = true;
        @SerializedName("area_type") public AreaType areaType = AreaType.STATIC;
        /**
         * Null means the area has no overlay of its own; addSelectionArea always fills it in.
         */
        @SerializedName("overlay") public OverlaySettings overlay = null;

        public SelectionArea() {}

        public SelectionArea(String name, int x, int y, int width, int height) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /** Returns true if both width and height are greater than 10. */
        public boolean hasValidSize() {
            // Both checks are strict, so an area of 10x50 fails; getEnabledAreas drops such areas.
            return width > 10 && height > 10;
        }
    }

    // ── Config fields ──────────────────────────────────────────────────────────

    @SerializedName("target_language") public String targetLanguage = "pt-br";
    @SerializedName("realtime_interval_seconds") public int realtimeIntervalSeconds = 6;
    @SerializedName("ocr_space_api_key") public String ocrSpaceApiKey = "";
    @SerializedName("deepl_api_key") public String deeplApiKey = "";
    @SerializedName("active_translation_api") public TranslationApi activeTranslationApi = TranslationApi.GOOGLE_WEB;
    @SerializedName("realtime_enabled") public boolean realtimeEnabled = false;
    @SerializedName("selection_areas") public List<SelectionArea> selectionAreas = new ArrayList<>();
    @SerializedName("debug_chat_enabled") public boolean debugChatEnabled = false;

    /** Global default overlay style. */
    @SerializedName("default_overlay") public OverlaySettings defaultOverlay = new OverlaySettings();

    /** Overlay style for item translation. */
    @SerializedName("item_translation_overlay") public OverlaySettings itemOverlay = new OverlaySettings();

    // ── Singleton ──────────────────────────────────────────────────────────────

    private static final String DEFAULT_CONFIG_RESOURCE = "/wynnpluslanguages.default.json";

    /**
     * Gson also creates instances through this private constructor, so any key missing from the
     * JSON keeps the default below.
     */
    private ModConfig() {}

    public static ModConfig getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static ModConfig load() {
        DebugLogger.log("CONFIG", "Loading config from " + CONFIG_PATH);
        try {
            if (Files.exists(CONFIG_PATH)) {
                String json = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
                // Gson returns null for an empty file, which falls through to the bundled defaults
                // and overwrites that file.
                ModConfig config = GSON.fromJson(json, ModConfig.class);
                if (config != null) {
                    // An explicit JSON null overrides the initializer, so these fields are
                    // repaired after parsing.
                    if (config.selectionAreas == null) config.selectionAreas = new ArrayList<>();
                    if (config.defaultOverlay == null) config.defaultOverlay = new OverlaySettings();
                    if (config.itemOverlay == null) config.itemOverlay = new OverlaySettings();
                    DebugLogger.log("CONFIG", "Config loaded: " + config.selectionAreas.size() + " selection areas");
                    return config;
                }
            }
        } catch (Exception e) {
            // Any exception, a syntax error included, leads to createDefaultConfig, which saves
            // and so replaces the unreadable file.
            DebugLogger.logError("CONFIG", "Failed to load config", e);
        }
        DebugLogger.log("CONFIG", "Creating default config from bundled resource");
        return createDefaultConfig();
    }

    /**
     * Creates a default config by reading from the bundled default resource,
     * writes it to disk, and returns the instance.
     */
    private static ModConfig createDefaultConfig() {
        // The leading slash resolves from the classpath root; the stream is null if the resource
        // is absent.
        try (InputStream stream = ModConfig.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
            if (stream != null) {
                String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                ModConfig config = GSON.fromJson(json, ModConfig.class);
                if (config != null) {
                    if (config.selectionAreas == null) config.selectionAreas = new ArrayList<>();
                    if (config.defaultOverlay == null) config.defaultOverlay = new OverlaySettings();
                    if (config.itemOverlay == null) config.itemOverlay = new OverlaySettings();
                    // Writing at once means the next launch reads this file instead of the
                    // resource.
                    config.save();
                    DebugLogger.log("CONFIG", "Default config created and saved");
                    return config;
                }
            }
        } catch (Exception e) {
            DebugLogger.logError("CONFIG", "Failed to create default config from resource", e);
        }
        // Fallback to plain defaults if the resource is missing or unreadable
        return new ModConfig();
    }

    /**
     * Errors are logged, not thrown, so a failed write leaves changes only in memory.
     */
    public void save() {
        try {
            // Creates the config directory if it is missing, because writeString does not create
            // parent directories.
            Files.createDirectories(CONFIG_PATH.getParent());
            String json = GSON.toJson(this);
            Files.writeString(CONFIG_PATH, json, StandardCharsets.UTF_8);
            DebugLogger.log("CONFIG", "Config saved successfully");
        } catch (IOException e) {
            DebugLogger.logError("CONFIG", "Failed to save config", e);
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    public SelectionArea addSelectionArea(String name, int x, int y, int width, int height) {
        SelectionArea area = new SelectionArea(name, x, y, width, height);
        // Set default overlay position below the area
        area.overlay = new OverlaySettings();
        area.overlay.posX = x;
        // Places the overlay 10 pixels under the bottom edge: an area at (20,30) of 100x40 gets
        // its overlay at (20,80).
        area.overlay.posY = y + height + 10;
        selectionAreas.add(area);
        save();
        DebugLogger.log("CONFIG", "Added selection area: " + name +
            " [" + x + "," + y + " " + width + "x" + height + "] overlay at " +
            area.overlay.posX + "," + area.overlay.posY);
        return area;
    }

    public void removeSelectionArea(String id) {
        // Removes every area with this id and saves even when nothing matched.
        selectionAreas.removeIf(a -> a.id.equals(id));
        save();
        DebugLogger.log("CONFIG", "Removed selection area: " + id);
    }

    public SelectionArea getSelectionArea(String id) {
        // Returns the first area with this id, or null when none matches.
        return selectionAreas.stream()
            .filter(a -> a.id.equals(id))
            .findFirst()
            .orElse(null);
    }

    public List<SelectionArea> getEnabledAreas() {
        // Stream.toList gives an unmodifiable snapshot, so adding to it neither works nor changes
        // the config.
        return selectionAreas.stream()
            .filter(a -> a.enabled && a.hasValidSize())
            .toList();
    }

    /** Returns true if this overlay key is for item translation. */
    public static boolean isItemOverlay(String id) {
        // The constant is the receiver, so a null id returns false without a NullPointerException.
        return ITEM_OVERLAY_ID.equals(id);
    }
}
