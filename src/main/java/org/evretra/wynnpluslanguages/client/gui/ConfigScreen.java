/*
 * Builds a client-side settings screen that edits the shared ModConfig instance: target language,
 * OCR key, translation API, real-time interval, the real-time and debug-chat toggles, and buttons
 * that open the area and cache screens. method_25426 creates the widgets top to bottom from the
 * current config, each row 28 px below the last. Most edits stay in widget state and in this
 * screen's own fields until saveAndClose copies them into the config, saves it and returns to the
 * parent screen. The two toggles are different: they flip config fields at click time. Rendering,
 * clicks and scrolling go to LanguageDropdownWidget first, so its open list can cover and
 * intercept the controls beneath it.
 */
package org.evretra.wynnpluslanguages.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.config.ModConfig;

@Environment(EnvType.CLIENT)
public class ConfigScreen extends class_437 {
    /**
     * Screen switched back to by method_25419, which both Save and Cancel end in.
     */
    private final class_437 parent;

    private LanguageDropdownWidget targetLangDropdown;
    private class_342 targetLangField;
    private class_342 ocrApiKeyField;
    private class_342 intervalCustomField;

    /**
     * Position in TranslationApi.values() of the API shown on the cycle button; saveAndClose
     * writes the enum at this index back to the config.
     */
    private int selectedApiIndex = 0;

    private class_4185 apiCycleButton;
    private class_4185 realtimeToggle;
    private class_4185 debugToggle;

    private class_357 intervalSlider;
    private class_4185 intervalCustomizeButton;
    /**
     * True while the free-form number field replaces the slider; getIntervalSeconds uses it to
     * pick which of the two it reads.
     */
    private boolean customMode = false;
    /**
     * Slider position in 0..1, kept in step by the slider's callbacks so the interval can be read
     * without querying the widget.
     */
    private double intervalValue;

