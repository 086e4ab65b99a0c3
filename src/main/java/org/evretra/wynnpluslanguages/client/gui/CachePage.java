/*
 * Lists a snapshot of the entries in TranslationCache with paging, and lets the user share or
 * delete single entries, share all of them, import a shared set by a six-digit code, or clear the
 * cache after a confirmation. Three flags pick the modal layer: the share-code popup, the clear
 * confirmation and the import box. The draw, click and key handlers check them in that order, and
 * each layer hides or blocks what lies below it. Sharing and importing go through CacheShare
 * futures, and their results reach the screen's fields through the client's execute, on the client
 * thread. After any change to the cache, the list is re-read and the widgets are rebuilt, which
 * also resets the modal flags.
 */
package org.evretra.wynnpluslanguages.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.evretra.wynnpluslanguages.client.cache.CacheShare;
import org.evretra.wynnpluslanguages.client.cache.TranslationCache;
import org.lwjgl.glfw.GLFW;

/**
 * Runs only on the client side, because it draws and handles input for a screen.
 */
@Environment(EnvType.CLIENT)
public class CachePage extends class_437 {
    /**
     * Screen shown again when this one closes; when it is null, a new ConfigScreen is opened
     * instead.
     */
    private final class_437 parentScreen;
    /**
     * Index in cacheList of the first row drawn; kept between 0 and size minus the visible row
     * count.
     */
    private int scrollOffset = 0;
    /**
     * Copy of the cache entries taken by refreshCacheList; the drawing and click code index into
     * this copy, not into the live cache.
     */
    private List<Map.Entry<String, TranslationCache.CacheEntry>> cacheList = new ArrayList<>();
    private boolean showingShareCode = false;
    private String shareCodeText = null;
    private boolean importMode = false;
    private class_342 importCodeField = null;
    private String importStatusMessage = null;
    private int importStatusColor = 0xFFFFFF55;
    /**
     * Time in epoch milliseconds after which the status message is dropped; 0 means any message
     * set without a time clears on the next frame.
     */
    private long importStatusClearTime = 0;
    private boolean confirmClearMode = false;

    public CachePage(class_437 parent) {
        // The title comes from a translation key, and the draw method renders it at the top.
        super(class_2561.method_43471("screen.wynnpluslanguages.cache_page"));
        this.parentScreen = parent;
    }

