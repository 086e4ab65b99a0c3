/*
 * Joins a text field supplied by the caller with a filterable, scrollable list of language codes
 * drawn below it. Callers forward rendering (renderDropdown, renderWarning) and input
 * (mouseClicked, mouseScrolled) to it. Each of these rebuilds the filtered list from the field's
 * current text through getTypedCode and getFiltered, so the field text is the only record of the
 * selection. Input changes the shared fields expanded, scrollOffset and the warning pair, and
 * rendering reads and clamps them. A warning set by validateAndWarn shows for four seconds unless
 * a text change or a selection clears it sooner.
 */
package org.evretra.wynnpluslanguages.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;

/**
 * A text field with a filterable language dropdown.
 * Fully encapsulates its own state (expanded, scroll, warnings) so callers
 * only need to delegate rendering and input events.
 */
@Environment(EnvType.CLIENT)
public class LanguageDropdownWidget {

    /**
     * Built once per widget; its order fixes the order of the dropdown rows and which entry
     * findByCode returns first.
     */
    private final List<LanguageEntry> languages;
    private final class_342 textField;

    /**
     * Controls both drawing of the list and whether clicks and scrolls are handled as list input.
     */
    private boolean expanded     = false;
    /**
     * Index into the filtered list of the first visible row; renderDropdown clamps it every frame
     * because the filter can shrink under it.
     */
    private int     scrollOffset = 0;
    /**
     * Null means no warning; otherwise shown until warningTime is WARNING_DURATION_MS old.
     */
    private String  warningMessage = null;
    private long    warningTime    = 0L;

    /**
     * With MAX_VISIBLE of 10 the list area is at most 140 px high, plus 1 px of border above and
     * below.
     */
    private static final int ENTRY_HEIGHT = 14;
    private static final int MAX_VISIBLE  = 10;
    private static final long WARNING_DURATION_MS = 4000;

    public LanguageDropdownWidget(class_342 textField, String initialCode) {
        this.textField = textField;
        this.languages = buildLanguageList();
        // Limit the field to 32 characters, room for the longest "code - name" label
        this.textField.method_1880(32);
        // Clear the warning as soon as the text changes
        this.textField.method_1863(s -> warningMessage = null);

        // Lookup ignores case, so "DE" is shown as "de - German"; an unknown code is shown as
        // typed so getValue still returns it.
        LanguageEntry entry = findByCode(initialCode);
        if (entry != null) {
            this.textField.method_1852(entry.code() + " - " + entry.name());
        } else {
            this.textField.method_1852(initialCode);
        }
    }

    // ── State accessors ──────────────────────────────────────────────────────

    public class_342 getTextField() { return textField; }

    public boolean isExpanded() { return expanded; }

    public void setExpanded(boolean expanded) { this.expanded = expanded; }

    /**
     * Resets scrolling so a reopened list starts at the top; setExpanded and collapse leave the
     * offset as it was.
     */
    public void toggleExpanded() { expanded = !expanded; scrollOffset = 0; }

    public void collapse() { expanded = false; }

    /** Returns just the language code (text before " - " separator). */
    public String getValue() { return getTypedCode(); }

    /**
     * Same formatting as the constructor: a known code becomes "code - name", anything else is
     * written raw.
     */
    public void setValue(String code) {
        LanguageEntry entry = findByCode(code);
        if (entry != null) {
            textField.method_1852(entry.code() + " - " + entry.name());
        } else {
            textField.method_1852(code);
        }
    }

    /**
     * Same time test as renderWarning, but without clearing an expired message.
     */
    public boolean hasWarning() {
        return warningMessage != null && System.currentTimeMillis() - warningTime < WARNING_DURATION_MS;
    }

    // ── Validation ───────────────────────────────────────────────────────────

    /**
     * Validates the current text and sets an appropriate warning.
     * Called when the dropdown is closed by a click outside it.
     */
    public void validateAndWarn() {
        String code = getTypedCode();
        // An empty field counts as valid and clears any warning.
        if (code.isEmpty()) {
            warningMessage = null;
            return;
        }
        LanguageEntry entry = findByCode(code);
        if (entry == null) {
            warningMessage = "\u00a7c\"" + code + "\" is not a valid language code";
            warningTime    = System.currentTimeMillis();
        } else {
            warningMessage = null;
        }
    }

