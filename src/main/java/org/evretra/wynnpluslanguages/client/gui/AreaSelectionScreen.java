/*
 * Lets the player manage screen regions used for real-time translation. It lists the configured
 * selection areas as cards with per-area buttons, lets a new area be drawn or an existing one
 * reshaped by dragging, and exchanges areas with others through six-digit share codes. The screen
 * switches between several modes held in boolean fields: the list, drag creation or resizing, the
 * import box and the share-code popup. The draw, click, drag, release, scroll and key handlers
 * each test these flags first and return early for the modal ones. Drawing and hit-testing repeat
 * the same layout arithmetic (row height, button widths, gaps) separately, so any layout change
 * must be made in both places. Areas are read from and saved to the shared ModConfig instance, and
 * deletes or type changes also reset state kept by TranslationHud and RealTimeTranslationManager.
 */
package org.evretra.wynnpluslanguages.client.gui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.evretra.wynnpluslanguages.client.api.translation.RealTimeTranslationManager;
import org.evretra.wynnpluslanguages.client.cache.AreaShare;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.hud.TranslationHud;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class AreaSelectionScreen extends class_437 {

    /**
     * Drag anchor and current pointer position in screen pixels. The value -1 means no drag has
     * started, and the draw method checks for it before outlining a rectangle.
     */
    private int startX = -1;
    private int startY = -1;
    private int currentX = -1;
    private int currentY = -1;
    /**
     * True between a left press and its release while creating or resizing. The drag and release
     * handlers ignore events unless it is set.
     */
    private boolean isDragging = false;
    /**
     * creatingNew and resizingArea together select the drag mode that replaces the list.
     * resizingAreaId names the area whose bounds a finished drag overwrites.
     */
    private boolean creatingNew = false;
    private boolean resizingArea = false;
    private String resizingAreaId = null;
    /**
     * Index of the first area card shown. The scroll handler keeps it between 0 and the area count
     * minus the number of visible rows.
     */
    private int scrollOffset = 0;
    private class_437 parentScreen = null;
    /**
     * The bottom buttons are added lazily from the draw method, so this flag stops them being
     * added again on every frame. Init clears it.
     */
    private boolean bottomButtonsAdded = false;

    /**
     * Import box state. The code field exists only while the box is open, and the status text with
     * its ARGB color is hidden once wall-clock time passes importStatusClearTime, in milliseconds.
     */
    private boolean importMode = false;
    private class_342 importCodeField = null;
    private String importStatusMessage = null;
    private int importStatusColor = 0xFFFFFF55;
    private long importStatusClearTime = 0;

    /**
     * When this is set and the code is non-null, the popup replaces the whole screen and clicks
     * are swallowed until ESC.
     */
    private boolean showingShareCode = false;
    private String shareCodeText = null;

    /**
     * Each card is 42 pixels tall, including a 2-pixel gap below its fill. BTN_H is the height of
     * the small buttons drawn inside a card.
     */
    private static final int ROW_HEIGHT = 42;
    private static final int BTN_H = 14;

    public AreaSelectionScreen() {
        super(class_2561.method_43471("screen.wynnpluslanguages.area_selection"));
    }

    /**
     * With a parent, closing or Back returns to it; without one, a new ConfigScreen is opened
     * instead.
     */
    public AreaSelectionScreen(class_437 parent) {
        super(class_2561.method_43471("screen.wynnpluslanguages.area_selection"));
        this.parentScreen = parent;
    }

    @Override
    protected void method_25426() {
        // Clears every drag, resize, import and popup flag so each init starts from the plain
        // list. scrollOffset and importStatusMessage are left as they are, so the list position
        // and a pending status line carry over.
        startX = -1; startY = -1; currentX = -1; currentY = -1;
        isDragging = false; creatingNew = false;
        resizingArea = false; resizingAreaId = null;
        importMode = false; showingShareCode = false; importCodeField = null;
        bottomButtonsAdded = false;
    }

    /**
     * Draws the title, then one of the share-code popup, the import box, the area list or the drag
     * overlay. The first two return early, so nothing behind them is drawn.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int centerX = this.field_22789 / 2;

        context.method_27534(this.field_22793, this.field_22785, centerX, 10, 0xFFFFFFFF);

        // The popup is a 240 by 70 box centred on the screen, with a cyan outline built from two
        // horizontal and two vertical lines.
        if (showingShareCode && shareCodeText != null) {
            context.method_25294(centerX - 120, this.field_22790 / 2 - 35, centerX + 120, this.field_22790 / 2 + 35, 0xE0000000);
            context.method_51738(centerX - 120, centerX + 120, this.field_22790 / 2 - 35, 0xFF55FFFF);
            context.method_51738(centerX - 120, centerX + 120, this.field_22790 / 2 + 35, 0xFF55FFFF);
            context.method_51742(centerX - 120, this.field_22790 / 2 - 35, this.field_22790 / 2 + 35, 0xFF55FFFF);
            context.method_51742(centerX + 120, this.field_22790 / 2 - 35, this.field_22790 / 2 + 35, 0xFF55FFFF);
            context.method_25300(this.field_22793, "Area Shared!", centerX, this.field_22790 / 2 - 23, 0xFF55FF55);
            context.method_25300(this.field_22793, "6-digit code:", centerX, this.field_22790 / 2 - 10, 0xFFAAAAAA);
            context.method_25300(this.field_22793, shareCodeText, centerX, this.field_22790 / 2 + 3, 0xFFFFFF55);
            context.method_25300(this.field_22793, "Press ESC to close", centerX, this.field_22790 / 2 + 20, 0xFF888888);
            return;
        }

        if (importMode) {
            // The import box spans 310 pixels between y 30 and 70. The text field created by the
            // Import button sits inside it at y 46.
            context.method_25294(centerX - 155, 30, centerX + 155, 70, 0xE0000000);
            context.method_51738(centerX - 155, centerX + 155, 30, 0xFF55FFFF);
            context.method_51738(centerX - 155, centerX + 155, 70, 0xFF55FFFF);
            context.method_51742(centerX - 155, 30, 70, 0xFF55FFFF);
            context.method_51742(centerX + 155, 30, 70, 0xFF55FFFF);
            context.method_25300(this.field_22793, "Import Area - Enter 6-digit code:", centerX, 36, 0xFFFFFF55);
            if (importCodeField != null) importCodeField.method_25394(context, mouseX, mouseY, delta);
            if (importStatusMessage != null) {
                context.method_25300(this.field_22793, importStatusMessage, centerX, 62, importStatusColor);
                // The status line is only expired while it is drawn. The 3000/4000 ms deadlines
                // are checked once per frame.
                if (System.currentTimeMillis() > importStatusClearTime) importStatusMessage = null;
            }
            // The key hint sits 10 pixels above the bottom edge whatever the screen height.
            context.method_25300(this.field_22793, "Press ENTER to confirm, ESC to cancel", centerX, this.field_22790 - 10, 0xFF888888);
            return;
        }

        // A status left when the import box closes, such as a successful import, shows under the
        // title until it expires.
        if (importStatusMessage != null) {
            // Drawn at y 20, between the title at 10 and the first row at 30.
            context.method_25300(this.field_22793, importStatusMessage, centerX, 20, importStatusColor);
            if (System.currentTimeMillis() > importStatusClearTime) importStatusMessage = null;
        }

        // List mode. Row one is always the item overlay entry, so the configurable areas start one
        // row lower at y 72.
        if (!creatingNew && !resizingArea) {
            ModConfig config = ModConfig.getInstance();
            List<ModConfig.SelectionArea> areas = config.selectionAreas;
            int y = 30;

            int itemRowY = y;
            context.method_25294(centerX - 190, itemRowY, centerX + 190, itemRowY + ROW_HEIGHT - 2, 0xFF1A2A3A);
            context.method_51738(centerX - 190, centerX + 190, itemRowY, 0xFF444444);
            String itemLabel = "\u00a7aItem Translation Overlay";
            context.method_25303(this.field_22793, itemLabel, centerX - 185, itemRowY + 3, 0xFF88FF88);

            int itemBtnY = itemRowY + 16;
            int btnW = 36;
            int gap = 3;
            // The Edit button goes where the third button of an area card sits, after ON/OFF (36)
            // and the type button (40) with 3-pixel gaps: centerX - 185 + 36 + 3 + 40 + 3 =
            // centerX - 103. This lines it up with the Edit buttons below.
            int itemBx = centerX - 185 + btnW + gap + 40 + gap;
            context.method_25294(itemBx, itemBtnY, itemBx + btnW, itemBtnY + BTN_H, 0xFF2A2A55);
            context.method_25300(this.field_22793, "Edit", itemBx + btnW / 2, itemBtnY + 3, 0xFF55FFFF);

            y += ROW_HEIGHT;

            if (areas.isEmpty()) {
                String noAreas = class_2561.method_43471("screen.wynnpluslanguages.area_selection.no_areas").getString();
                int nw = this.field_22793.method_1727(noAreas);
                context.method_25303(this.field_22793, noAreas, (this.field_22789 - nw) / 2, y, 0xFFAAAAAA);
            } else {
                // Page size comes from the screen height. On a 300-pixel-tall screen, (300 - 120)
                // / 42 = 4 cards fit, so only indices scrollOffset to scrollOffset + 3 are drawn.
                int maxVisible = (this.field_22790 - 120) / ROW_HEIGHT;
                int startIdx = scrollOffset;
                // endIdx is clamped to the list size, so an offset near the end draws a partial
                // page.
                int endIdx = Math.min(areas.size(), startIdx + maxVisible);

                for (int i = startIdx; i < endIdx; i++) {
                    ModConfig.SelectionArea area = areas.get(i);
                    int ey = y + (i - startIdx) * ROW_HEIGHT;

                    // Card background
                    int bgColor = area.enabled ? 0xFF2A2A2A : 0xFF1E1E1E;
                    context.method_25294(centerX - 190, ey, centerX + 190, ey + ROW_HEIGHT - 2, bgColor);
                    context.method_51738(centerX - 190, centerX + 190, ey, area.enabled ? 0xFF444444 : 0xFF333333);

                    // The card label shows the name and pixel size, for example "Area 1 [200x80]".
                    String label = area.name + " [" + area.width + "x" + area.height + "]";
                    context.method_25303(this.field_22793, label, centerX - 185, ey + 3, 0xFFFFFFFF);

                    // Button row
                    int btnY = ey + 16;
                    // Buttons are laid out left to right from bx, each advanced by its width plus
                    // the 3-pixel gap. The click handler recomputes the same offsets, so the
                    // widths here and there must match.
                    int bx = centerX - 185;

                    // ON/OFF
                    String toggleText = area.enabled ? "ON" : "OFF";
                    int toggleBg = area.enabled ? 0xFF2A552A : 0xFF552A2A;
                    int toggleFg = area.enabled ? 0xFF55FF55 : 0xFFFF5555;
                    context.method_25294(bx, btnY, bx + btnW, btnY + BTN_H, toggleBg);
                    context.method_25300(this.field_22793, toggleText, bx + btnW / 2, btnY + 3, toggleFg);
                    bx += btnW + gap;

                    // Static/Scroll
                    String typeText = area.areaType == ModConfig.AreaType.SCROLLING ? "Scroll" : "Static";
                    int typeBg = area.areaType == ModConfig.AreaType.SCROLLING ? 0xFF2A4444 : 0xFF44442A;
                    int typeFg = area.areaType == ModConfig.AreaType.SCROLLING ? 0xFF55FFFF : 0xFFFFFF55;
                    int typeW = 40;
                    context.method_25294(bx, btnY, bx + typeW, btnY + BTN_H, typeBg);
                    context.method_25300(this.field_22793, typeText, bx + typeW / 2, btnY + 3, typeFg);
                    bx += typeW + gap;

                    // Edit
                    context.method_25294(bx, btnY, bx + btnW, btnY + BTN_H, 0xFF2A2A55);
                    context.method_25300(this.field_22793, "Edit", bx + btnW / 2, btnY + 3, 0xFF55FFFF);
                    bx += btnW + gap;

                    // Resize
                    int resizeW = 42;
                    context.method_25294(bx, btnY, bx + resizeW, btnY + BTN_H, 0xFF44442A);
                    context.method_25300(this.field_22793, "Resize", bx + resizeW / 2, btnY + 3, 0xFFFFFF55);
                    bx += resizeW + gap;

                    // Share
                    context.method_25294(bx, btnY, bx + btnW, btnY + BTN_H, 0xFF2A4444);
                    context.method_25300(this.field_22793, "Share", bx + btnW / 2, btnY + 3, 0xFF55FFFF);
                    bx += btnW + gap;

                    // Del
                    int delW = 28;
                    context.method_25294(bx, btnY, bx + delW, btnY + BTN_H, 0xFF552A2A);
                    context.method_25300(this.field_22793, "Del", bx + delW / 2, btnY + 3, 0xFFFF5555);
                }

                // The position hint only appears when not all areas fit. With scrollOffset 4, four
                // visible rows and ten areas it reads "5-8 / 10".
                if (areas.size() > maxVisible) {
                    String scrollHint = (startIdx + 1) + "-" + endIdx + " / " + areas.size();
                    context.method_25300(this.field_22793, scrollHint, centerX, this.field_22790 - 65, 0xFFAAAAAA);
                }
            }

            // Add buttons at bottom, once per init
            if (!bottomButtonsAdded) {
                bottomButtonsAdded = true;
                // The buttons take their positions from the width and height at the time they are
                // first added in this init.
                int btnAreaY = this.field_22790 - 50;
                this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.wynnpluslanguages.area_selection.new_area"),
                        button -> creatingNew = true)
                        .method_46434(centerX - 190, btnAreaY, 120, 20).method_46431());

                // Import creates a fresh six-character text field each time, adds it as a child
                // and focuses it, so typing goes straight into it.
                this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.wynnpluslanguages.area_selection.import_area"),
                        button -> {
                            importMode = true;
                            importCodeField = new class_342(this.field_22793, centerX - 60, 46, 120, 14, class_2561.method_43470(""));
                            importCodeField.method_1880(6);
                            importCodeField.method_47404(class_2561.method_43470("000000"));
                            importCodeField.method_1858(true);
                            this.method_37063(importCodeField);
                            this.method_25395(importCodeField);
                        })
                        .method_46434(centerX - 65, btnAreaY, 130, 20).method_46431());

                this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.wynnpluslanguages.back_to_config"),
                        button -> {
                            if (parentScreen != null) this.field_22787.method_1507(parentScreen);
                            else this.field_22787.method_1507(new ConfigScreen(null));
                        })
                        .method_46434(centerX + 70, btnAreaY, 120, 20).method_46431());
            }
        } else {
            // Drag mode. The list and its buttons are not drawn; an instruction line and a
            // translucent dark fill cover the screen instead.
            String instruction = resizingArea
                    ? "Drag to reshape. Press ESC to cancel."
                    : "Click and drag to create. Press ESC to cancel.";
            int tw = this.field_22793.method_1727(instruction);
            context.method_25303(this.field_22793, instruction, (this.field_22789 - tw) / 2, 30, 0xFFFFFF55);

            context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);

            // While resizing, the area's current bounds are outlined in translucent cyan for
            // comparison with the new drag. Nothing is drawn if the id no longer resolves to an
            // area.
            if (resizingArea) {
                ModConfig config = ModConfig.getInstance();
                ModConfig.SelectionArea area = config.getSelectionArea(resizingAreaId);
                if (area != null) {
                    context.method_51738(area.x, area.x + area.width, area.y, 0x8055FFFF);
                    context.method_51738(area.x, area.x + area.width, area.y + area.height, 0x8055FFFF);
                    context.method_51742(area.x, area.y, area.y + area.height, 0x8055FFFF);
                    context.method_51742(area.x + area.width, area.y, area.y + area.height, 0x8055FFFF);
                }
            }

            // The rectangle is normalised from its two corners, so dragging up or left works.
            // Start (100, 50) to current (40, 80) gives x 40, y 50, w 60, h 30. The size label
            // follows the pointer.
            if (isDragging && startX >= 0 && startY >= 0) {
                int x = Math.min(startX, currentX);
                int y = Math.min(startY, currentY);
                int w = Math.abs(currentX - startX);
                int h = Math.abs(currentY - startY);

                context.method_51738(x, x + w, y, 0xFFFFFFFF);
                context.method_51738(x, x + w, y + h, 0xFFFFFFFF);
                context.method_51742(x, y, y + h, 0xFFFFFFFF);
                context.method_51742(x + w, y, y + h, 0xFFFFFFFF);
                context.method_25294(x, y, x + w, y + h, 0x40FFFFFF);
                context.method_25303(this.field_22793, w + " x " + h, currentX + 10, currentY - 10, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Click routing mirrors the draw modes. The popup swallows every click, the import box only
     * refocuses its field, the list hit-tests rows and buttons, and drag mode starts a drag on a
     * left press.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        if (showingShareCode) return true;
        if (importMode) {
            if (importCodeField != null && importCodeField.method_25405(click.comp_4798(), click.comp_4799())) {
                this.method_25395(importCodeField);
            }
            return super.method_25402(click, doubleClick);
        }

        if (!creatingNew && !resizingArea) {
            int centerX = this.field_22789 / 2;
            int y = 30;
            // Coordinates are truncated to whole pixels so they compare directly with the integer
            // layout.
            int mx = (int) click.comp_4798();
            int my = (int) click.comp_4799();

            int itemRowY = y;
            // Only the item row's Edit button reacts. Other clicks on that row fall through to the
            // default handling.
            if (mx >= centerX - 190 && mx <= centerX + 190 && my >= itemRowY && my <= itemRowY + ROW_HEIGHT - 2) {
                int itemBtnY = itemRowY + 16;
                int iBtnW = 36;
                int iGap = 3;
                int itemBx = centerX - 185 + iBtnW + iGap + 40 + iGap;
                if (my >= itemBtnY && my <= itemBtnY + BTN_H && mx >= itemBx && mx <= itemBx + iBtnW) {
                    this.field_22787.method_1507(new OverlaySettingsScreen(this, ModConfig.ITEM_OVERLAY_ID));
                    return true;
                }
                return super.method_25402(click, doubleClick);
            }

            // This uses the same page arithmetic as the draw method, so the row under the pointer
            // maps to the list index that was drawn there.
            ModConfig config = ModConfig.getInstance();
            y += ROW_HEIGHT;
            int maxVisible = (this.field_22790 - 120) / ROW_HEIGHT;
            int startIdx = scrollOffset;
            int endIdx = Math.min(config.selectionAreas.size(), startIdx + maxVisible);

            for (int i = startIdx; i < endIdx; i++) {
                int ey = y + (i - startIdx) * ROW_HEIGHT;
                if (mx >= centerX - 190 && mx <= centerX + 190 && my >= ey && my <= ey + ROW_HEIGHT - 2) {
                    ModConfig.SelectionArea area = config.selectionAreas.get(i);
                    int btnY = ey + 16;
                    int btnW = 36;
                    int gap = 3;
                    int bx = centerX - 185;

                    // A click inside a card but outside the 14-pixel button band, or in a gap
                    // between buttons, falls through to the default handling.
                    if (my >= btnY && my <= btnY + BTN_H) {
                        // ON/OFF
                        if (mx >= bx && mx <= bx + btnW) {
                            // The toggle is saved immediately, and method_41843 is called
                            // afterwards, as after every list change here.
                            area.enabled = !area.enabled; config.save();
                            this.method_41843(); return true;
                        }
                        bx += btnW + gap;
                        int typeW = 40;
                        // Static/Scroll
                        if (mx >= bx && mx <= bx + typeW) {
                            // Flips between STATIC and SCROLLING, saves, and clears this area's
                            // state in RealTimeTranslationManager.
                            area.areaType = (area.areaType == ModConfig.AreaType.STATIC)
                                    ? ModConfig.AreaType.SCROLLING : ModConfig.AreaType.STATIC;
                            config.save(); RealTimeTranslationManager.clearAreaState(area.id);
                            this.method_41843(); return true;
                        }
                        bx += typeW + gap;
                        // Edit
                        if (mx >= bx && mx <= bx + btnW) {
                            this.field_22787.method_1507(new OverlaySettingsScreen(this, area.id)); return true;
                        }
                        bx += btnW + gap;
                        // Resize
                        int resizeW = 42;
                        if (mx >= bx && mx <= bx + resizeW) {
                            // Enters resize mode. The next left press starts the drag whose result
                            // replaces this area's bounds.
                            resizingArea = true; resizingAreaId = area.id; return true;
                        }
                        bx += resizeW + gap;
                        // Share
                        if (mx >= bx && mx <= bx + btnW) {
                            // The player's name, or "Player" when no player is loaded, is passed
                            // to AreaShare together with that name plus "_wpl".
                            String username = (this.field_22787 != null && this.field_22787.field_1724 != null)
                                    ? this.field_22787.field_1724.method_5477().getString() : "Player";
                            // The code is shown on the client thread once the share future
                            // completes, and only if it was stored. Until then the list stays
                            // interactive.
                            AreaShare.share(area, username, username + "_wpl").thenAcceptAsync(code -> {
                                shareCodeText = code;
                                showingShareCode = code != null;
                            }, this.field_22787::execute);
                            return true;
                        }
                        bx += btnW + gap;
                        // Del
                        int delW = 28;
                        if (mx >= bx && mx <= bx + delW) {
                            // Deletion removes the area from the config and also drops its HUD
                            // overlay and translation state, all keyed by the same id.
                            config.removeSelectionArea(area.id);
                            TranslationHud.removeOverlay(area.id);
                            RealTimeTranslationManager.clearAreaState(area.id);
                            this.method_41843(); return true;
                        }
                    }
                    return super.method_25402(click, doubleClick);
                }
            }
        } else if (click.method_74245() == 0) {
            startX = (int) click.comp_4798();
            startY = (int) click.comp_4799();
            currentX = (int) click.comp_4798();
            currentY = (int) click.comp_4799();
            isDragging = true;
            return true;
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // && binds tighter than ||, so the event goes to the default handler unless it is a
        // button-0 drag that started in creation or resize mode.
        if (!creatingNew && !resizingArea || !isDragging || click.method_74245() != 0) return super.method_25403(click, deltaX, deltaY);
        currentX = (int) click.comp_4798(); currentY = (int) click.comp_4799(); return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // The same guard as the drag handler. Only a release that ends such a drag finishes the
        // rectangle.
        if (!creatingNew && !resizingArea || !isDragging || click.method_74245() != 0) return super.method_25406(click);
        currentX = (int) click.comp_4798(); currentY = (int) click.comp_4799(); isDragging = false;
        int x = Math.min(startX, currentX);
        int y = Math.min(startY, currentY);
        int width = Math.abs(currentX - startX);
        int height = Math.abs(currentY - startY);

        // A rectangle needs more than 10 pixels on both sides. A smaller drag, including a plain
        // click, sends the selection_cleared message instead and changes nothing.
        if (width > 10 && height > 10) {
            ModConfig config = ModConfig.getInstance();
            if (resizingArea && resizingAreaId != null) {
                ModConfig.SelectionArea area = config.getSelectionArea(resizingAreaId);
                if (area != null) {
                    area.x = x; area.y = y; area.width = width; area.height = height;
                    // A resized area's overlay moves to its left edge, 10 pixels below its bottom.
                    // An area at y 50 with height 30 gets its overlay at y 90.
                    if (area.overlay != null) { area.overlay.posX = x; area.overlay.posY = y + height + 10; }
                    config.save();
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_7353(class_2561.method_43469("chat.wynnpluslanguages.selection_saved", x, y, width, height), true);
                    }
                }
            } else {
                // New areas are named from the current count, so with three areas the new one is
                // "Area 4".
                int areaNum = config.selectionAreas.size() + 1;
                config.addSelectionArea("Area " + areaNum, x, y, width, height);
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(class_2561.method_43469("chat.wynnpluslanguages.selection_saved", x, y, width, height), true);
                }
            }
        } else {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43471("chat.wynnpluslanguages.selection_cleared"), true);
            }
        }
        // Whatever the outcome, drag mode ends here and the screen goes back to the list.
        creatingNew = false; resizingArea = false; resizingAreaId = null;
        this.method_41843(); return true;
    }

    /**
     * Scrolling only moves the list; in any modal or drag mode the event goes to the default
     * handler. A positive vertical amount lowers the offset, and with 10 areas and 4 visible rows
     * it stays within 0 to 6.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (creatingNew || resizingArea || importMode || showingShareCode) return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        ModConfig config = ModConfig.getInstance();
        int maxVisible = (this.field_22790 - 120) / ROW_HEIGHT;
        int maxScroll = Math.max(0, config.selectionAreas.size() - maxVisible);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) verticalAmount));
        return true;
    }

    /**
     * ESC unwinds one layer at a time. It closes the popup, then the import box, then closes the
     * screen from the list; otherwise it cancels creation or resizing.
     */
    @Override
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            if (showingShareCode) { showingShareCode = false; shareCodeText = null; return true; }
            if (importMode) { importMode = false; importCodeField = null; importStatusMessage = null; this.method_41843(); return true; }
            if (!creatingNew && !resizingArea) { this.method_25419(); return true; }
            creatingNew = false; resizingArea = false; resizingAreaId = null;
            this.method_41843(); return true;
        }
        // ENTER is consumed in import mode even with an invalid code, so it never reaches the
        // default key handling.
        if (importMode && key.comp_4795() == GLFW.GLFW_KEY_ENTER) {
            if (importCodeField != null) {
                String code = importCodeField.method_1882().trim();
                // The code must be exactly six digits after trimming. Inputs such as "12345" or
                // "12a456" show an error for 3 seconds instead of fetching.
                if (code.length() == 6 && code.matches("\\d+")) {
                    String username = (this.field_22787 != null && this.field_22787.field_1724 != null)
                            ? this.field_22787.field_1724.method_5477().getString() : "Player";
                    importStatusMessage = "Fetching...";
                    importStatusColor = 0xFFFFFF55;
                    // Kept for as long as the fetch may take (its 10 s timeout).
                    importStatusClearTime = System.currentTimeMillis() + 10000;

                    // The result is handled on the client thread, so the area list is not changed
                    // while render walks it.
                    AreaShare.fetch(code, username, username + "_wpl").thenAcceptAsync(result -> {
                        // On success the shared area is added with " (imported)" appended to its
                        // name. Its type, enabled flag and overlay settings are copied field by
                        // field before a single save.
                        if (result.isPresent()) {
                            AreaShare.SharedArea shared = result.get();
                            ModConfig config = ModConfig.getInstance();
                            ModConfig.SelectionArea newArea = config.addSelectionArea(shared.name + " (imported)", shared.x, shared.y, shared.width, shared.height);
                            newArea.areaType = shared.areaType;
                            newArea.enabled = shared.enabled;
                            if (shared.overlay != null) {
                                newArea.overlay = new ModConfig.OverlaySettings();
                                newArea.overlay.posX = shared.overlay.posX; newArea.overlay.posY = shared.overlay.posY;
                                newArea.overlay.scale = shared.overlay.scale; newArea.overlay.textColor = shared.overlay.textColor;
                                newArea.overlay.bgColor = shared.overlay.bgColor; newArea.overlay.borderColor = shared.overlay.borderColor;
                                newArea.overlay.opacity = shared.overlay.opacity; newArea.overlay.maxWidth = shared.overlay.maxWidth;
                            }
                            config.save();
                            // The import box closes only on success. On failure it stays open with
                            // the error so the code can be corrected and sent again.
                            this.field_22787.execute(() -> {
                                importStatusMessage = "Imported: " + shared.name;
                                importStatusColor = 0xFF55FF55;
                                importStatusClearTime = System.currentTimeMillis() + 4000;
                                importMode = false; importCodeField = null;
                                this.method_41843();
                            });
                        } else {
                            this.field_22787.execute(() -> {
                                importStatusMessage = "Not found or wrong code/username";
                                importStatusColor = 0xFFFF5555;
                                importStatusClearTime = System.currentTimeMillis() + 4000;
                            });
                        }
                    }, this.field_22787::execute);
                } else {
                    importStatusMessage = "Enter exactly 6 digits";
                    importStatusColor = 0xFFFF5555;
                    importStatusClearTime = System.currentTimeMillis() + 3000;
                }
            }
            return true;
        }
        return super.method_25404(key);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Closing leads back to the parent screen if one was given, otherwise to a new ConfigScreen.
     * Nothing happens while there is no client instance.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            if (parentScreen != null) this.field_22787.method_1507(parentScreen);
            else this.field_22787.method_1507(new ConfigScreen(null));
        }
    }
}
