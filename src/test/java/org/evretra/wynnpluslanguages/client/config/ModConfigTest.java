/*
 * Checks how ModConfig loads, repairs and saves wynnpluslanguages.json in the test config
 * directory, along with its selection-area helpers. reload() clears the static instance so the
 * next getInstance reads the file again. Each test relies on this to prove what was persisted.
 */
package org.evretra.wynnpluslanguages.client.config;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModConfigTest {
    private final Path file = configDir().resolve("wynnpluslanguages.json");

    @BeforeEach
    void setUp() {
        reset();
    }

    private ModConfig reload() {
        setStatic(ModConfig.class, "instance", null);
        return ModConfig.getInstance();
    }

    @Test
    void damagedFileFallsBackToDefaultsAndIsRewritten() throws Exception {
        // Unparseable JSON falls back to the defaults (target pt-br, Google web API), and the file
        // is rewritten as a valid JSON object.
        Files.writeString(file, "{ not json");
        ModConfig config = reload();
        assertEquals("pt-br", config.targetLanguage);
        assertEquals(ModConfig.TranslationApi.GOOGLE_WEB, config.activeTranslationApi);
        assertTrue(JsonParser.parseString(Files.readString(file)).isJsonObject());
    }

    @Test
    void nullListsAndOverlaysAreRestoredOnLoad() throws Exception {
        // Explicit nulls for the area list and both overlays are replaced by fresh objects, while
        // the other fields still load.
        Files.writeString(file, "{\"target_language\":\"es\",\"selection_areas\":null,\"default_overlay\":null,\"item_translation_overlay\":null}");
        ModConfig config = reload();
        assertEquals("es", config.targetLanguage);
        assertNotNull(config.selectionAreas);
        assertNotNull(config.defaultOverlay);
        assertNotNull(config.itemOverlay);
        config.addSelectionArea("A", 1, 2, 30, 40);
        // addSelectionArea saves, so the reloaded config keeps the new area.
        assertEquals(1, reload().selectionAreas.size());
    }

    @Test
    void enabledAreasNeedTheFlagAndBothSidesOverTenPixels() {
        ModConfig config = ModConfig.getInstance();
        ModConfig.SelectionArea ok = config.addSelectionArea("ok", 0, 0, 11, 11);
        config.addSelectionArea("off", 0, 0, 50, 50).enabled = false;
        // A side of 10 pixels fails and 11 passes; a disabled area is left out whatever its size.
        config.addSelectionArea("thin", 0, 0, 10, 50);
        assertEquals(1, config.getEnabledAreas().size());
        assertSame(ok, config.getEnabledAreas().get(0));
    }

    @Test
    void addPlacesOverlayBelowTheAreaAndRemoveDropsItById() {
        ModConfig config = ModConfig.getInstance();
        ModConfig.SelectionArea area = config.addSelectionArea("A", 30, 30, 100, 50);
        assertEquals(30, area.overlay.posX);
        // The overlay starts at the area's x, 10 pixels below its bottom edge: 30 + 50 + 10 = 90.
        assertEquals(90, area.overlay.posY);
        assertSame(area, config.getSelectionArea(area.id));
        config.removeSelectionArea(area.id);
        assertNull(config.getSelectionArea(area.id));
        // Removal is saved as well.
        assertTrue(reload().selectionAreas.isEmpty());
    }
}