    public ConfigScreen(class_437 parent) {
        super(class_2561.method_43471("screen.wynnpluslanguages.config"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The button lambdas below capture this same instance, so their edits land in the shared
        // config.
        ModConfig config = ModConfig.getInstance();
        int centerX = this.field_22789 / 2;
        int y = 30;

        targetLangField = new class_342(this.field_22793, centerX - 100, y, 176, 20, class_2561.method_43470(""));
        targetLangField.method_1880(20);
        method_37063(targetLangField);
        // The dropdown is built around the text field and given the saved language as its starting
        // value; saveAndClose reads the choice back through getValue.
        targetLangDropdown = new LanguageDropdownWidget(targetLangField, config.targetLanguage);

        y += 28;
        String ocrKey = class_2561.method_43471("config.wynnpluslanguages.ocr_api_key").getString();
        ocrApiKeyField = new class_342(this.field_22793, centerX - 100, y, 200, 20, class_2561.method_43470(ocrKey));
        ocrApiKeyField.method_1852(config.ocrSpaceApiKey);
        method_37063(ocrApiKeyField);

        y += 28;
        ModConfig.TranslationApi[] apis = ModConfig.TranslationApi.values();
        // Finds where the saved API sits in enum order; if nothing matches, for example a null
        // value, the index stays 0.
        for (int i = 0; i < apis.length; i++) {
            if (apis[i] == config.activeTranslationApi) {
                this.selectedApiIndex = i;
                break;
            }
        }

        // Cycles through the APIs, skipping DeepL which is not available yet
        apiCycleButton = class_4185.method_46430(class_2561.method_30163("API: " + getApiDisplayName(apis[selectedApiIndex])), button -> {
            do {
                // Advances with wrap-around and keeps going while it lands on DEEPL, so from the
                // last index it wraps to 0 and moves on again if DEEPL is there.
                selectedApiIndex = (selectedApiIndex + 1) % apis.length;
            } while (apis[selectedApiIndex] == ModConfig.TranslationApi.DEEPL);
            button.method_25355(class_2561.method_30163("API: " + getApiDisplayName(apis[selectedApiIndex])));
        }).method_46434(centerX - 100, y, 200, 20).method_46431();
        method_37063(apiCycleButton);

        y += 28;
        // The starting position is clamped by secondsToSlider, so a saved value outside 10..22
        // starts the slider at an end. intervalValue starts equal to that position.
        intervalValue = secondsToSlider(config.realtimeIntervalSeconds);
        intervalSlider = new class_357(
                centerX - 100, y, 155, 20,
                class_2561.method_43469("config.wynnpluslanguages.interval", config.realtimeIntervalSeconds),
                secondsToSlider(config.realtimeIntervalSeconds)
        ) {
            @Override
            protected void method_25346() {
                // Refreshes the label with the whole seconds for the new position, then records
                // the position for getIntervalSeconds.
                int seconds = sliderToSeconds(this.field_22753);
                this.method_25355(class_2561.method_43469("config.wynnpluslanguages.interval", seconds));
                intervalValue = this.field_22753;
            }

            @Override
            protected void method_25344() {
                // Records the position again when the value is applied, so intervalValue matches
                // the slider.
                intervalValue = this.field_22753;
            }
        };
        method_37063(intervalSlider);

        // Placed exactly over the slider; the customize button keeps only one of the two visible
        // at a time.
        intervalCustomField = new class_342(this.field_22793, centerX - 100, y, 155, 20, class_2561.method_43470("Custom"));
        intervalCustomField.method_1852(String.valueOf(config.realtimeIntervalSeconds));
        intervalCustomField.method_1880(3);
        // The filter admits only digits or an empty string. With the 3-character limit, the typed
        // value is at most 999 before getIntervalSeconds clamps it.
        intervalCustomField.method_1890(s -> s.isEmpty() || s.matches("\\d+"));
        // Starts hidden and inactive because customMode starts false.
        intervalCustomField.method_1862(false);
        intervalCustomField.method_1888(false);
        method_37063(intervalCustomField);

        // Switches between the slider and a free-form number field
        intervalCustomizeButton = class_4185.method_46430(class_2561.method_43471("config.wynnpluslanguages.interval_customize"), button -> {
            // Slider visibility and field visibility are flipped together from the same flag, so
            // exactly one of them shows.
            customMode = !customMode;
            intervalSlider.field_22764 = !customMode;
            intervalCustomField.method_1862(customMode);
            intervalCustomField.method_1888(customMode);
            if (!customMode) {
                // Leaving custom mode resets the field to the saved interval, which drops typed
                // digits; the slider value is then what gets saved.
                intervalCustomField.method_1852(String.valueOf(config.realtimeIntervalSeconds));
            }
        }).method_46434(centerX + 60, y, 60, 20).method_46431();
        method_37063(intervalCustomizeButton);

        y += 28;
        String realtimeText = config.realtimeEnabled ? "Real-time: ON" : "Real-time: OFF";
        realtimeToggle = class_4185.method_46430(class_2561.method_30163(realtimeText), button -> {
            // Writes straight into the config on click, unlike the fields above; Cancel leaves the
            // change in place.
            config.realtimeEnabled = !config.realtimeEnabled;
            button.method_25355(class_2561.method_30163(config.realtimeEnabled ? "Real-time: ON" : "Real-time: OFF"));
        }).method_46434(centerX - 100, y, 200, 20).method_46431();
        method_37063(realtimeToggle);

        y += 28;
        String debugText = config.debugChatEnabled ? "Debug Chat: ON" : "Debug Chat: OFF";
        debugToggle = class_4185.method_46430(class_2561.method_30163(debugText), button -> {
            config.debugChatEnabled = !config.debugChatEnabled;
            // Keeps DebugLogger in step with the flag just flipped.
            DebugLogger.toggleChat();
            button.method_25355(class_2561.method_30163(config.debugChatEnabled ? "Debug Chat: ON" : "Debug Chat: OFF"));
        }).method_46434(centerX - 100, y, 200, 20).method_46431();
        method_37063(debugToggle);

        y += 35;
        // The new screen gets this one as its parent, so closing it comes back here.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.wynnpluslanguages.areas"), button ->
                field_22787.method_1507(new AreaSelectionScreen(this))
        ).method_46434(centerX - 100, y, 200, 20).method_46431());

        y += 28;
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.wynnpluslanguages.cache_page"), button ->
                field_22787.method_1507(new CachePage(this))
        ).method_46434(centerX - 100, y, 200, 20).method_46431());

        y += 28;
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.wynnpluslanguages.save"), button ->
                saveAndClose()
        ).method_46434(centerX - 100, y, 200, 20).method_46431());

        y += 28;
        // Closes without copying any field values; only the toggles already flipped stay changed.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button ->
                method_25419()
        ).method_46434(centerX - 100, y, 200, 20).method_46431());
    }

    // Slider position 0..1 maps to 10..22 seconds
    private static double secondsToSlider(int seconds) {
        // Example: 16 seconds gives (16 - 10) / 12 = 0.5; 4 gives -0.5, clamped to 0; 30 gives
        // 1.67, clamped to 1.
        return Math.max(0.0, Math.min(1.0, (seconds - 10) / 12.0));
    }

    private static int sliderToSeconds(double value) {
        // Inverse mapping that truncates toward zero: 0.5 gives 6 + 10 = 16, and 1.0 gives 22.
        return (int) (value * 12) + 10;
    }

    private int getIntervalSeconds() {
        if (customMode) {
            try {
                // Clamped to 1..100, so "250" gives 100 and "0" gives 1. An empty field makes
                // parseInt throw, and the catch falls back to 10.
                return Math.max(1, Math.min(100, Integer.parseInt(intervalCustomField.method_1882())));
            } catch (NumberFormatException e) {
                return 10;
            }
        }
        return sliderToSeconds(intervalValue);
    }

    private void saveAndClose() {
        // Validation runs first; if it leaves a warning, the method returns before touching config
        // and the screen stays open showing it.
        targetLangDropdown.validateAndWarn();
        if (targetLangDropdown.hasWarning()) return;

        ModConfig config = ModConfig.getInstance();
        config.targetLanguage = targetLangDropdown.getValue();
        config.ocrSpaceApiKey = ocrApiKeyField.method_1882();
        ModConfig.TranslationApi[] apis = ModConfig.TranslationApi.values();
        config.activeTranslationApi = apis[selectedApiIndex];
        config.realtimeIntervalSeconds = getIntervalSeconds();
        // Persists every field, including the toggles flipped earlier on this screen.
        config.save();
        DebugLogger.log("CONFIG", "Settings saved from ConfigScreen");
        method_25419();
    }

    @Override
    public void method_25419() {
        // Switches screens only when the client reference is set; otherwise closing does nothing.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Title centred horizontally at y 10.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 10, 0xFFFFFFFF);

        int centerX = this.field_22789 / 2;
        // Labels sit 12 px above their controls, so the first one is at 18 for the field at 30.
        int y = 18;

        // Labels covered by the open dropdown list are skipped
        boolean dropdownOpen = targetLangDropdown != null && targetLangDropdown.isExpanded();
        // While the list is open it spans from 22 below the field's top to 142 further down. With
        // the field at y=30 that is 52..194, so the labels at y=102 and y=193 are skipped. When
        // closed, the top is MAX_VALUE and every label draws.
        int dropdownTop = dropdownOpen ? targetLangField.method_46427() + 22 : Integer.MAX_VALUE;
        int dropdownBottom = dropdownOpen ? dropdownTop + 140 + 2 : 0;

        // A label is drawn only if its 8 px band ends above the list top or starts at or below the
        // list bottom.
        if (y + 8 < dropdownTop || y >= dropdownBottom)
            drawFieldLabel(context, centerX - 100, y, class_2561.method_43471("config.wynnpluslanguages.target_language"));
        y += 28;
        if (y + 8 < dropdownTop || y >= dropdownBottom)
            drawFieldLabel(context, centerX - 100, y, class_2561.method_43471("config.wynnpluslanguages.ocr_api_key"));
        ModConfig config = ModConfig.getInstance();
        // Each label sits 12 above its control: the interval row comes after the API button, and
        // the areas button after the two toggles and a 35 px gap.
        y += 56;
        if (y + 8 < dropdownTop || y >= dropdownBottom)
            drawFieldLabel(context, centerX - 100, y, class_2561.method_43469("config.wynnpluslanguages.interval", getIntervalSeconds()));
        y += 91;
        // 193 is 12 above the areas button at 205 (rows at 30, 58, 86, 114, 142, 170, then the 35
        // px gap).
        if (y + 8 < dropdownTop || y >= dropdownBottom)
            drawFieldLabel(context, centerX - 100, y, class_2561.method_43470(config.selectionAreas.size() + " areas configured"));

        if (targetLangDropdown != null) {
            // Dropdown arrow button to the right of the language field
            int arrowX = targetLangField.method_46426() + targetLangField.method_25368();
            int arrowY = targetLangField.method_46427();
            boolean arrowHovered = mouseX >= arrowX && mouseX <= arrowX + 22 &&
                                  mouseY >= arrowY && mouseY <= arrowY + 20;
            context.method_25294(arrowX, arrowY, arrowX + 22, arrowY + 20, arrowHovered ? 0xFF444444 : 0xFF333333);
            context.method_51738(arrowX, arrowX + 21, arrowY, 0xFF666666);
            context.method_51738(arrowX, arrowX + 21, arrowY + 19, 0xFF666666);
            context.method_51742(arrowX, arrowY, arrowY + 19, 0xFF666666);
            context.method_51742(arrowX + 21, arrowY, arrowY + 19, 0xFF666666);
            int cx = arrowX + 11, cy = arrowY + 10;
            // Rows shrink by one pixel on each side going down, forming a down-pointing triangle.
            context.method_25294(cx - 4, cy - 2, cx + 4, cy - 1, 0xFFAAAAAA);
            context.method_25294(cx - 3, cy - 1, cx + 3, cy, 0xFFAAAAAA);
            context.method_25294(cx - 2, cy, cx + 2, cy + 1, 0xFFAAAAAA);
            context.method_25294(cx - 1, cy + 1, cx + 1, cy + 2, 0xFFAAAAAA);
            context.method_25294(cx, cy + 2, cx, cy + 3, 0xFFAAAAAA);

            // Drawn after the labels and arrow so the open list paints over them; the warning is
            // drawn last of all.
            targetLangDropdown.renderDropdown(context, mouseX, mouseY);
            targetLangDropdown.renderWarning(context);
        }
    }

    private void drawFieldLabel(class_332 context, int x, int y, class_2561 text) {
        context.method_27535(this.field_22793, text, x, y, 0xFFAAAAAA);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        if (targetLangDropdown != null) {
            int mx = (int) click.comp_4798(), my = (int) click.comp_4799();

            int arrowX = targetLangField.method_46426() + targetLangField.method_25368();
            int arrowY = targetLangField.method_46427();
            // Left button only, using the same inclusive bounds as the hover test in method_25394.
            if (click.method_74245() == 0 && mx >= arrowX && mx <= arrowX + 22 && my >= arrowY && my <= arrowY + 20) {
                targetLangDropdown.toggleExpanded();
                return true;
            }

            if (targetLangDropdown.isExpanded()) {
                // The open list gets the click first. An unconsumed left click collapses it and
                // then still reaches super, so the control underneath receives it too.
                if (targetLangDropdown.mouseClicked(mx, my, click.method_74245())) return true;
                if (click.method_74245() == 0) {
                    targetLangDropdown.collapse();
                }
            }
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (targetLangDropdown != null && targetLangDropdown.isExpanded()) {
            // While the list is open, vertical scrolling goes to it; if the list does not consume
            // it, normal handling applies.
            if (targetLangDropdown.mouseScrolled(verticalAmount)) return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private static String getApiDisplayName(ModConfig.TranslationApi api) {
        // An enum switch expression without a default must cover every constant, so adding a
        // TranslationApi value requires a case here.
        return switch (api) {
            case DEEPL -> "DeepL (Soon)";
            case GOOGLE_WEB -> "Google Translate";
        };
    }
}
