/*
 * Edits one overlay's position, scale, opacity, wrap width and three ARGB colors on working copies
 * held in this screen, and writes them back only when saved. The constructor picks the settings
 * object, either the shared item overlay or a selection area's overlay; when none is found, the
 * screen creates no controls and draws no preview. The sliders and buttons update the working
 * fields. The color buttons open an in-screen HSB picker whose state (cpHue, cpSat, cpBri,
 * cpAlpha) drives three textures that are rebuilt when marked dirty. Mouse presses go first to the
 * picker regions and then to dragging the preview box, and saving copies everything into
 * ModConfig, persists it and pushes it to TranslationHud.
 */
package org.evretra.wynnpluslanguages.client.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.hud.TranslationHud;

@Environment(EnvType.CLIENT)
public class OverlaySettingsScreen extends class_437 {

    /**
     * Screen that method_25419 switches back to, on both Save and Cancel.
     */
    private final class_437 parent;
    /**
     * Kept for the item-overlay check and as the log label when there is no area.
     */
    private final String areaId;
    /**
     * area is null for the item overlay. overlay is null when the id matches no area, and every
     * method that needs it returns early in that case.
     */
    private final ModConfig.SelectionArea area;
    private final ModConfig.OverlaySettings overlay;

    private class_357 scaleSlider;
    private class_357 opacitySlider;
    private class_357 maxWidthSlider;
    private class_4185 bgColorButton;
    private class_4185 textColorButton;
    private class_4185 borderColorButton;

    /**
     * Working values written by the slider overrides on every change and read only by the preview
     * and saveAndClose.
     */
    private double scaleValue;
    private double opacityValue;
    private double maxWidthValue;
    /**
     * ARGB ints with alpha in the top byte, edited through the picker via applyCpColor.
     */
    private int currentBgColor;
    private int currentTextColor;
    private int currentBorderColor;

    /**
     * Top-left corner of the preview box in screen coordinates. It becomes posX/posY on save.
     */
    private int previewX, previewY;
    private boolean draggingPreview = false;
    /**
     * Offset of the press point inside the box, so that dragging keeps the box under the cursor
     * instead of snapping its corner to the cursor.
     */
    private int dragOffsetX, dragOffsetY;

    /**
     * Split on the newline, and each part is wrapped separately, so the preview always starts on
     * two lines.
     */
    private static final String PREVIEW_TEXT = "Sample translated text\nExemplo de texto traduzido";

    // Color picker state
    private boolean colorPickerActive = false;
    /**
     * 0 = background, 1 = text, 2 = border. It decides which working color and button label
     * applyCpColor updates.
     */
    private int colorPickerTarget = 0;
    /**
     * Hue, saturation and brightness each run from 0 to 1, the same convention as Color.RGBtoHSB.
     * Alpha is kept separately as 0..255.
     */
    private float cpHue = 0f, cpSat = 1f, cpBri = 1f;
    private int cpAlpha = 255;
    private class_342 cpHexField;
    private class_342 cpRField, cpGField, cpBField, cpAField;
    /**
     * Set by a press inside a strip and cleared on release. While set, drag events keep editing
     * even after the cursor leaves the strip, because the values are clamped.
     */
    private boolean cpDraggingHue = false;
    private boolean cpDraggingSB = false;
    private boolean cpDraggingAlpha = false;
    /**
     * True while this class itself writes field text, so the text-change listeners return early
     * instead of re-parsing and feeding the value back.
     */
    private boolean cpUpdatingFields = false;

    // Color picker layout constants
    private static final int CP_PANEL_X = 200;
    /**
     * Resulting layout: panel at (200,25); hue strip x 205..217; SB box x 222..322; alpha strip x
     * 327..339, all starting at y 40; text fields from y 150.
     */
    private static final int CP_PANEL_Y = 25;
    private static final int CP_HUE_X = CP_PANEL_X + 5;
    private static final int CP_HUE_Y = CP_PANEL_Y + 15;
    private static final int CP_HUE_W = 12;
    private static final int CP_HUE_H = 100;
    private static final int CP_SB_X = CP_PANEL_X + 22;
    private static final int CP_SB_Y = CP_PANEL_Y + 15;
    private static final int CP_SB_SIZE = 100;
    private static final int CP_ALPHA_X = CP_PANEL_X + 127;
    private static final int CP_ALPHA_Y = CP_PANEL_Y + 15;
    private static final int CP_ALPHA_W = 12;
    private static final int CP_ALPHA_H = 100;
    private static final int CP_FIELDS_X = CP_PANEL_X + 5;
    private static final int CP_FIELDS_Y = CP_PANEL_Y + 125;

    // GPU texture state
    private class_1043 hueTex;
    /**
     * Each texture is created lazily at most once per screen instance, registered under a fixed
     * id, and drawn by that id in renderColorPicker.
     */
    private class_1043 sbTex;
    private class_1043 alphaTex;
    private class_1043 checkerTex;
    private class_2960 hueTexId;
    private class_2960 sbTexId;
    private class_2960 alphaTexId;
    private class_2960 checkerTexId;
    /**
     * The dirty flag forces the SB box to be rebuilt on the next frame. lastBuiltHue catches hue
     * changes. lastBuiltRgb of -1 means the hue strip has not been filled yet.
     */
    private boolean cpTexturesDirty = true;
    private float lastBuiltHue = -1f;
    private int lastBuiltRgb = -1;