    // ── Dropdown selection ───────────────────────────────────────────────────

    /** Fills the text field with the given entry and collapses the dropdown. */
    public void selectEntry(LanguageEntry entry) {
        textField.method_1852(entry.code() + " - " + entry.name());
        warningMessage = null;
        expanded = false;
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    /**
     * Renders the dropdown list if expanded, below the text field.
     */
    public void renderDropdown(class_332 context, int mouseX, int mouseY) {
        if (!expanded) return;

        String typed    = getTypedCode();
        List<LanguageEntry> filtered = getFiltered(typed);

        int fieldX  = textField.method_46426();
        int fieldY  = textField.method_46427();
        int fieldW  = textField.method_25368();
        // The list starts 22 px below the field's top; renderWarning draws at the same offset,
        // which works because mouseClicked collapses the list before validateAndWarn sets a
        // warning.
        int dropdownY = fieldY + 22;
        int visibleCount = Math.min(filtered.size(), MAX_VISIBLE);
        // For example 3 matches give 42 px of rows and a 44 px panel once the two border rows are
        // added.
        int totalHeight  = visibleCount * ENTRY_HEIGHT;

        // Background panel
        context.method_25294(fieldX, dropdownY,
                fieldX + fieldW, dropdownY + totalHeight + 2, 0xFF111111);
        // Border
        hLine(context, fieldX, fieldX + fieldW - 1, dropdownY,               0xFF555555);
        hLine(context, fieldX, fieldX + fieldW - 1, dropdownY + totalHeight + 1, 0xFF555555);
        vLine(context, fieldX, dropdownY, dropdownY + totalHeight + 1, 0xFF555555);
        vLine(context, fieldX + fieldW - 1, dropdownY, dropdownY + totalHeight + 1, 0xFF555555);

        // Keeps the offset within 0 to size minus visibleCount: with 25 matches it stays in 0..15,
        // and if typing cuts the matches to 4 it drops to 0.
        scrollOffset = Math.max(0, Math.min(filtered.size() - visibleCount, scrollOffset));
        int endIdx = Math.min(filtered.size(), scrollOffset + visibleCount);

        for (int i = scrollOffset; i < endIdx; i++) {
            LanguageEntry entry = filtered.get(i);
            // Rows begin 1 px down to leave the top border row visible.
            int entryY = dropdownY + 1 + (i - scrollOffset) * ENTRY_HEIGHT;
            boolean hovered  = mouseX >= fieldX && mouseX <= fieldX + fieldW
                    && mouseY >= entryY  && mouseY <  entryY + ENTRY_HEIGHT;
            // A row counts as selected when its code equals the typed code ignoring case; when it
            // is also hovered, the hover background wins but the text stays green.
            boolean selected = entry.code().equalsIgnoreCase(typed);

            if (hovered) {
                context.method_25294(fieldX + 1, entryY,
                        fieldX + fieldW - 1, entryY + ENTRY_HEIGHT, 0xFF335577);
            } else if (selected) {
                context.method_25294(fieldX + 1, entryY,
                        fieldX + fieldW - 1, entryY + ENTRY_HEIGHT, 0xFF2A2A44);
            }

            // Text colour gives selected priority over hovered, the reverse of the background
            // order above.
            int textColor = selected ? 0xFF55FF55 : hovered ? 0xFFFFFF55 : 0xFFCCCCCC;
            String label  = entry.code() + " - " + entry.name();
            context.method_25303(class_310.method_1551().field_1772,
                    label, fieldX + 4, entryY + 3, textColor);
        }

        // Scroll bar
        if (filtered.size() > MAX_VISIBLE) {
            int maxScroll = filtered.size() - MAX_VISIBLE;
            // Bar height scales with the visible share: 25 matches give 10 * 14 * 10 / 25 = 56 px,
            // never under 10 px.
            int barH = Math.max(10, visibleCount * ENTRY_HEIGHT * visibleCount / filtered.size());
            // maxScroll is positive here because the list is longer than MAX_VISIBLE; at offset 15
            // of 15 with a 56 px bar the bar sits at dropdownY + 1 + 84.
            int barY = dropdownY + 1 + (int)((float) scrollOffset / maxScroll * (totalHeight - barH));
            context.method_25294(fieldX + fieldW - 4, barY,
                    fieldX + fieldW - 1, barY + barH, 0xFF666666);
        }
    }

    /**
     * Renders the warning/error message below the text field if active.
     */
    public void renderWarning(class_332 context) {
        // An expired message is dropped here, so hasWarning also reports false afterwards.
        if (warningMessage != null
                && System.currentTimeMillis() - warningTime < WARNING_DURATION_MS) {
            context.method_25303(class_310.method_1551().field_1772,
                    warningMessage,
                    textField.method_46426(), textField.method_46427() + 22, 0xFFFF5555);
        } else {
            warningMessage = null;
        }
    }

    // ── Input handling ────────────────────────────────────────────────────────

    /** Returns true if the click was consumed by this widget. */
    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        // Only button 0 is handled; other buttons fall through to the caller.
        if (button != 0) return false;

        int fieldX = textField.method_46426();
        int fieldY = textField.method_46427();
        int fieldW = textField.method_25368();

        if (expanded) {
            String typed    = getTypedCode();
            List<LanguageEntry> filtered = getFiltered(typed);
            int dropdownY    = fieldY + 22;
            int visibleCount = Math.min(filtered.size(), MAX_VISIBLE);
            int totalHeight  = visibleCount * ENTRY_HEIGHT;

            // The hit area repeats the geometry of renderDropdown and must change with it.
            if (mouseX >= fieldX && mouseX <= fieldX + fieldW
                    && mouseY >= dropdownY && mouseY <= dropdownY + totalHeight + 1) {
                int endIdx = Math.min(filtered.size(), scrollOffset + visibleCount);
                // Uses scrollOffset as last clamped by renderDropdown to map the click to the row
                // drawn under the cursor.
                for (int i = scrollOffset; i < endIdx; i++) {
                    int entryY = dropdownY + 1 + (i - scrollOffset) * ENTRY_HEIGHT;
                    if (mouseY >= entryY && mouseY < entryY + ENTRY_HEIGHT) {
                        selectEntry(filtered.get(i));
                        return true;
                    }
                }
                // Clicks on the border or on empty space below the rows are still consumed so they
                // do not reach controls underneath.
                return true; // clicked inside panel but no entry
            }

            // Clicked outside both the dropdown and the field — close and validate
            if (!(mouseX >= fieldX && mouseX <= fieldX + fieldW
                    && mouseY >= fieldY && mouseY <= fieldY + 20)) {
                // Collapsing first means the warning appears in the space the list occupied.
                expanded = false;
                validateAndWarn();
                return true; // consumed
            }
        }

        // Click inside the text field
        if (mouseX >= fieldX && mouseX <= fieldX + fieldW
                && mouseY >= fieldY && mouseY <= fieldY + 20) {
            // Clicking the field focuses it but never opens the list; opening is left to the
            // caller through toggleExpanded or setExpanded.
            textField.method_25365(true);
            return true;
        }

        // Clicks elsewhere while collapsed are left for other widgets.
        return false;
    }

