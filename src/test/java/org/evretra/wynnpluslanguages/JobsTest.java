/*
 * Drives the mod end to end through the shared TestGame, one test per feature. Each test presses
 * keys, clicks and drags at GUI coordinates, then checks config fields, saved JSON, chat lines or
 * HUD overlays. OCR, translation and share requests reach the local handler in TestGame; tests
 * swap its reply function and read its request logs. Work that finishes in the background is
 * checked through await, which keeps ticking the game for up to ten seconds until the condition
 * holds.
 */
package org.evretra.wynnpluslanguages;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_342;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.client.main.Main;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.cache.TranslationCache;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.gui.AreaSelectionScreen;
import org.evretra.wynnpluslanguages.client.gui.CachePage;
import org.evretra.wynnpluslanguages.client.gui.ConfigScreen;
import org.evretra.wynnpluslanguages.client.gui.OverlaySettingsScreen;
import org.evretra.wynnpluslanguages.client.hud.TranslationHud;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** One test per job of the mod, driven the way the stand-in game drives it. */
class JobsTest {
    /**
     * The singleton the mod reads; tests change its fields directly and reset puts them back.
     */
    private ModConfig config;

    @BeforeEach
    void setUp() {
        // Clears the screen, areas, cache, HUD and service replies left by earlier tests, so test
        // order does not matter.
        reset();
        config = ModConfig.getInstance();
    }

    /**
     * Loads one options line from a temp file, giving an action a key binding it does not have by
     * default, as the O and R tests need.
     */
    private static void bind(String line) throws Exception {
        Path options = Files.createTempFile("options", ".txt");
        Files.writeString(options, line + "\n");
        Main.loadOptions(options);
    }