    public OverlaySettingsScreen(class_437 parent, String areaId) {
        super(class_2561.method_43471("screen.wynnpluslanguages.overlay_settings"));
        this.parent = parent;
        this.areaId = areaId;
        // The item overlay has no selection area, so area stays null and saveAndClose takes the
        // item-overlay sync path.
        if (ModConfig.isItemOverlay(areaId)) {
            this.area = null;
            this.overlay = ModConfig.getInstance().itemOverlay;
        } else {
            this.area = ModConfig.getInstance().getSelectionArea(areaId);
            // An unknown id yields a null area and therefore a null overlay, which leaves the
            // screen inert apart from Cancel handling.
            this.overlay = area != null ? area.overlay : null;
        }
    }

    @Override
    protected void method_25426() {
        // Returns before any widget exists, so no controls are registered without an overlay.
        if (overlay == null) return;
        ModConfig.OverlaySettings ov = overlay;

        // A negative stored coordinate is treated as unset, and the preview starts at 10.
        previewX = ov.posX >= 0 ? ov.posX : 10;
        previewY = ov.posY >= 0 ? ov.posY : 10;

        // Controls form one column at x 10, each 20 tall and 24 apart, starting at y 30.
        int panelX = 10, y = 30;

        this.scaleValue = ov.scale;
        // The initial position is (scale - 0.5) / 2.5, so scale 1.0 gives 0.2. Both overrides map
        // field_22753 back as 0.5 + v * 2.5, which gives a range of 0.5 to 3.0.
        this.scaleSlider = new class_357(panelX, y, 150, 20,
                class_2561.method_30163(String.format("Scale: %.1fx", ov.scale)), (ov.scale - 0.5f) / 2.5f) {
            @Override
            protected void method_25346() {
                scaleValue = 0.5 + this.field_22753 * 2.5;
                method_25355(class_2561.method_30163(String.format("Scale: %.1fx", scaleValue)));
            }
            @Override
            protected void method_25344() {
                scaleValue = 0.5 + this.field_22753 * 2.5;
            }
        };
        method_37063(scaleSlider);
        y += 24;

        this.opacityValue = ov.opacity;
        // Opacity is used directly as the 0..1 position. The label truncates, so 0.755 shows as
        // 75%.
        this.opacitySlider = new class_357(panelX, y, 150, 20,
                class_2561.method_30163(String.format("Opacity: %d%%", (int)(ov.opacity * 100))), ov.opacity) {
            @Override
            protected void method_25346() {
                opacityValue = this.field_22753;
                method_25355(class_2561.method_30163(String.format("Opacity: %d%%", (int)(opacityValue * 100))));
            }
            @Override
            protected void method_25344() {
                opacityValue = this.field_22753;
            }
        };
        method_37063(opacitySlider);
        y += 24;

        this.maxWidthValue = ov.maxWidth;
        // Width maps linearly onto 100..1000. A stored 400 gives a position of 300/900 ≈ 0.333,
        // and the label shows the truncated integer.
        this.maxWidthSlider = new class_357(panelX, y, 150, 20,
                class_2561.method_30163(String.format("Width: %d", ov.maxWidth)), (ov.maxWidth - 100) / 900.0) {
            @Override
            protected void method_25346() {
                maxWidthValue = 100 + this.field_22753 * 900;
                method_25355(class_2561.method_30163(String.format("Width: %d", (int)maxWidthValue)));
            }
            @Override
            protected void method_25344() {
                maxWidthValue = 100 + this.field_22753 * 900;
            }
        };
        method_37063(maxWidthSlider);
        y += 24;

        this.currentBgColor = ov.bgColor;
        // The label shows only RGB because & 0xFFFFFF drops the alpha byte, so two colors
        // differing only in alpha look alike here.
        this.bgColorButton = class_4185.method_46430(
                class_2561.method_30163(String.format("BG: #%06X", ov.bgColor & 0xFFFFFF)),
                b -> openColorPicker(0)
        ).method_46434(panelX, y, 150, 20).method_46431();
        method_37063(bgColorButton);
        y += 24;

        this.currentTextColor = ov.textColor;
        this.textColorButton = class_4185.method_46430(
                class_2561.method_30163(String.format("Text: #%06X", ov.textColor & 0xFFFFFF)),
                b -> openColorPicker(1)
        ).method_46434(panelX, y, 150, 20).method_46431();
        method_37063(textColorButton);
        y += 24;

        this.currentBorderColor = ov.borderColor;
        this.borderColorButton = class_4185.method_46430(
                class_2561.method_30163(String.format("Border: #%06X", ov.borderColor & 0xFFFFFF)),
                b -> openColorPicker(2)
        ).method_46434(panelX, y, 150, 20).method_46431();
        method_37063(borderColorButton);
        // A 6 px larger gap separates the Save and Cancel pair from the editing controls.
        y += 30;

        // While the picker is open, this button only commits the picker color and closes the
        // picker (see saveAndClose). A second press saves.
        method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.wynnpluslanguages.save"),
                b -> saveAndClose()
        ).method_46434(panelX, y, 150, 20).method_46431());
        y += 24;

        // Nothing has been written to the config yet, so leaving through this button discards
        // every working change.
        method_37063(class_4185.method_46430(
                class_2561.method_43471("gui.cancel"),
                b -> method_25419()
        ).method_46434(panelX, y, 150, 20).method_46431());
    }

    /**
     * Loads the target's current ARGB into the picker. For example, 0x80FF0000 gives alpha 128,
     * hue 0, saturation 1 and brightness 1. Calling it while the picker is already open reuses the
     * existing fields and only refreshes their text.
     */
    private void openColorPicker(int target) {
        colorPickerTarget = target;
        int currentColor = switch (target) {
            case 0 -> currentBgColor;
            case 1 -> currentTextColor;
            case 2 -> currentBorderColor;
            // Not reachable from the three buttons, which pass only 0, 1 or 2. It falls back to
            // opaque white.
            default -> 0xFFFFFFFF;
        };
        int a = (currentColor >> 24) & 0xFF;
        int r = (currentColor >> 16) & 0xFF;
        int g = (currentColor >> 8) & 0xFF;
        int b = currentColor & 0xFF;
        cpAlpha = a;
        float[] hsb = Color.RGBtoHSB(r, g, b, null);
        cpHue = hsb[0];
        cpSat = hsb[1];
        cpBri = hsb[2];
        colorPickerActive = true;
        cpTexturesDirty = true;
        lastBuiltHue = -1;
        ensureColorPickerWidgets();
        updateCpFields();
    }

    /**
     * Rebuilds ARGB from the HSB state. hsvToRgb returns only 24 bits, so alpha is ORed in
     * separately.
     */
    private int getCpColor() {
        int rgb = hsvToRgb(cpHue, cpSat, cpBri);
        return (cpAlpha << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Updates only the working color and its button label. The config changes only in
     * saveAndClose.
     */
    private void applyCpColor() {
        int color = getCpColor();
        switch (colorPickerTarget) {
            case 0 -> {
                currentBgColor = color;
                bgColorButton.method_25355(class_2561.method_30163(String.format("BG: #%06X", color & 0xFFFFFF)));
            }
            case 1 -> {
                currentTextColor = color;
                textColorButton.method_25355(class_2561.method_30163(String.format("Text: #%06X", color & 0xFFFFFF)));
            }
            case 2 -> {
                currentBorderColor = color;
                borderColorButton.method_25355(class_2561.method_30163(String.format("Border: #%06X", color & 0xFFFFFF)));
            }
        }
    }

    /**
     * Does nothing until ensureColorPickerWidgets has created the fields. Wrapping the writes in
     * cpUpdatingFields stops the listeners from reacting to text written here.
     */
    private void updateCpFields() {
        if (cpHexField == null) return;
        cpUpdatingFields = true;
        int c = getCpColor();
        // Eight hex digits including alpha, for example FF00FF00, which matches the length the hex
        // listener accepts.
        cpHexField.method_1852(String.format("%08X", c));
        cpRField.method_1852(String.valueOf((c >> 16) & 0xFF));
        cpGField.method_1852(String.valueOf((c >> 8) & 0xFF));
        cpBField.method_1852(String.valueOf(c & 0xFF));
        cpAField.method_1852(String.valueOf(cpAlpha));
        cpUpdatingFields = false;
    }

    // ── GPU texture management ──
    private void ensureCpTextures() {
        if (hueTex == null) {
            hueTexId = class_2960.method_60655("wynnpluslanguages", "cp_hue");
            hueTex = new class_1043("cp_hue", CP_HUE_W, CP_HUE_H, false);
            field_22787.method_1531().method_4616(hueTexId, hueTex);
        }
        if (sbTex == null) {
            sbTexId = class_2960.method_60655("wynnpluslanguages", "cp_sb");
            sbTex = new class_1043("cp_sb", CP_SB_SIZE, CP_SB_SIZE, false);
            field_22787.method_1531().method_4616(sbTexId, sbTex);
        }
        if (alphaTex == null) {
            alphaTexId = class_2960.method_60655("wynnpluslanguages", "cp_alpha");
            alphaTex = new class_1043("cp_alpha", CP_ALPHA_W, CP_ALPHA_H, false);
            field_22787.method_1531().method_4616(alphaTexId, alphaTex);
        }
        if (checkerTex == null) {
            checkerTexId = class_2960.method_60655("wynnpluslanguages", "cp_checker");
            checkerTex = new class_1043("cp_checker", CP_SB_SIZE, CP_SB_SIZE, false);
            field_22787.method_1531().method_4616(checkerTexId, checkerTex);
            buildCheckerTexture();
        }
    }

    /**
     * Alternates 4 px cells by the parity of (x/4 + y/4). Pixel (5,0) lies in cell (1,0), which is
     * odd, so it gets the grey 0xFF999999.
     */
    private void buildCheckerTexture() {
        class_1011 img = checkerTex.method_4525();
        int cs = 4;
        for (int y = 0; y < CP_SB_SIZE; y++) {
            for (int x = 0; x < CP_SB_SIZE; x++) {
                boolean light = ((x / cs) + (y / cs)) % 2 == 0;
                img.method_61941(x, y, light ? 0xFFFFFFFF : 0xFF999999);
            }
        }
        checkerTex.method_4524();
    }

    private void rebuildCpTexturesIfNeeded() {
        // Skips the work when nothing is dirty and the hue has moved by less than 0.005 since the
        // last build.
        if (!cpTexturesDirty && Math.abs(cpHue - lastBuiltHue) < 0.005f) return;
        cpTexturesDirty = false;
        lastBuiltHue = cpHue;
        ensureCpTextures();

        // Hue strip – only rebuild if empty (hue strip is static)
        if (lastBuiltRgb < 0) {
            class_1011 hueImg = hueTex.method_4525();
            for (int y = 0; y < CP_HUE_H; y++) {
                float h = y / (float) CP_HUE_H;
                int color = 0xFF000000 | hsvToRgb(h, 1f, 1f);
                for (int x = 0; x < CP_HUE_W; x++) {
                    hueImg.method_61941(x, y, color);
                }
            }
            hueTex.method_4524();
        }

        // Saturation-Brightness box
        class_1011 sbImg = sbTex.method_4525();
        for (int y = 0; y < CP_SB_SIZE; y++) {
            float b = 1f - y / (float) CP_SB_SIZE;
            for (int x = 0; x < CP_SB_SIZE; x++) {
                float s = x / (float) CP_SB_SIZE;
                int c = 0xFF000000 | hsvToRgb(cpHue, s, b);
                sbImg.method_61941(x, y, c);
            }
        }
        sbTex.method_4524();

        // Alpha strip – only changes when HSV changes
        int rgb = hsvToRgb(cpHue, cpSat, cpBri);
        if (rgb != lastBuiltRgb) {
            lastBuiltRgb = rgb;
            class_1011 aImg = alphaTex.method_4525();
            for (int y = 0; y < CP_ALPHA_H; y++) {
                float a = 1f - y / (float) CP_ALPHA_H;
                int color = ((int)(a * 255) << 24) | (rgb & 0xFFFFFF);
                for (int x = 0; x < CP_ALPHA_W; x++) {
                    aImg.method_61941(x, y, color);
                }
            }
            alphaTex.method_4524();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Drawing order matters: the base screen first, then the title, hint and preview, and the
        // picker last so that it covers the preview where they overlap.
        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27534(field_22793, field_22785,
                field_22789 / 2, 5, 0xFFFFFFFF);

        String hint = colorPickerActive ?
                "Click color to apply" : "Drag overlay to move";
        context.method_25300(field_22793, hint,
                field_22789 / 2, field_22790 - 15, 0xFFAAAAAA);

        // Textures are rebuilt before the picker draws, so the same frame already shows any change
        // made by input since the last frame.
        renderPreviewOverlay(context);

        if (colorPickerActive) {
            rebuildCpTexturesIfNeeded();
            renderColorPicker(context);
        }
    }

    /**
     * Lays out the box from the wrapped text. At scale 1.0 and width 300, padding is 8 and the
     * wrap limit is 284. The box is the widest line plus 16, by the line count times the font
     * height plus 16.
     */
    private void renderPreviewOverlay(class_332 context) {
        if (overlay == null) return;

        int padding = (int)(8 * scaleValue);
        int lineHeight = field_22793.field_2000;
        int wrapWidth = (int)maxWidthValue;

        String[] rawLines = PREVIEW_TEXT.split("\n");
        List<String> wrappedLines = new ArrayList<>();
        for (String line : rawLines) {
            wrapLine(field_22793, line, wrapWidth - padding * 2, wrappedLines);
        }
        // Keeps the box height from collapsing to the padding alone if wrapping produced no lines.
        if (wrappedLines.isEmpty()) wrappedLines.add("");

        int maxLineWidth = 0;
        for (String line : wrappedLines) {
            int w = field_22793.method_1727(line);
            if (w > maxLineWidth) maxLineWidth = w;
        }

        int boxW = maxLineWidth + padding * 2;
        int boxH = wrappedLines.size() * lineHeight + padding * 2;

        // Opacity scales only the alpha byte of each color, so the preview matches what
        // applyOpacity gives for the live settings values.
        int bg = applyOpacity(currentBgColor, (float) opacityValue);
        int border = applyOpacity(currentBorderColor, (float) opacityValue);
        int textColor = applyOpacity(currentTextColor, (float) opacityValue);

        // The fill covers the whole box, and the border is four 1 px lines along its inner edges.
        context.method_25294(previewX, previewY, previewX + boxW, previewY + boxH, bg);
        context.method_51738(previewX, previewX + boxW - 1, previewY, border);
        context.method_51738(previewX, previewX + boxW - 1, previewY + boxH - 1, border);
        context.method_51742(previewX, previewY, previewY + boxH - 1, border);
        context.method_51742(previewX + boxW - 1, previewY, previewY + boxH - 1, border);

        int textX = previewX + padding;
        int textY = previewY + padding;
        for (String line : wrappedLines) {
            context.method_25303(field_22793, line, textX, textY, textColor);
            textY += lineHeight;
        }
    }

    /**
     * Greedy word wrap measured in pixels. A limit of zero or less, for example from a large
     * padding at a small width, disables wrapping and keeps the line whole. A line that already
     * fits is added unchanged.
     */
    private static void wrapLine(class_327 textRenderer, String line,
                                 int maxWidth, List<String> out) {
        if (maxWidth <= 0 || textRenderer.method_1727(line) <= maxWidth) { out.add(line); return; }
        String[] words = line.split(" ");
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            if (current.isEmpty()) {
                if (textRenderer.method_1727(word) > maxWidth) {
                    String remaining = word;
                    while (!remaining.isEmpty()) {
                        int cut = remaining.length();
                        while (cut > 0 && textRenderer.method_1727(remaining.substring(0, cut)) > maxWidth) cut--;
                        if (cut == 0) cut = 1;
                        out.add(remaining.substring(0, cut));
                        remaining = remaining.substring(cut);
                    }
                } else { current.append(word); }
            } else {
                // The joining space is counted in the width test, so a line is broken exactly
                // where adding it would overflow.
                String test = current + " " + word;
                if (textRenderer.method_1727(test) > maxWidth) {
                    // Flushes the current line. The overflowing word then starts the next line, or
                    // is split into pieces if it is too wide on its own.
                    out.add(current.toString());
                    current.setLength(0);
                    if (textRenderer.method_1727(word) > maxWidth) {
                        String remaining = word;
                        while (!remaining.isEmpty()) {
                            int cut = remaining.length();
                            while (cut > 0 && textRenderer.method_1727(remaining.substring(0, cut)) > maxWidth) cut--;
                            if (cut == 0) cut = 1;
                            out.add(remaining.substring(0, cut));
                            remaining = remaining.substring(cut);
                        }
                    } else { current.append(word); }
                } else { current.append(" ").append(word); }
            }
        }
        // Flushes the last partial line, which the loop never emits by itself.
        if (!current.isEmpty()) out.add(current.toString());
    }

    /**
     * Draws a 175×205 translucent panel with a grey outline, then the three textures at 1:1 scale,
     * so each pixel matches the value the click handlers compute for that position.
     */
    private void renderColorPicker(class_332 context) {
        int panelW = 175, panelH = 205;
        context.method_25294(CP_PANEL_X, CP_PANEL_Y, CP_PANEL_X + panelW, CP_PANEL_Y + panelH, 0xCC111111);
        context.method_51738(CP_PANEL_X, CP_PANEL_X + panelW - 1, CP_PANEL_Y, 0xFF555555);
        context.method_51738(CP_PANEL_X, CP_PANEL_X + panelW - 1, CP_PANEL_Y + panelH - 1, 0xFF555555);
        context.method_51742(CP_PANEL_X, CP_PANEL_Y, CP_PANEL_Y + panelH - 1, 0xFF555555);
        context.method_51742(CP_PANEL_X + panelW - 1, CP_PANEL_Y, CP_PANEL_Y + panelH - 1, 0xFF555555);

        context.method_25303(field_22793, "Color Picker", CP_PANEL_X + 5, CP_PANEL_Y + 3, 0xFFFFFFFF);

        // Draw hue strip (GPU)
        context.method_25290(class_10799.field_56883, hueTexId,
                CP_HUE_X, CP_HUE_Y, 0, 0, CP_HUE_W, CP_HUE_H, CP_HUE_W, CP_HUE_H);

        // Draw SB box (GPU)
        context.method_25290(class_10799.field_56883, sbTexId,
                CP_SB_X, CP_SB_Y, 0, 0, CP_SB_SIZE, CP_SB_SIZE, CP_SB_SIZE, CP_SB_SIZE);

        // Draw alpha strip (GPU)
        context.method_25290(class_10799.field_56883, alphaTexId,
                CP_ALPHA_X, CP_ALPHA_Y, 0, 0, CP_ALPHA_W, CP_ALPHA_H, CP_ALPHA_W, CP_ALPHA_H);

        // Hue marker
        int hueMarkerY = CP_HUE_Y + (int)(cpHue * CP_HUE_H);
        context.method_25294(CP_HUE_X - 1, hueMarkerY - 1, CP_HUE_X + CP_HUE_W + 1, hueMarkerY + 1, 0xFFFFFFFF);

        // SB marker
        int sbMX = CP_SB_X + (int)(cpSat * CP_SB_SIZE);
        int sbMY = CP_SB_Y + (int)((1f - cpBri) * CP_SB_SIZE);
        context.method_25294(sbMX - 2, sbMY - 2, sbMX + 2, sbMY + 2, 0);
        context.method_51738(sbMX - 2, sbMX + 2, sbMY - 2, 0xFFFFFFFF);
        context.method_51738(sbMX - 2, sbMX + 2, sbMY + 2, 0xFFFFFFFF);
        context.method_51742(sbMX - 2, sbMY - 2, sbMY + 2, 0xFFFFFFFF);
        context.method_51742(sbMX + 2, sbMY - 2, sbMY + 2, 0xFFFFFFFF);

        // Alpha marker
        int alphaMarkerY = CP_ALPHA_Y + (int)((1f - cpAlpha / 255f) * CP_ALPHA_H);
        context.method_25294(CP_ALPHA_X - 1, alphaMarkerY - 1, CP_ALPHA_X + CP_ALPHA_W + 1, alphaMarkerY + 1, 0xFFFFFFFF);

        // Preview swatch with checkerboard (GPU)
        int swatchX = CP_ALPHA_X + CP_ALPHA_W + 8;
        int swatchY = CP_ALPHA_Y;
        int swatchW = 20, swatchH = 20;
        context.method_25290(class_10799.field_56883, checkerTexId,
                swatchX, swatchY, 0, 0, swatchW, swatchH, CP_SB_SIZE, CP_SB_SIZE);
        context.method_25294(swatchX, swatchY, swatchX + swatchW, swatchY + swatchH, getCpColor());

        // The labels depend on the fields existing, so they are drawn only after
        // ensureColorPickerWidgets has run.
        if (cpHexField != null) {
            context.method_25303(field_22793, "HEX", CP_FIELDS_X, CP_FIELDS_Y - 10, 0xFFAAAAAA);
            context.method_25303(field_22793, "R", CP_FIELDS_X, CP_FIELDS_Y + 14, 0xFFFF5555);
            context.method_25303(field_22793, "G", CP_FIELDS_X + 30, CP_FIELDS_Y + 14, 0xFF55FF55);
            context.method_25303(field_22793, "B", CP_FIELDS_X, CP_FIELDS_Y + 38, 0xFF5555FF);
            context.method_25303(field_22793, "A", CP_FIELDS_X + 30, CP_FIELDS_Y + 38, 0xFFAAAAAA);
        }
    }

    /**
     * Creates the five text fields only while the picker is open and only if they do not exist
     * yet. The hex field is 60 wide at y 150; R and G sit at y 174, and B and A at y 198.
     */
    private void ensureColorPickerWidgets() {
        if (!colorPickerActive || cpHexField != null) return;

        cpHexField = new class_342(field_22793, CP_FIELDS_X, CP_FIELDS_Y, 60, 20, class_2561.method_43470("Hex"));
        cpHexField.method_1880(8);
        // Accepts an optional '#'. Six digits are treated as opaque, so "#00FF00" becomes
        // FF00FF00. Other lengths are ignored until complete. Long.parseLong handles eight digits
        // above the int range, and the cast keeps the bits, so FFFFFFFF becomes -1. Non-hex text
        // throws and leaves the state unchanged.
        cpHexField.method_1863(text -> {
            if (cpUpdatingFields) return;
            try {
                String hex = text.replace("#", "").trim();
                if (hex.length() == 6) hex = "FF" + hex;
                if (hex.length() == 8) {
                    int color = (int) Long.parseLong(hex, 16);
                    cpAlpha = (color >> 24) & 0xFF;
                    int r = (color >> 16) & 0xFF;
                    int g = (color >> 8) & 0xFF;
                    int b = color & 0xFF;
                    float[] hsb = Color.RGBtoHSB(r, g, b, null);
                    cpHue = hsb[0]; cpSat = hsb[1]; cpBri = hsb[2];
                    cpTexturesDirty = true;
                    // Typed colors reach the working color immediately, unlike strip clicks, which
                    // apply on release.
                    applyCpColor();
                    // The numeric fields follow the typed color, so an edit there starts from it.
                    cpUpdatingFields = true;
                    cpRField.method_1852(String.valueOf(r));
                    cpGField.method_1852(String.valueOf(g));
                    cpBField.method_1852(String.valueOf(b));
                    cpAField.method_1852(String.valueOf(cpAlpha));
                    cpUpdatingFields = false;
                }
            } catch (NumberFormatException ignored) {}
        });
        method_37063(cpHexField);

        cpRField = new class_342(field_22793, CP_FIELDS_X, CP_FIELDS_Y + 24, 25, 20, class_2561.method_43470("R"));
        // Three characters is enough for 0..255. Each numeric field reuses the same handler, which
        // reads all four fields together.
        cpRField.method_1880(3);
        cpRField.method_1863(text -> onRgbaFieldChanged());
        method_37063(cpRField);

        cpGField = new class_342(field_22793, CP_FIELDS_X + 30, CP_FIELDS_Y + 24, 25, 20, class_2561.method_43470("G"));
        cpGField.method_1880(3);
        cpGField.method_1863(text -> onRgbaFieldChanged());
        method_37063(cpGField);

        cpBField = new class_342(field_22793, CP_FIELDS_X, CP_FIELDS_Y + 48, 25, 20, class_2561.method_43470("B"));
        cpBField.method_1880(3);
        cpBField.method_1863(text -> onRgbaFieldChanged());
        method_37063(cpBField);

        cpAField = new class_342(field_22793, CP_FIELDS_X + 30, CP_FIELDS_Y + 48, 25, 20, class_2561.method_43470("A"));
        cpAField.method_1880(3);
        cpAField.method_1863(text -> onRgbaFieldChanged());
        method_37063(cpAField);

        updateCpFields();
    }

    /**
     * Rebuilds the whole color from the four fields, applies it immediately, then rewrites only
     * the hex field under the guard so its listener does not run.
     */
    private void onRgbaFieldChanged() {
        if (cpUpdatingFields) return;
        try {
            int r = clampField(cpRField);
            int g = clampField(cpGField);
            int b = clampField(cpBField);
            int a = clampField(cpAField);
            float[] hsb = Color.RGBtoHSB(r, g, b, null);
            cpHue = hsb[0]; cpSat = hsb[1]; cpBri = hsb[2];
            cpAlpha = a;
            cpTexturesDirty = true;
            applyCpColor();

            cpUpdatingFields = true;
            cpHexField.method_1852(String.format("%08X", getCpColor()));
            cpUpdatingFields = false;
        } catch (NumberFormatException ignored) {}
    }

    /**
     * An empty field counts as 0 and values are clamped, so "300" becomes 255. Non-numeric text
     * throws NumberFormatException, which the caller catches to skip the update.
     */
    private int clampField(class_342 field) {
        String text = field.method_1882().trim();
        if (text.isEmpty()) return 0;
        int val = Integer.parseInt(text);
        return Math.max(0, Math.min(255, val));
    }

    /**
     * Resetting lastBuiltHue and lastBuiltRgb makes the next opening rebuild all three textures,
     * including the hue strip. Nulling the fields lets ensureColorPickerWidgets create them again.
     */
    private void closeColorPicker() {
        colorPickerActive = false;
        cpTexturesDirty = true;
        lastBuiltHue = -1;
        lastBuiltRgb = -1;
        if (cpHexField != null) { method_37066(cpHexField); cpHexField = null; }
        if (cpRField != null) { method_37066(cpRField); cpRField = null; }
        if (cpGField != null) { method_37066(cpGField); cpGField = null; }
        if (cpBField != null) { method_37066(cpBField); cpBField = null; }
        if (cpAField != null) { method_37066(cpAField); cpAField = null; }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        int mx = (int) click.comp_4798();
        int my = (int) click.comp_4799();

        // Handle color picker clicks
        if (colorPickerActive && click.method_74245() == 0) {
            if (mx >= CP_HUE_X && mx <= CP_HUE_X + CP_HUE_W && my >= CP_HUE_Y && my <= CP_HUE_Y + CP_HUE_H) {
                cpDraggingHue = true;
                // Hue follows the vertical position. y 90 gives 0.5, and the bottom edge gives
                // 1.0, which hsvToRgb renders as red, the same as 0.
                cpHue = Math.max(0f, Math.min(1f, (my - CP_HUE_Y) / (float) CP_HUE_H));
                cpTexturesDirty = true;
                updateCpFields();
                return true;
            }
            if (mx >= CP_SB_X && mx <= CP_SB_X + CP_SB_SIZE && my >= CP_SB_Y && my <= CP_SB_Y + CP_SB_SIZE) {
                cpDraggingSB = true;
                cpSat = Math.max(0f, Math.min(1f, (mx - CP_SB_X) / (float) CP_SB_SIZE));
                cpBri = Math.max(0f, Math.min(1f, 1f - (my - CP_SB_Y) / (float) CP_SB_SIZE));
                cpTexturesDirty = true;
                updateCpFields();
                return true;
            }
            if (mx >= CP_ALPHA_X && mx <= CP_ALPHA_X + CP_ALPHA_W && my >= CP_ALPHA_Y && my <= CP_ALPHA_Y + CP_ALPHA_H) {
                cpDraggingAlpha = true;
                // Alpha is inverted like the strip: the top gives 255, the middle (y 90) gives
                // 127, and the bottom gives 0.
                cpAlpha = (int)Math.max(0f, Math.min(255f, (1f - (my - CP_ALPHA_Y) / (float) CP_ALPHA_H) * 255f));
                cpTexturesDirty = true;
                updateCpFields();
                return true;
            }
        }

        // Preview overlay drag
        if (overlay == null) {
            // With no overlay there is no preview to hit, so the press goes straight to the base
            // handling.
            return super.method_25402(click, doubleClick);
        }

        // Recomputes the box size exactly as renderPreviewOverlay does, so the hit area matches
        // the drawn box. Any change to the layout there must be repeated here.
        String[] lines = PREVIEW_TEXT.split("\n");
        List<String> wrappedLines = new ArrayList<>();
        int padding = (int)(8 * scaleValue);
        int lineHeight = field_22793.field_2000;
        int wrapWidth = (int)maxWidthValue;
        for (String line : lines) {
            wrapLine(field_22793, line, wrapWidth - padding * 2, wrappedLines);
        }

        int maxLineWidth = 0;
        for (String line : wrappedLines) {
            int w = field_22793.method_1727(line);
            if (w > maxLineWidth) maxLineWidth = w;
        }
        int boxW = maxLineWidth + padding * 2;
        int boxH = wrappedLines.size() * lineHeight + padding * 2;

        if (click.method_74245() == 0 && mx >= previewX && mx <= previewX + boxW
                && my >= previewY && my <= previewY + boxH) {
            draggingPreview = true;
            // Stores where inside the box the press landed, for use while dragging.
            dragOffsetX = mx - previewX;
            dragOffsetY = my - previewY;
            return true;
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        int mx = (int) click.comp_4798();
        int my = (int) click.comp_4799();

        if (click.method_74245() == 0) {
            if (cpDraggingHue) {
                cpHue = Math.max(0f, Math.min(1f, (my - CP_HUE_Y) / (float) CP_HUE_H));
                cpTexturesDirty = true;
                updateCpFields();
                return true;
            }
            if (cpDraggingSB) {
                cpSat = Math.max(0f, Math.min(1f, (mx - CP_SB_X) / (float) CP_SB_SIZE));
                cpBri = Math.max(0f, Math.min(1f, 1f - (my - CP_SB_Y) / (float) CP_SB_SIZE));
                cpTexturesDirty = true;
                updateCpFields();
                return true;
            }
            if (cpDraggingAlpha) {
                cpAlpha = (int)Math.max(0f, Math.min(255f, (1f - (my - CP_ALPHA_Y) / (float) CP_ALPHA_H) * 255f));
                cpTexturesDirty = true;
                updateCpFields();
                return true;
            }
        }

        if (draggingPreview && click.method_74245() == 0) {
            // The box keeps its offset from the cursor and is not clamped to the screen.
            previewX = (int) click.comp_4798() - dragOffsetX;
            previewY = (int) click.comp_4799() - dragOffsetY;
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        boolean wasDragging = cpDraggingHue || cpDraggingSB || cpDraggingAlpha;
        cpDraggingHue = false;
        cpDraggingSB = false;
        cpDraggingAlpha = false;
        if (wasDragging) applyCpColor();
        if (draggingPreview && click.method_74245() == 0) {
            draggingPreview = false;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling anywhere over the picker panel changes alpha by 5 per scroll unit, clamped to
        // 0..255. For example, 252 plus one unit gives 255. The change is applied to the target
        // immediately.
        if (colorPickerActive) {
                int mx = (int) mouseX;
                int my = (int) mouseY;
                if (mx >= CP_PANEL_X && mx <= CP_PANEL_X + 175 && my >= CP_PANEL_Y && my <= CP_PANEL_Y + 200) {
                    cpAlpha = Math.max(0, Math.min(255, cpAlpha + (int)(verticalAmount * 5)));
                    cpTexturesDirty = true;
                    updateCpFields();
                    applyCpColor();
                    return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Two-phase: with the picker open, this only commits its color and closes it. Otherwise it
     * copies the working values into the overlay and leaves the screen.
     */
    private void saveAndClose() {
        if (colorPickerActive) {
            applyCpColor();
            closeColorPicker();
            return;
        }

        if (overlay == null) return;

        overlay.posX = previewX;
        overlay.posY = previewY;
        overlay.scale = (float) scaleValue;
        overlay.opacity = (float) opacityValue;
        overlay.maxWidth = (int) maxWidthValue;
        overlay.bgColor = currentBgColor;
        overlay.textColor = currentTextColor;
        overlay.borderColor = currentBorderColor;

        // Order: the overlay fields are written first, then the config is persisted, then the HUD
        // is synced from it, and finally TranslationHud writes its state back through
        // saveAllToConfig.
        ModConfig.getInstance().save();

        if (area != null) {
            TranslationHud.syncFromConfig(area);
        } else {
            TranslationHud.syncItemOverlayFromConfig();
        }
        TranslationHud.saveAllToConfig();

        DebugLogger.log("CONFIG", "Overlay settings saved for: " + (area != null ? area.name : areaId));
        method_25419();
    }

    @Override
    public void method_25419() {
        // Returns to the parent screen. It does nothing while field_22787 is null.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Multiplies only the alpha byte. 0xCC000000 at opacity 0.5 gives alpha 102 (0x66) with black
     * unchanged.
     */
    private static int applyOpacity(int color, float opacity) {
        int a = (int)(((color >> 24) & 0xFF) * opacity);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Sextant HSV conversion returning 24-bit RGB. For h = 0.5, s = 1, v = 1: i = 3, f = 0, p = 0,
     * q = 1, which gives 0x00FFFF. With h = 1.0, i becomes 6, and i % 6 wraps to the red sextant.
     */
    private static int hsvToRgb(float h, float s, float v) {
        int i = (int)(h * 6);
        float f = h * 6 - i;
        float p = v * (1 - s);
        float q = v * (1 - f * s);
        float t = v * (1 - (1 - f) * s);
        int r, g, b;
        switch (i % 6) {
            case 0 -> { r = (int)(v * 255); g = (int)(t * 255); b = (int)(p * 255); }
            case 1 -> { r = (int)(q * 255); g = (int)(v * 255); b = (int)(p * 255); }
            case 2 -> { r = (int)(p * 255); g = (int)(v * 255); b = (int)(t * 255); }
            case 3 -> { r = (int)(p * 255); g = (int)(q * 255); b = (int)(v * 255); }
            case 4 -> { r = (int)(t * 255); g = (int)(p * 255); b = (int)(v * 255); }
            default -> { r = (int)(v * 255); g = (int)(p * 255); b = (int)(q * 255); }
        }
        return (r << 16) | (g << 8) | b;
    }
}
