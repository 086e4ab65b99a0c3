/*
 * Drives AreaSelectionScreen with simulated clicks, drags, scrolls and key presses at fixed screen
 * coordinates, so these numbers pin down where the rows and buttons sit. After each interaction
 * the test reads either the config or the screen's private fields through get.
 */
package org.evretra.wynnpluslanguages.client.gui;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class AreaSelectionScreenTest {
    private ModConfig config;

    @BeforeEach
    void setUp() {
        reset();
        config = ModConfig.getInstance();
    }

    /**
     * Passes a new screen to method_1507 and ticks once before the test interacts with it.
     */
    private void open() {
        client.method_1507(new AreaSelectionScreen());
        tick();
    }

    @Test
    void rowButtonsToggleResizeAndDelete() {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.STATIC);
        open();
        // In the first area row at y 92, the buttons at x 150, 190, 270 and 350 toggle enabled,
        // switch the type, start a resize and delete the area.
        click(150, 92);
        assertFalse(area.enabled);
        click(190, 92);
        assertEquals(ModConfig.AreaType.SCROLLING, area.areaType);
        click(270, 92);
        // After the resize button, a drag from (60, 90) to (10, 20) sets the area to x 10, y 20,
        // width 50, height 70. The overlay follows to x 10, y 100, since 20 + 70 + 10 = 100.
        drag(60, 90, 10, 20);
        assertArrayEquals(new int[] {10, 20, 50, 70, 10, 100},
            new int[] {area.x, area.y, area.width, area.height, area.overlay.posX, area.overlay.posY});
        click(350, 92);
        assertTrue(config.selectionAreas.isEmpty());
    }

    @Test
    void wheelScrollsALongListWithinItsEnd() {
        for (int i = 0; i < 7; i++) addArea(ModConfig.AreaType.STATIC);
        open();
        scroll(320, 150, -1);
        assertEquals(1, get(client.field_1755, "scrollOffset"));
        // With seven areas the list scrolls at most two rows, so a large wheel step stops at
        // offset 2.
        scroll(320, 150, -5);
        assertEquals(2, get(client.field_1755, "scrollOffset"));
    }

    @Test
    void leavingGoesToTheParentOrANewConfigScreen() {
        open();
        // Escape, with no parent given, leads to a new ConfigScreen. Its Areas button and then
        // Back to config must return to that same instance.
        key(GLFW.GLFW_KEY_ESCAPE);
        ConfigScreen config = (ConfigScreen) client.field_1755;
        clickButton("Areas");
        tick();
        clickButton("Back to config");
        assertSame(config, client.field_1755);
    }

    @Test
    void itemRowEditOpensTheItemOverlaySettings() {
        open();
        // The item row's edit button opens the overlay settings for ITEM_OVERLAY_ID.
        click(235, 50);
        assertEquals(ModConfig.ITEM_OVERLAY_ID, get(client.field_1755, "areaId"));
    }

    @Test
    void importCodesMustBeSixDigitsAndKnown() {
        open();
        clickButton("Import Area");
        // Input containing a non-digit is rejected locally with a fixed message.
        type("12a");
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals("Enter exactly 6 digits", get(client.field_1755, "importStatusMessage"));
        for (int i = 0; i < 3; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        // A well-formed but unknown code goes to the lookup and fails asynchronously.
        type("654321");
        key(GLFW.GLFW_KEY_ENTER);
        assertTrue(await(() -> "Not found or wrong code/username".equals(get(client.field_1755, "importStatusMessage"))));

        client.method_1507(new CachePage(null));
        clickButton("Import Cache");
        // Seven typed digits still lead to a lookup; one backspace then leaves too few digits for
        // the six-digit check.
        type("1234567");
        key(GLFW.GLFW_KEY_ENTER);
        assertTrue(await(() -> "Not found or wrong code/username".equals(get(client.field_1755, "importStatusMessage"))));
        key(GLFW.GLFW_KEY_BACKSPACE);
        key(GLFW.GLFW_KEY_ENTER);
        assertEquals("Enter exactly 6 digits", get(client.field_1755, "importStatusMessage"));
    }
}