    @Test
    void startWritesBundledDefaultsAndRegistersKeys() throws Exception {
        // Both sides are parsed, so formatting differences between the bundled defaults and the
        // written file do not matter.
        try (InputStream defaults = ModConfig.class.getResourceAsStream("/wynnpluslanguages.default.json")) {
            assertEquals(JsonParser.parseString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8)),
                JsonParser.parseString(configAtStart));
        }
        // The mod registers exactly four key bindings under its own prefix.
        assertEquals(4, class_304.REGISTERED.stream().filter(k -> k.getTranslationKey().startsWith("key.wynnpluslanguages.")).count());
        assertTrue(Files.readString(configDir().resolve("wynnpluslanguages_debug.log")).contains("client initialized successfully"));
    }

    @Test
    void areaSelectionCreatesAnAreaByDragAndDiscardsSmallDrags() {
        // K opens the area selection screen.
        key(GLFW.GLFW_KEY_K);
        assertInstanceOf(AreaSelectionScreen.class, client.field_1755);
        clickButton("New Area");
        // Dragging up and to the left from (90,100) to (30,60) still stores the top-left corner
        // 30,60 and the size 60x40.
        drag(90, 100, 30, 60);
        assertEquals(1, config.selectionAreas.size());
        ModConfig.SelectionArea area = config.selectionAreas.get(0);
        assertArrayEquals(new int[] {30, 60, 60, 40}, new int[] {area.x, area.y, area.width, area.height});
        assertTrue(said("[ACTION BAR] Selection saved: 30, 60 (60x40)"));

        clickButton("New Area");
        // This 10x50 drag is rejected: no second area appears and the selection is cleared.
        drag(100, 100, 110, 150);
        assertEquals(1, config.selectionAreas.size());
        assertTrue(said("[ACTION BAR] Selection cleared"));
    }

    @Test
    void areaSharedByCodeIsImportedBack() {
        addArea(ModConfig.AreaType.SCROLLING);
        client.method_1507(new AreaSelectionScreen());
        tick();
        // Shares the only area; the code comes back from the local /kv handler in the background,
        // hence the await on shareCodeText.
        click(315, 92);
        assertTrue(await(() -> get(client.field_1755, "shareCodeText") != null));
        String code = (String) get(client.field_1755, "shareCodeText");
        assertTrue(code.matches("\\d{6}"));
        key(GLFW.GLFW_KEY_ESCAPE);

        // The imported copy is appended at index 1, named with an "(imported)" suffix and keeping
        // the SCROLLING type.
        clickButton("Import Area");
        type(code);
        key(GLFW.GLFW_KEY_ENTER);
        assertTrue(await(() -> "Imported: Area SCROLLING".equals(get(client.field_1755, "importStatusMessage"))));
        ModConfig.SelectionArea imported = config.selectionAreas.get(1);
        assertEquals("Area SCROLLING (imported)", imported.name);
        assertEquals(ModConfig.AreaType.SCROLLING, imported.areaType);
    }

    @Test
    void configScreenPicksLanguageFromDropdownAndSaves() throws Exception {
        // Binds O to open the config screen.
        bind("key_key.wynnpluslanguages.open_config:key.keyboard.o");
        key(GLFW.GLFW_KEY_O);
        assertInstanceOf(ConfigScreen.class, client.field_1755);
        // The clicks reach the language dropdown and its text field; five backspaces clear it
        // before "Span" is typed, and the chosen entry stores the code es.
        click(300, 40);
        click(405, 40);
        for (int i = 0; i < 5; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("Span");
        click(300, 58);
        // Focuses the field that receives K8812, which the saved JSON below shows as the OCR key.
        click(300, 68);
        type("K8812");
        clickButton("Save");
        // Save closes the screen with no parent and writes wynnpluslanguages.json.
        assertNull(client.field_1755);
        assertEquals("es", config.targetLanguage);
        String saved = Files.readString(configDir().resolve("wynnpluslanguages.json"));
        assertTrue(saved.contains("\"target_language\": \"es\"") && saved.contains("\"ocr_space_api_key\": \"K8812\""));
    }

    @Test
    void translateNowShowsTranslationAndReusesTheCache() {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.STATIC);
        // T translates every area at once: the default OCR reply "Hello world" passes through the
        // Google handler, which prefixes the target language.
        key(GLFW.GLFW_KEY_T);
        assertTrue(await(() -> overlay(area.id) != null && "[pt-br] Hello world".equals(overlay(area.id).translatedText)));
        assertEquals("Hello world", overlay(area.id).originalText);

        // The OCR request count does not change on the second run, so it is served from the cache
        // without a new OCR call.
        int ocrCalls = ocrRequests.size();
        TranslationHud.clear();
        key(GLFW.GLFW_KEY_T);
        assertTrue(await(() -> overlay(area.id) != null && "[pt-br] Hello world".equals(overlay(area.id).translatedText)));
        assertEquals(ocrCalls, ocrRequests.size());
    }

    @Test
    void realTimeTranslatesStaticAreasAndMergesScrollingOnes() throws Exception {
        bind("key_key.wynnpluslanguages.toggle_realtime:key.keyboard.r");
        // A one-second interval keeps the real-time loop quick enough for the await timeouts.
        config.realtimeIntervalSeconds = 1;
        ModConfig.SelectionArea stat = addArea(ModConfig.AreaType.STATIC);
        ModConfig.SelectionArea scroll = ModConfig.getInstance().addSelectionArea("Scroll", 40, 200, 300, 80);
        scroll.areaType = ModConfig.AreaType.SCROLLING;
        ocr = form -> ok("the quest begins here");
        key(GLFW.GLFW_KEY_R);
        assertTrue(said("[ACTION BAR] Real-time translation enabled"));
        assertTrue(await(() -> overlay(stat.id) != null && "[pt-br] the quest begins here".equals(overlay(stat.id).translatedText)));
        // The scrolling area's overlay holds the text without the "[pt-br]" prefix, unlike the
        // static area's.
        assertTrue(await(() -> overlay(scroll.id) != null && "the quest begins here".equals(overlay(scroll.id).translatedText)));

        ocr = form -> ok("begins here and goes on");
        // Waits over three intervals, then draws a new scene so the captured picture differs and
        // the area is read again.
        Thread.sleep(3100);
        scene(0x884422);
        // The old text "the quest begins here" and the new "begins here and goes on" share "begins
        // here", and the overlay shows them merged once.
        assertTrue(await(() -> "the quest begins here and goes on".equals(overlay(scroll.id).translatedText)));
        key(GLFW.GLFW_KEY_R);
        assertTrue(said("[ACTION BAR] Real-time translation disabled"));
    }

    @Test
    void hoveredItemTooltipIsTranslatedFromEnglish() {
        // E opens the inventory; hovering at (245,146) points at the diamond sword that TestGame
        // put in it.
        key(GLFW.GLFW_KEY_E);
        assertInstanceOf(class_465.class, client.field_1755);
        move(245, 146);
        tick();
        // Each tooltip line is translated on its own and the results are joined with a newline.
        assertTrue(await(() -> overlay(TranslationHud.ITEM_OVERLAY_ID) != null
            && overlay(TranslationHud.ITEM_OVERLAY_ID).translatedText.equals("[pt-br] Diamond Sword\n[pt-br] A very sharp sword.")));
    }

    @Test
    void overlayIsDrawnHiddenByF1AndDraggedToAStoredPosition() throws Exception {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.STATIC);
        TranslationHud.syncFromConfig(area);
        TranslationHud.setTranslation(area.id, "Hola");
        tick();
        // GUI coordinates times two give window pixels; this samples a pixel 3 GUI units inside
        // the overlay's top-left corner.
        int x = (area.overlay.posX + 3) * 2, y = (area.overlay.posY + 3) * 2;
        int shown = client.method_1522().frame().getRGB(x, y);
        // F1 hides the HUD, so the sampled pixel changes; the second press shows it again before
        // the drag.
        key(GLFW.GLFW_KEY_F1);
        assertNotEquals(shown, client.method_1522().frame().getRGB(x, y));
        key(GLFW.GLFW_KEY_F1);

        // The drag moves by +50 and +20, so reaching 90,150 means the overlay started at 40,130;
        // endDrag also saves the config file.
        TranslationHud.startDrag(area.id, area.overlay.posX + 5, area.overlay.posY + 5);
        TranslationHud.updateDrag(area.overlay.posX + 55, area.overlay.posY + 25);
        TranslationHud.endDrag();
        assertEquals(90, area.overlay.posX);
        assertEquals(150, area.overlay.posY);
        assertTrue(Files.readString(configDir().resolve("wynnpluslanguages.json")).contains("\"pos_x\": 90"));
    }

    @Test
    void overlaySettingsSaveScaleAndPickedColour() {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.STATIC);
        client.method_1507(new AreaSelectionScreen());
        tick();
        // Opens the overlay settings for the single area row.
        click(235, 92);
        assertInstanceOf(OverlaySettingsScreen.class, client.field_1755);
        click(10 + 4 + 0.75 * 142, 35);
        // Opens the background colour editor, clears eight hex digits and types the ARGB value
        // 80FF0000.
        clickButton("BG: #000000");
        click(260, 160);
        for (int i = 0; i < 8; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("80FF0000");
        scroll(300, 100, 1);
        // Two saves are needed before the area list is back on screen.
        clickButton("Save");
        clickButton("Save");
        assertInstanceOf(AreaSelectionScreen.class, client.field_1755);
        assertEquals(0x85FF0000, area.overlay.bgColor);
        assertEquals(2.375f, area.overlay.scale, 0.01f);
        // The live HUD overlay takes the new colour too, not only the config.
        assertEquals(0x85FF0000, overlay(area.id).bgColor);
    }

    @Test
    void cachePageSharesDeletesClearsAndImports() {
        TranslationCache cache = TranslationCache.getInstance();
        // Two entries for pt-br, so Share All and the final import can be counted.
        cache.put("h1", "Hello", "Olá", "pt-br");
        cache.put("h2", "Bye", "Tchau", "pt-br");
        client.method_1507(new ConfigScreen(null));
        clickButton("Translation Cache");
        assertInstanceOf(CachePage.class, client.field_1755);
        // Shares one entry first, then shares all; only the Share All code is kept for the import.
        click(450, 44);
        assertTrue(await(() -> get(client.field_1755, "shareCodeText") != null));
        key(GLFW.GLFW_KEY_ESCAPE);
        clickButton("Share All");
        assertTrue(await(() -> get(client.field_1755, "shareCodeText") != null));
        String code = (String) get(client.field_1755, "shareCodeText");
        key(GLFW.GLFW_KEY_ESCAPE);

        // Deletes one entry.
        click(450, 101);
        assertEquals(1, cache.size());
        clickButton("Clear All");
        // Clear All takes effect only after this confirming click.
        click(280, 195);
        assertEquals(0, cache.size());

        clickButton("Import Cache");
        type(code);
        key(GLFW.GLFW_KEY_ENTER);
        // Importing the Share All code restores both entries, including "Tchau".
        assertTrue(await(() -> cache.size() == 2));
        assertTrue(cache.entrySet().stream().anyMatch(e -> e.getValue().translatedText.equals("Tchau")));
        // After the import, no class_342 widget is left among the screen's children.
        assertTrue(await(() -> ((List<?>) get(client.field_1755, class_437.class, "children")).stream().noneMatch(w -> w instanceof class_342)));
    }

    @Test
    void modMenuOpensConfigWithPauseScreenAsParent() {
        // Escape with no screen open shows the pause screen, kept here to check it becomes the
        // config screen's parent.
        key(GLFW.GLFW_KEY_ESCAPE);
        class_433 pause = (class_433) client.field_1755;
        clickButton("WynnPlusLanguages options");
        assertInstanceOf(ConfigScreen.class, client.field_1755);
        clickButton("Cancel");
        // Cancel returns to the very same pause screen instance.
        assertSame(pause, client.field_1755);
    }

    @Test
    void datagenCreatesOnePack() {
        // Data generation produces exactly one pack.
        assertEquals(1, Main.runDatagen());
    }

    @Test
    void deeplTranslatesWithKeyAndSaysWhenKeyIsMissing() {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.STATIC);
        config.activeTranslationApi = ModConfig.TranslationApi.DEEPL;
        config.deeplApiKey = DEEPL_KEY;
        key(GLFW.GLFW_KEY_T);
        // The DeepL handler echoes the target as PT-BR, so the code is upper-cased for this
        // service.
        assertTrue(await(() -> overlay(area.id) != null && "DeepL PT-BR: Hello world".equals(overlay(area.id).translatedText)));

        config.deeplApiKey = "";
        // The cache and HUD are cleared so the second run translates again instead of reusing the
        // first result.
        TranslationCache.getInstance().clear();
        TranslationHud.clear();
        key(GLFW.GLFW_KEY_T);
        assertTrue(await(() -> overlay(area.id) != null && "DeepL API key not configured".equals(overlay(area.id).translatedText)));
    }

    @Test
    void debugChatToggleSendsLogLinesToChat() {
        client.method_1507(new ConfigScreen(null));
        // Turns debug chat on; logged lines reach chat on the next tick.
        clickButton("Debug Chat: OFF");
        assertTrue(DebugLogger.isChatEnabled());
        DebugLogger.log("TEST", "visible in chat");
        tick();
        assertTrue(said("[CHAT] [") && said("[TEST] visible in chat"));

        net.minecraft.class_746 player = client.field_1724;
        // A line logged while there is no player is dropped, not held back for later.
        client.field_1724 = null;
        DebugLogger.log("TEST", "no player yet");
        client.field_1724 = player;
        tick();
        assertFalse(said("no player yet"));

        // Turning debug chat off again stops lines reaching chat.
        clickButton("Debug Chat: ON");
        client.field_1724.messages.clear();
        DebugLogger.log("TEST", "not in chat");
        tick();
        assertFalse(said("not in chat"));
    }
}
