/*
 * Tests LanguageDropdownWidget built around a fresh class_342 text field. It covers how codes are
 * shown and read back, the unknown-code warning, the private filter and wheel scrolling.
 */
package org.evretra.wynnpluslanguages.client.gui;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_342;

import org.junit.jupiter.api.Test;

class LanguageDropdownWidgetTest {
    private static LanguageDropdownWidget widget(String code) {
        return new LanguageDropdownWidget(new class_342(client.field_1772, 0, 30, 176, 20, class_2561.method_43470("")), code);
    }

    @Test
    void codesAreShownWithTheirNameAndParsedBack() {
        LanguageDropdownWidget widget = widget("ES");
        // A code given in upper case is shown in lower case as "code - name", and getValue reads
        // the code back out.
        assertEquals("es - Spanish", widget.getTextField().method_1882());
        assertEquals("es", widget.getValue());
        widget.setValue("zh-tw");
        // zh-tw comes back as zh-TW, the casing used in the language list.
        assertEquals("zh-TW", widget.getValue());
    }

    @Test
    void unknownCodesWarnAndEditingClearsTheWarning() {
        LanguageDropdownWidget widget = widget("klingon");
        assertFalse(widget.hasWarning());
        // Construction alone never warns; only validateAndWarn does, and editing the text clears
        // the warning.
        widget.validateAndWarn();
        assertTrue(widget.hasWarning());
        widget.getTextField().method_1852("");
        assertFalse(widget.hasWarning());
        // Empty text is not treated as unknown, so it raises no warning.
        widget.validateAndWarn();
        assertFalse(widget.hasWarning());
    }

    @Test
    @SuppressWarnings("unchecked")
    void filterMatchesCodePrefixOrNameAndFallsBackToAll() {
        LanguageDropdownWidget widget = widget("en");
        // Filtering ignores case and also matches names: PORT finds only Portuguese.
        List<LanguageDropdownWidget.LanguageEntry> port = (List<LanguageDropdownWidget.LanguageEntry>) call(widget, "getFiltered", "PORT");
        assertEquals(List.of(new LanguageDropdownWidget.LanguageEntry("pt", "Portuguese")), port);
        List<?> all = (List<?>) call(widget, "getFiltered", "");
        // A query with no match returns the full list, the same as empty input.
        assertEquals(all, call(widget, "getFiltered", "qqq"));
        assertTrue(((List<?>) call(widget, "getFiltered", "zh")).size() == 2);
    }

    @Test
    void wheelScrollsTheOpenListWithinItsLength() {
        LanguageDropdownWidget widget = widget("en");
        // A collapsed widget does not consume the wheel.
        assertFalse(widget.mouseScrolled(-3));
        widget.toggleExpanded();
        widget.getTextField().method_1852("");
        assertTrue(widget.mouseScrolled(-3));
        assertEquals(3, get(widget, "scrollOffset"));
        // For the unfiltered list, the offset is clamped between 0 and 90.
        widget.mouseScrolled(-500);
        assertEquals(90, get(widget, "scrollOffset"));
        widget.mouseScrolled(500);
        assertEquals(0, get(widget, "scrollOffset"));
    }
}
