/*
 * Tests TranslationHud's static overlay store. It covers expiry of translations, errors and the
 * item overlay; error precedence in the private getDisplayText; opacity; dragging; hit testing;
 * and word wrapping. Overlays are looked up by id with overlay(), and private helpers and static
 * fields are reached through call and setStatic.
 */
package org.evretra.wynnpluslanguages.client.hud;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TranslationHudTest {
    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void translationsErrorsAndItemOverlayExpireOnTheirOwnClocks() {
        TranslationHud.setTranslation("a", "Hola");
        TranslationHud.OverlayState state = overlay("a");
        assertFalse(state.isExpired());
        // A translation expires once its last update is more than 6 seconds old.
        state.lastUpdateTime = System.currentTimeMillis() - 6001;
        assertTrue(state.isExpired());

        TranslationHud.setError("b", "ocr.error.timeout");
        TranslationHud.OverlayState error = overlay("b");
        assertFalse(error.isExpired());
        // An error lasts 4 seconds, and checking expiry after that resets errorTime to 0.
        error.errorTime = System.currentTimeMillis() - 4001;
        assertTrue(error.isExpired());
        assertEquals(0, error.errorTime);

        TranslationHud.showItemTranslation("Espada");
        TranslationHud.OverlayState item = overlay(TranslationHud.ITEM_OVERLAY_ID);
        // The item overlay ignores lastUpdateTime and follows only the static itemOverlayExpiry.
        item.lastUpdateTime = 0;
        assertFalse(item.isExpired());
        setStatic(TranslationHud.class, "itemOverlayExpiry", System.currentTimeMillis() - 1);
        assertTrue(item.isExpired());
    }

    @Test
    void errorTakesPrecedenceUntilATranslationArrives() {
        TranslationHud.setTranslation("a", "Hola");
        TranslationHud.setOriginalText("a", "Hello");
        // Setting an error clears the stored translation, and the error key is shown as its
        // readable message.
        TranslationHud.setError("a", "ocr.error.timeout");
        assertEquals("OCR request timed out", call(TranslationHud.class, "getDisplayText", overlay("a")));
        assertEquals("", overlay("a").translatedText);
        // A literal backslash-n in a new translation becomes a real line break, and the
        // translation takes over from the error.
        TranslationHud.setTranslation("a", "Line\\nbreak");
        assertEquals("Line\nbreak", call(TranslationHud.class, "getDisplayText", overlay("a")));
        // An inactive overlay shows nothing.
        TranslationHud.setActive("a", false);
        assertEquals("", call(TranslationHud.class, "getDisplayText", overlay("a")));

        TranslationHud.setError("b", "ocr.error.timeout");
        // After a translation, a new error restarts the error clock, so the 5-second aging applied
        // earlier has no effect.
        overlay("b").errorTime -= 5000;
        TranslationHud.setTranslation("b", "Hola");
        TranslationHud.setError("b", "ocr.error.timeout");
        assertFalse(overlay("b").isExpired());
    }

    @Test
    void opacityScalesOnlyTheAlpha() {
        // Only the top byte is scaled: 0x66 times 0.5 is 0x33. Opacity 0.0 zeroes the alpha but
        // keeps the colour bytes.
        assertEquals(0x33000000, call(TranslationHud.class, "applyOpacity", 0x66000000, 0.5f));
        assertEquals(0x0055FF55, call(TranslationHud.class, "applyOpacity", 0xFF55FF55, 0.0f));
    }

    @Test
    void dragKeepsTheGrabOffsetAndHitTestUsesTheWrappedBox() {
        TranslationHud.setTranslation("a", "aaaa bbbb cccc dddd eeee ffff gggg hhhh");
        TranslationHud.OverlayState state = overlay("a");
        state.posX = 10;
        state.posY = 10;
        state.maxWidth = 100;
        // With maxWidth 100 the text wraps onto several lines, so y 40 still hits the box, while x
        // 150 lies beyond the wrapped width.
        assertEquals("a", TranslationHud.getOverlayAtPosition(20, 40));
        assertNull(TranslationHud.getOverlayAtPosition(150, 15));

        // The grab at (15, 17) is offset (5, 7) from (10, 10), so dragging to (100, 100) places
        // the overlay at (95, 93).
        TranslationHud.startDrag("a", 15, 17);
        TranslationHud.updateDrag(100, 100);
        TranslationHud.endDrag();
        assertEquals(95, state.posX);
        assertEquals(93, state.posY);
        assertFalse(TranslationHud.isDragging());

        // The grab offset is again (5, 7); moving to (2, 3) would give (-3, -4), which is clamped
        // to (0, 0).
        TranslationHud.startDrag("a", 100, 100);
        TranslationHud.updateDrag(2, 3);
        TranslationHud.endDrag();
        assertEquals(0, state.posX);
        assertEquals(0, state.posY);
    }

    @Test
    void wordsWiderThanTheLineAreBrokenByCharacters() {
        List<String> lines = new ArrayList<>();
        // At width 60, ab takes its own line and the 25 x's are broken into pieces of 10, 10 and
        // 5.
        call(TranslationHud.class, "wrapLine", client.field_1772, "ab " + "x".repeat(25), 60, lines);
        assertEquals(List.of("ab", "xxxxxxxxxx", "xxxxxxxxxx", "xxxxx"), lines);
    }
}