    /**
     * Runs on first display and again on every rebuild, so the modal flags and the import field
     * are reset here. importStatusMessage is not reset, which lets a message set just before a
     * rebuild survive it.
     */
    protected void method_25426() {
        refreshCacheList();
        importMode = false;
        showingShareCode = false;
        confirmClearMode = false;
        importCodeField = null;

        int centerX = this.field_22789 / 2;

        // The four bottom buttons sit 30 pixels above the bottom edge, laid out left to right from
        // centerX - 180.
        method_37063(class_4185.method_46430(
            class_2561.method_43471("screen.wynnpluslanguages.cache_page.clear_all"),
            button -> confirmClearMode = true
        ).method_46434(centerX - 180, this.field_22790 - 30, 70, 20).method_46431());

        // The share-all button exists only while the snapshot has entries, so deleting or clearing
        // must rebuild the widgets to remove it.
        if (!cacheList.isEmpty()) {
            method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.wynnpluslanguages.cache_page.share_all"),
                button -> {
                    // The player's name is used when a player is present, otherwise "Player"; the
                    // same name with "_wpl" appended is passed as the third argument.
                    String username = this.field_22787 != null && this.field_22787.field_1724 != null
                        ? this.field_22787.field_1724.method_5477().getString() : "Player";
                    List<TranslationCache.CacheEntry> allEntries = new ArrayList<>();
                    for (Map.Entry<String, TranslationCache.CacheEntry> e : cacheList) {
                        allEntries.add(e.getValue());
                    }
                    // The callback runs through the client's execute, so the fields change on the
                    // client thread; a null code leaves the popup hidden.
                    CacheShare.shareAll(allEntries, username, username + "_wpl").thenAcceptAsync(code -> {
                        shareCodeText = code;
                        showingShareCode = code != null;
                    }, this.field_22787::execute);
                }
            ).method_46434(centerX - 105, this.field_22790 - 30, 90, 20).method_46431());
        }

        method_37063(class_4185.method_46430(
            class_2561.method_43471("screen.wynnpluslanguages.cache_page.import_cache"),
            button -> {
                importMode = true;
                // The field sits inside the import box drawn between y 30 and 70, and it is capped
                // at 6 characters to match the code check on Enter.
                importCodeField = new class_342(this.field_22793, centerX - 60, 46, 120, 14, class_2561.method_43470(""));
                importCodeField.method_1880(6);
                importCodeField.method_47404(class_2561.method_43470("000000"));
                importCodeField.method_1858(true);
                // The field is added as a child so it gets input and focus, and a rebuild drops it
                // again.
                method_37063(importCodeField);
                method_25395(importCodeField);
            }
        ).method_46434(centerX - 10, this.field_22790 - 30, 90, 20).method_46431());

        method_37063(class_4185.method_46430(
            class_2561.method_43471("screen.wynnpluslanguages.back_to_config"),
            button -> {
                // This uses the same parent-or-ConfigScreen rule as method_25419, but without that
                // method's null check on the client.
                if (parentScreen != null) this.field_22787.method_1507(parentScreen);
                else this.field_22787.method_1507(new ConfigScreen(null));
            }
        ).method_46434(centerX + 90, this.field_22790 - 30, 90, 20).method_46431());
    }

    private void refreshCacheList() {
        // Takes a snapshot of the cache. Changes made through TranslationCache show up here only
        // after this is called again. The scroll offset is pulled back within the new list.
        cacheList = new ArrayList<>(TranslationCache.getInstance().entrySet());
        // With height 240 there are (240 - 80) / 40 = 4 visible rows, so 10 entries and an offset
        // of 8 give min(8, 6) = 6. With only 2 entries the bound is negative, and the outer max
        // makes it 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, cacheList.size() - (this.field_22790 - 80) / 40));
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The parent draws the widgets first, so the popups below are painted over the bottom
        // buttons.
        super.method_25394(context, mouseX, mouseY, delta);
        int centerX = this.field_22789 / 2;

        context.method_27534(this.field_22793, this.field_22785, centerX, 10, 0xFFFFFFFF);
        String countText = cacheList.size() + " cached translations";
        context.method_25300(this.field_22793, countText, centerX, 22, 0xFFAAAAAA);

        // The popup is a 240 × 70 box centred on the screen, with a cyan border drawn from four
        // lines; the early return hides the list behind it.
        if (showingShareCode && shareCodeText != null) {
            context.method_25294(centerX - 120, this.field_22790 / 2 - 35,
                             centerX + 120, this.field_22790 / 2 + 35, 0xE0000000);
            context.method_51738(centerX - 120, centerX + 120, this.field_22790 / 2 - 35, 0xFF55FFFF);
            context.method_51738(centerX - 120, centerX + 120, this.field_22790 / 2 + 35, 0xFF55FFFF);
            context.method_51742(centerX - 120, this.field_22790 / 2 - 35, this.field_22790 / 2 + 35, 0xFF55FFFF);
            context.method_51742(centerX + 120, this.field_22790 / 2 - 35, this.field_22790 / 2 + 35, 0xFF55FFFF);
            context.method_25300(this.field_22793, "Translation Shared!", centerX, this.field_22790 / 2 - 23, 0xFF55FF55);
            context.method_25300(this.field_22793, "6-digit code:", centerX, this.field_22790 / 2 - 10, 0xFFAAAAAA);
            context.method_25300(this.field_22793, shareCodeText, centerX, this.field_22790 / 2 + 3, 0xFFFFFF55);
            context.method_25300(this.field_22793, "Press ESC to close", centerX, this.field_22790 / 2 + 20, 0xFF888888);
            return;
        }

        // The Yes and No boxes here must match the hit tests in method_25402 exactly: each is 60 ×
        // 18 at y = height / 2 + 8, starting at centerX - 65 and centerX + 5.
        if (confirmClearMode) {
            context.method_25294(centerX - 150, this.field_22790 / 2 - 30,
                             centerX + 150, this.field_22790 / 2 + 30, 0xE0000000);
            context.method_51738(centerX - 150, centerX + 150, this.field_22790 / 2 - 30, 0xFFFF5555);
            context.method_51738(centerX - 150, centerX + 150, this.field_22790 / 2 + 30, 0xFFFF5555);
            context.method_51742(centerX - 150, this.field_22790 / 2 - 30, this.field_22790 / 2 + 30, 0xFFFF5555);
            context.method_51742(centerX + 150, this.field_22790 / 2 - 30, this.field_22790 / 2 + 30, 0xFFFF5555);
            context.method_25300(this.field_22793, "Delete ALL cached translations?", centerX, this.field_22790 / 2 - 18, 0xFFFF5555);
            context.method_25300(this.field_22793, "This cannot be undone.", centerX, this.field_22790 / 2 - 5, 0xFFAAAAAA);

            int btnW = 60;
            int btnH = 18;
            int btnY = this.field_22790 / 2 + 8;
            context.method_25294(centerX - 65, btnY, centerX - 65 + btnW, btnY + btnH, 0xFF553333);
            context.method_25300(this.field_22793, "Yes", centerX - 65 + btnW / 2, btnY + 5, 0xFFFF5555);
            context.method_25294(centerX + 5, btnY, centerX + 5 + btnW, btnY + btnH, 0xFF335533);
            context.method_25300(this.field_22793, "No", centerX + 5 + btnW / 2, btnY + 5, 0xFF55FF55);
            return;
        }

        // The import box covers the top of the list, and returning early hides the rows while it
        // is open.
        if (importMode) {
            context.method_25294(centerX - 155, 30, centerX + 155, 70, 0xE0000000);
            context.method_51738(centerX - 155, centerX + 155, 30, 0xFF55FFFF);
            context.method_51738(centerX - 155, centerX + 155, 70, 0xFF55FFFF);
            context.method_51742(centerX - 155, 30, 70, 0xFF55FFFF);
            context.method_51742(centerX + 155, 30, 70, 0xFF55FFFF);
            context.method_25300(this.field_22793, "Import Translation - Enter 6-digit code:", centerX, 36, 0xFFFFFF55);
            if (importCodeField != null) {
                importCodeField.method_25394(context, mouseX, mouseY, delta);
            }
            if (importStatusMessage != null) {
                context.method_25300(this.field_22793, importStatusMessage, centerX, 62, importStatusColor);
                // The expiry is checked only while drawing. The message disappears on the first
                // such frame after its clear time.
                if (System.currentTimeMillis() > importStatusClearTime) {
                    importStatusMessage = null;
                }
            }
            context.method_25300(this.field_22793, "Press ENTER to confirm, ESC to cancel",
                             centerX, this.field_22790 - 10, 0xFF888888);
            return;
        }

        // A status left when the import box closes, such as a successful import, shows above the
        // bottom buttons until it expires.
        if (importStatusMessage != null) {
            context.method_25300(this.field_22793, importStatusMessage, centerX, this.field_22790 - 41, importStatusColor);
            if (System.currentTimeMillis() > importStatusClearTime) importStatusMessage = null;
        }

        // The empty text is centred by hand, using its measured width.
        if (cacheList.isEmpty()) {
            String empty = "No cached translations yet.";
            int ew = this.field_22793.method_1727(empty);
            context.method_25303(this.field_22793, empty, (this.field_22789 - ew) / 2, 50, 0xFFAAAAAA);
        } else {
            int entryHeight = 40;
            int listY = 36;
            // This uses the same row geometry as refreshCacheList, method_25402 and method_25401;
            // changing 40, 36 or 80 here means changing it in all of them.
            int maxVisible = (this.field_22790 - 80) / entryHeight;
            int startIdx = scrollOffset;
            int endIdx = Math.min(cacheList.size(), startIdx + maxVisible);

            for (int i = startIdx; i < endIdx; i++) {
                Map.Entry<String, TranslationCache.CacheEntry> entry = cacheList.get(i);
                TranslationCache.CacheEntry ce = entry.getValue();
                // Rows are laid out relative to the first visible one, so the row at index
                // scrollOffset is always drawn at y 36.
                int ey = listY + (i - startIdx) * entryHeight;

                context.method_25294(centerX - 180, ey, centerX + 180, ey + entryHeight - 4, 0xFF222222);

                String origText = ce.originalText;
                // Text longer than 50 characters is cut to 47 characters plus "...", so a drawn
                // line is at most 50 characters.
                if (origText.length() > 50) origText = origText.substring(0, 47) + "...";
                context.method_25303(this.field_22793, origText, centerX - 175, ey + 3, 0xFF888888);

                // translatedText may be null, and it is drawn as empty; originalText is used
                // without a null check.
                String transText = ce.translatedText != null ? ce.translatedText : "";
                if (transText.length() > 50) transText = transText.substring(0, 47) + "...";
                context.method_25303(this.field_22793, transText, centerX - 175, ey + 13, 0xFF55FF55);

                String langTime = ce.targetLang + " | " + formatTime(ce.timestamp);
                context.method_25303(this.field_22793, langTime, centerX - 175, ey + 23, 0xFF555555);

                // The Share and Del boxes are 26 × 14 at the row's right end, and method_25402
                // tests the same rectangles.
                int btnX = centerX + 120;
                context.method_25294(btnX, ey + 2, btnX + 26, ey + 16, 0xFF335533);
                context.method_25300(this.field_22793, "Share", btnX + 13, ey + 5, 0xFF55FF55);

                context.method_25294(btnX, ey + 20, btnX + 26, ey + 34, 0xFF553333);
                context.method_25300(this.field_22793, "Del", btnX + 13, ey + 23, 0xFFFF5555);
            }

            // With 10 entries, 4 visible and offset 0, this shows "1-4 / 10".
            if (cacheList.size() > maxVisible) {
                String scrollHint = (startIdx + 1) + "-" + endIdx + " / " + cacheList.size();
                context.method_25300(this.field_22793, scrollHint, centerX, this.field_22790 - 50, 0xFFAAAAAA);
            }
        }
    }

    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // While the share code is shown, every click is consumed, so nothing under the popup
        // reacts; only ESC closes it.
        if (showingShareCode) return true;

        if (confirmClearMode) {
            int centerX = this.field_22789 / 2;
            int btnW = 60;
            int btnH = 18;
            int btnY = this.field_22790 / 2 + 8;
            int mx = (int) click.comp_4798();
            int my = (int) click.comp_4799();

            if (my >= btnY && my <= btnY + btnH) {
                if (mx >= centerX - 65 && mx <= centerX - 65 + btnW) {
                    TranslationCache.getInstance().clear();
                    refreshCacheList();
                    confirmClearMode = false;
                    // Rebuilt so the share-all button goes with the entries.
                    method_41843();
                    return true;
                }
                if (mx >= centerX + 5 && mx <= centerX + 5 + btnW) {
                    confirmClearMode = false;
                    return true;
                }
            }
            // Clicks outside Yes and No are consumed too, so the bottom buttons stay inert during
            // the confirmation.
            return true;
        }

        if (importMode) {
            // Clicking the field gives it focus again, and the parent still handles the click so
            // the buttons keep working in import mode.
            if (importCodeField != null && importCodeField.method_25405(click.comp_4798(), click.comp_4799())) {
                method_25395(importCodeField);
            }
            return super.method_25402(click, doubleClick);
        }

        int centerX = this.field_22789 / 2;
        int entryHeight = 40;
        int listY = 36;
        int maxVisible = (this.field_22790 - 80) / entryHeight;
        int startIdx = scrollOffset;
        int endIdx = Math.min(cacheList.size(), startIdx + maxVisible);

        for (int i = startIdx; i < endIdx; i++) {
            int ey = listY + (i - startIdx) * entryHeight;
            int mx = (int) click.comp_4798();
            int my = (int) click.comp_4799();

            // A row's box spans 360 × 36 pixels; the 4 pixels between rows belong to no entry, and
            // all bounds are inclusive.
            if (mx >= centerX - 180 && mx <= centerX + 180 && my >= ey && my <= ey + entryHeight - 4) {
                int btnX = centerX + 120;

                if (mx >= btnX && mx <= btnX + 26 && my >= ey + 2 && my <= ey + 16) {
                    Map.Entry<String, TranslationCache.CacheEntry> entry = cacheList.get(i);
                    TranslationCache.CacheEntry ce = entry.getValue();
                    String username = this.field_22787 != null && this.field_22787.field_1724 != null
                        ? this.field_22787.field_1724.method_5477().getString() : "Player";
                    // This shares one entry with the same username rule as share-all; the
                    // resulting code opens the popup on the client thread.
                    CacheShare.share(ce.originalText, ce.translatedText, ce.targetLang, username, username + "_wpl").thenAcceptAsync(code -> {
                        shareCodeText = code;
                        showingShareCode = code != null;
                    }, this.field_22787::execute);
                    return true;
                }

                if (mx >= btnX && mx <= btnX + 26 && my >= ey + 20 && my <= ey + 34) {
                    Map.Entry<String, TranslationCache.CacheEntry> entry = cacheList.get(i);
                    // Removal is by cache key, and then the snapshot and widgets are rebuilt so
                    // later indices shift down and share-all goes with the last entry.
                    TranslationCache.getInstance().remove(entry.getKey());
                    refreshCacheList();
                    method_41843();
                    return true;
                }
            }
        }

        return super.method_25402(click, doubleClick);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // While a popup is open the list does not scroll; the confirmation layer is not checked
        // here, so scrolling still moves the hidden list.
        if (showingShareCode || importMode) return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        if (!cacheList.isEmpty()) {
            int entryHeight = 40;
            int maxVisible = (this.field_22790 - 80) / entryHeight;
            int maxScroll = Math.max(0, cacheList.size() - maxVisible);
            // A positive verticalAmount scrolls up. For example, offset 3 and amount -1 give 4,
            // capped at maxScroll. The int cast truncates, so an amount between -1 and 1 does
            // nothing.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) verticalAmount));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            // ESC closes only the topmost layer, in the same order the draw method checks them,
            // and it leaves the screen only when none is open.
            if (showingShareCode) { showingShareCode = false; shareCodeText = null; return true; }
            if (confirmClearMode) { confirmClearMode = false; return true; }
            // The rebuild removes the import field widget, which would otherwise stay in the
            // children list.
            if (importMode) { importMode = false; importCodeField = null; importStatusMessage = null; method_41843(); return true; }
            this.method_25419();
            return true;
        }
        // In import mode, Enter is always consumed, even when the code is rejected.
        if (importMode && key.comp_4795() == GLFW.GLFW_KEY_ENTER) {
            if (importCodeField != null) {
                String code = importCodeField.method_1882().trim();
                // Surrounding spaces are trimmed first, so " 123456 " passes, while "12a456" or
                // "12345" gets the red hint.
                if (code.length() == 6 && code.matches("\\d+")) {
                    String username = this.field_22787 != null && this.field_22787.field_1724 != null
                        ? this.field_22787.field_1724.method_5477().getString() : "Player";
                    importStatusMessage = "Fetching..."; importStatusColor = 0xFFFFFF55;
                    // Kept for as long as the fetch may take (its 15 s timeout).
                    importStatusClearTime = System.currentTimeMillis() + 15000;
                    // This callback has no executor, so the cache writes below run on whatever
                    // thread completes the future; only the changes to screen fields are passed to
                    // execute.
                    CacheShare.fetchAll(code, username, username + "_wpl").thenAccept(result -> {
                        // An empty Optional means nothing was fetched, and it shows the red
                        // not-found message for 4 seconds.
                        if (result.isPresent()) {
                            List<CacheShare.SharedEntry> sharedList = result.get();
                            TranslationCache cache = TranslationCache.getInstance();
                            for (CacheShare.SharedEntry shared : sharedList) {
                                // The key joins the current millisecond, the hash of the original
                                // text and the language, so one text shared in several languages
                                // keeps one entry per language.
                                cache.put("imported_" + System.currentTimeMillis() + "_" + shared.originalText.hashCode() + "_" + shared.targetLang,
                                         shared.originalText, shared.translatedText, shared.targetLang);
                            }
                            // The success message gets a fresh 4-second clear time, replacing the
                            // fetch wait, and it survives the rebuild because method_25426 leaves
                            // it alone.
                            this.field_22787.execute(() -> {
                                importStatusMessage = "Imported " + sharedList.size() + " translations";
                                importStatusColor = 0xFF55FF55;
                                importStatusClearTime = System.currentTimeMillis() + 4000;
                                // A successful import closes the import box and rebuilds the
                                // widgets, which drops the import field and reloads the list so
                                // the new entries appear.
                                importMode = false; importCodeField = null; refreshCacheList();
                                method_41843();
                            });
                        } else {
                            // On failure the import box stays open with the code still in it, so
                            // the user can correct it and press Enter again.
                            this.field_22787.execute(() -> {
                                importStatusMessage = "Not found or wrong code/username";
                                importStatusColor = 0xFFFF5555;
                                importStatusClearTime = System.currentTimeMillis() + 4000;
                            });
                        }
                    });
                } else {
                    // The hint clears after 3 seconds, and no fetch is started.
                    importStatusMessage = "Enter exactly 6 digits"; importStatusColor = 0xFFFF5555;
                    importStatusClearTime = System.currentTimeMillis() + 3000;
                }
            }
            return true;
        }
        return super.method_25404(key);
    }

    public boolean method_25421() { return false; }

    public void method_25419() {
        // Without a client, closing does nothing and the screen stays open.
        if (this.field_22787 != null) {
            if (parentScreen != null) this.field_22787.method_1507(parentScreen);
            else this.field_22787.method_1507(new ConfigScreen(null));
        }
    }

    private String formatTime(long timestamp) {
        // A timestamp in the future gives a negative difference, which counts as "just now".
        long diff = System.currentTimeMillis() - timestamp;
        if (diff < 60000) return "just now";
        // Whole units are truncated: 90,000 ms gives "1m ago", 7,200,000 ms gives "2h ago" and
        // 172,800,000 ms gives "2d ago".
        if (diff < 3600000) return (diff / 60000) + "m ago";
        if (diff < 86400000) return (diff / 3600000) + "h ago";
        return (diff / 86400000) + "d ago";
    }
}
