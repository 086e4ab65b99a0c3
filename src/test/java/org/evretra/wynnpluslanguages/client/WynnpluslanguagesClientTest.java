/*
 * Calls private text helpers of WynnpluslanguagesClient through TestGame.call: tooltip sanitising,
 * formatting removal, English resolution of translatable text and item stack comparison.
 */
package org.evretra.wynnpluslanguages.client;

import static org.evretra.wynnpluslanguages.TestGame.call;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

class WynnpluslanguagesClientTest {
    private static String sanitize(String text) {
        // Passing the Class makes call invoke the static method.
        return (String) call(WynnpluslanguagesClient.class, "sanitizeForTranslation", text);
    }

    @Test
    void tooltipTextIsSanitisedBeforeTranslation() {
        // Each § code is removed along with the character after it.
        assertEquals("Hello World", sanitize("§aHello §cWorld"));
        // A trailing long number is dropped; text of only digits, or one letter repeated 40 times,
        // sanitises to empty.
        assertEquals("Item", sanitize("Item 1234567"));
        assertEquals("", sanitize("12 345"));
        assertEquals("", sanitize("x".repeat(40)));
        // Combining accents end up composed, and the snowman is removed.
        assertEquals("Épée", sanitize("E\u0301pe\u0301e\u2603"));
        // 2700 characters of input are cut to exactly 2000.
        assertEquals(2000, sanitize("a b".repeat(900)).length());
        // stripFormatting also removes accents.
        assertEquals("cao e", call(WynnpluslanguagesClient.class, "stripFormatting", "§lção é"));
    }

    @Test
    void translatableLinesResolveToEnglishWithTheirArguments() {
        class_2561 saved = class_2561.method_43469("chat.wynnpluslanguages.selection_saved",
            class_2561.method_43471("item.minecraft.bread"), 2, 3, 4);
        // Arguments are put into the English format, and nested translatable arguments are
        // resolved too.
        assertEquals("Selection saved: Bread, 2 (3x4)", call(WynnpluslanguagesClient.class, "getTextInEnglish", saved));
        // An unknown key comes back unchanged.
        assertEquals("no.such.key", call(WynnpluslanguagesClient.class, "getTextInEnglish", class_2561.method_43471("no.such.key")));
        assertEquals("plain", call(WynnpluslanguagesClient.class, "getTextInEnglish", class_2561.method_43470("plain")));
        class_2561 appended = class_2561.method_43471("item.minecraft.bread")
            .method_10852(class_2561.method_43470(" x")).method_10852(class_2561.method_43471("item.minecraft.compass"));
        // Appended parts are resolved and joined in order.
        assertEquals("Bread xCompass", call(WynnpluslanguagesClient.class, "getTextInEnglish", appended));
    }

    @Test
    void stacksOfOneItemWithOtherLoreAreDifferentItems() {
        class_2561 sword = class_2561.method_43471("item.minecraft.diamond_sword");
        WynnpluslanguagesClient mod = new WynnpluslanguagesClient();
        assertTrue((Boolean) call(mod, "areItemsEqual", new class_1799(sword, List.of("Sharp")), new class_1799(sword, List.of("Sharp"))));
        // Same name but different lore makes the stacks unequal.
        assertFalse((Boolean) call(mod, "areItemsEqual", new class_1799(sword, List.of("Sharp")), new class_1799(sword, List.of("Blunt"))));
    }
}
