/*
 * Drives ConfigScreen at fixed coordinates. setUp gives the config the target language es and
 * opens a fresh screen. The tests cover the realtime interval slider and custom field, label
 * placement read from rendered pixels, language validation on save, the API cycle button, and
 * wheel scrolling of the language list.
 */
package org.evretra.wynnpluslanguages.client.gui;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ConfigScreenTest {
    private ModConfig config;

    @BeforeEach
    void setUp() {
        reset();
        config = ModConfig.getInstance();
        config.targetLanguage = "es";
        client.method_1507(new ConfigScreen(null));
        tick();
    }

    @Test
    void sliderMapsToTenToTwentyTwoSecondsAndCustomIsClampedToAHundred() {
        // Clicking the slider's midpoint, at x = 220 + 4 + half of 147, gives 16 seconds, halfway
        // between 10 and 22.
        click(220 + 4 + 0.5 * 147, 120);
        clickButton("Save");
        assertEquals(16, config.realtimeIntervalSeconds);

        client.method_1507(new ConfigScreen(null));
        clickButton("Custom");
        // Whatever the typed 25a0 leaves in the custom field, the saved value is clamped to 100.
        click(300, 120);
        key(GLFW.GLFW_KEY_BACKSPACE);
        key(GLFW.GLFW_KEY_BACKSPACE);
        type("25a0");
        clickButton("Save");
        assertEquals(100, config.realtimeIntervalSeconds);
    }

    /**
     * Searches for any pixel equal to 0xFFAAAAAA in a band 9 units tall starting at y, over frame
     * x 440 to 639. The frame is read at twice the given y.
     */
    private static boolean labelDrawnAt(int y) {
        BufferedImage frame = client.method_1522().frame();
        for (int py = y * 2; py < (y + 9) * 2; py++) {
            for (int px = 440; px < 640; px++) {
                if (frame.getRGB(px, py) == 0xFFAAAAAA) return true;
            }
        }
        return false;
    }

    @Test
    void intervalAndAreaLabelsSitAboveTheirControls() {
        // Labels are expected at y 102 and y 193, and none at y 130.
        assertTrue(labelDrawnAt(102));
        assertTrue(labelDrawnAt(193));
        assertFalse(labelDrawnAt(130));
    }

    @Test
    void saveIsRefusedWhileTheLanguageIsUnknown() {
        // Erasing the language field and typing xx leaves an unknown code, so Save keeps the
        // screen open and leaves the config unchanged.
        click(300, 40);
        for (int i = 0; i < 20; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        type("xx");
        clickButton("Save");
        assertInstanceOf(ConfigScreen.class, client.field_1755);
        assertEquals("es", config.targetLanguage);
    }

    @Test
    void apiButtonSkipsDeepL() {
        config.activeTranslationApi = ModConfig.TranslationApi.DEEPL;
        client.method_1507(new ConfigScreen(null));
        // From DeepL, the button goes straight to Google Translate.
        clickButton("API: DeepL (Soon)");
        clickButton("API: Google Translate");
        clickButton("Save");
        assertEquals(ModConfig.TranslationApi.GOOGLE_WEB, config.activeTranslationApi);
    }

    @Test
    void wheelScrollsTheOpenLanguageList() {
        click(300, 40);
        // The second click, at x 405, expands the list; clearing the text shows the full list
        // before the wheel moves it down by two.
        click(405, 40);
        for (int i = 0; i < 20; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        scroll(300, 100, -2);
        LanguageDropdownWidget dropdown = (LanguageDropdownWidget) get(client.field_1755, "targetLangDropdown");
        assertTrue(dropdown.isExpanded());
        assertEquals(2, get(dropdown, "scrollOffset"));
    }
}