    /** Returns true if the scroll was consumed. */
    public boolean mouseScrolled(double verticalAmount) {
        if (!expanded) return false;
        String typed = getTypedCode();
        List<LanguageEntry> filtered = getFiltered(typed);
        int maxScroll = Math.max(0, filtered.size() - MAX_VISIBLE);
        // The cast truncates toward zero, so an amount of 1.0 moves up one row, -2.0 moves down
        // two, and 0.5 does nothing.
        scrollOffset = Math.max(0, Math.min(maxScroll,
                scrollOffset - (int) verticalAmount));
        return true;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private List<LanguageEntry> getFiltered(String typed) {
        List<LanguageEntry> filtered = new ArrayList<>();
        for (LanguageEntry e : languages) {
            // An entry matches if its code starts with the text or its name contains it, both
            // compared in lower case with Locale.ROOT; "zh" matches both Chinese entries.
            if (typed.isEmpty()
                    || e.code().toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT))
                    || e.name().toLowerCase(Locale.ROOT).contains(typed.toLowerCase(Locale.ROOT))) {
                filtered.add(e);
            }
        }
        // When nothing matches the whole list is shown, so a typo still offers choices, though no
        // row is highlighted as selected.
        if (filtered.isEmpty()) filtered.addAll(languages); // show all as fallback
        return filtered;
    }

    /**
     * Extracts the language code from the field text.
     * Handles both plain codes ("en") and the "code - name" format.
     */
    private String getTypedCode() {
        // "zh-TW - Chinese (Traditional)" yields "zh-TW", since the hyphen inside the code has no
        // spaces around it; dashIdx must be above 0 so text starting with the separator is
        // returned whole.
        String text = textField.method_1882().trim();
        int dashIdx = text.indexOf(" - ");
        if (dashIdx > 0) return text.substring(0, dashIdx).trim();
        return text;
    }

    /**
     * Linear scan ignoring case; returns null when no entry matches, which callers treat as an
     * unknown code.
     */
    private LanguageEntry findByCode(String code) {
        for (LanguageEntry e : languages) {
            if (e.code().equalsIgnoreCase(code)) return e;
        }
        return null;
    }

    /**
     * x2 is inclusive, so the fill ends at x2 + 1; vLine below treats y2 the same way.
     */
    private static void hLine(class_332 ctx, int x1, int x2, int y, int color) {
        ctx.method_25294(x1, y, x2 + 1, y + 1, color);
    }

    private static void vLine(class_332 ctx, int x, int y1, int y2, int color) {
        ctx.method_25294(x, y1, x + 1, y2 + 1, color);
    }

    // ── Language list ────────────────────────────────────────────────────────

    private static List<LanguageEntry> buildLanguageList() {
        // Display order of the dropdown follows insertion order here, sorted by English name for
        // most entries.
        List<LanguageEntry> list = new ArrayList<>();
        list.add(new LanguageEntry("af",    "Afrikaans"));
        list.add(new LanguageEntry("sq",    "Albanian"));
        list.add(new LanguageEntry("am",    "Amharic"));
        list.add(new LanguageEntry("ar",    "Arabic"));
        list.add(new LanguageEntry("hy",    "Armenian"));
        list.add(new LanguageEntry("az",    "Azerbaijani"));
        list.add(new LanguageEntry("eu",    "Basque"));
        list.add(new LanguageEntry("be",    "Belarusian"));
        list.add(new LanguageEntry("bn",    "Bengali"));
        list.add(new LanguageEntry("bs",    "Bosnian"));
        list.add(new LanguageEntry("bg",    "Bulgarian"));
        list.add(new LanguageEntry("ca",    "Catalan"));
        list.add(new LanguageEntry("ceb",   "Cebuano"));
        list.add(new LanguageEntry("zh",    "Chinese (Simplified)"));
        list.add(new LanguageEntry("zh-TW", "Chinese (Traditional)"));
        list.add(new LanguageEntry("hr",    "Croatian"));
        list.add(new LanguageEntry("cs",    "Czech"));
        list.add(new LanguageEntry("da",    "Danish"));
        list.add(new LanguageEntry("nl",    "Dutch"));
        list.add(new LanguageEntry("en",    "English"));
        list.add(new LanguageEntry("eo",    "Esperanto"));
        list.add(new LanguageEntry("et",    "Estonian"));
        list.add(new LanguageEntry("fi",    "Finnish"));
        list.add(new LanguageEntry("fr",    "French"));
        list.add(new LanguageEntry("gl",    "Galician"));
        list.add(new LanguageEntry("ka",    "Georgian"));
        list.add(new LanguageEntry("de",    "German"));
        list.add(new LanguageEntry("el",    "Greek"));
        list.add(new LanguageEntry("gu",    "Gujarati"));
        list.add(new LanguageEntry("ht",    "Haitian Creole"));
        list.add(new LanguageEntry("ha",    "Hausa"));
        list.add(new LanguageEntry("he",    "Hebrew"));
        list.add(new LanguageEntry("hi",    "Hindi"));
        list.add(new LanguageEntry("hu",    "Hungarian"));
        list.add(new LanguageEntry("is",    "Icelandic"));
        list.add(new LanguageEntry("id",    "Indonesian"));
        list.add(new LanguageEntry("ga",    "Irish"));
        list.add(new LanguageEntry("it",    "Italian"));
        list.add(new LanguageEntry("ja",    "Japanese"));
        list.add(new LanguageEntry("jv",    "Javanese"));
        list.add(new LanguageEntry("kn",    "Kannada"));
        list.add(new LanguageEntry("kk",    "Kazakh"));
        list.add(new LanguageEntry("km",    "Khmer"));
        list.add(new LanguageEntry("ko",    "Korean"));
        list.add(new LanguageEntry("ku",    "Kurdish"));
        list.add(new LanguageEntry("ky",    "Kyrgyz"));
        list.add(new LanguageEntry("lo",    "Lao"));
        list.add(new LanguageEntry("la",    "Latin"));
        list.add(new LanguageEntry("lv",    "Latvian"));
        list.add(new LanguageEntry("lt",    "Lithuanian"));
        list.add(new LanguageEntry("mk",    "Macedonian"));
        list.add(new LanguageEntry("mg",    "Malagasy"));
        list.add(new LanguageEntry("ms",    "Malay"));
        list.add(new LanguageEntry("ml",    "Malayalam"));
        list.add(new LanguageEntry("mt",    "Maltese"));
        list.add(new LanguageEntry("mi",    "Maori"));
        list.add(new LanguageEntry("mr",    "Marathi"));
        list.add(new LanguageEntry("mn",    "Mongolian"));
        list.add(new LanguageEntry("my",    "Myanmar (Burmese)"));
        list.add(new LanguageEntry("ne",    "Nepali"));
        list.add(new LanguageEntry("no",    "Norwegian"));
        list.add(new LanguageEntry("ny",    "Chichewa"));
        list.add(new LanguageEntry("or",    "Odia"));
        list.add(new LanguageEntry("ps",    "Pashto"));
        list.add(new LanguageEntry("fa",    "Persian"));
        list.add(new LanguageEntry("pl",    "Polish"));
        list.add(new LanguageEntry("pt",    "Portuguese"));
        list.add(new LanguageEntry("pa",    "Punjabi"));
        list.add(new LanguageEntry("ro",    "Romanian"));
        list.add(new LanguageEntry("ru",    "Russian"));
        list.add(new LanguageEntry("sm",    "Samoan"));
        list.add(new LanguageEntry("gd",    "Scots Gaelic"));
        list.add(new LanguageEntry("sr",    "Serbian"));
        list.add(new LanguageEntry("sn",    "Shona"));
        list.add(new LanguageEntry("sd",    "Sindhi"));
        list.add(new LanguageEntry("si",    "Sinhala"));
        list.add(new LanguageEntry("sk",    "Slovak"));
        list.add(new LanguageEntry("sl",    "Slovenian"));
        list.add(new LanguageEntry("so",    "Somali"));
        list.add(new LanguageEntry("es",    "Spanish"));
        list.add(new LanguageEntry("su",    "Sundanese"));
        list.add(new LanguageEntry("sw",    "Swahili"));
        list.add(new LanguageEntry("sv",    "Swedish"));
        list.add(new LanguageEntry("tg",    "Tajik"));
        list.add(new LanguageEntry("ta",    "Tamil"));
        list.add(new LanguageEntry("tt",    "Tatar"));
        list.add(new LanguageEntry("te",    "Telugu"));
        list.add(new LanguageEntry("th",    "Thai"));
        list.add(new LanguageEntry("tr",    "Turkish"));
        list.add(new LanguageEntry("tk",    "Turkmen"));
        list.add(new LanguageEntry("uk",    "Ukrainian"));
        list.add(new LanguageEntry("ur",    "Urdu"));
        list.add(new LanguageEntry("ug",    "Uyghur"));
        list.add(new LanguageEntry("uz",    "Uzbek"));
        list.add(new LanguageEntry("vi",    "Vietnamese"));
        list.add(new LanguageEntry("cy",    "Welsh"));
        list.add(new LanguageEntry("xh",    "Xhosa"));
        list.add(new LanguageEntry("yi",    "Yiddish"));
        list.add(new LanguageEntry("yo",    "Yoruba"));
        list.add(new LanguageEntry("zu",    "Zulu"));
        return list;
    }

    /**
     * code is what is matched, returned and highlighted; name is only shown and searched by
     * substring.
     */
    @Environment(EnvType.CLIENT)
    public record LanguageEntry(String code, String name) {}
}
