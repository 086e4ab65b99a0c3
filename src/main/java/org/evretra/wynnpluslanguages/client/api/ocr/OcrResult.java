package org.evretra.wynnpluslanguages.client.api.ocr;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Typed result from OCR operations, carrying either text or a categorized error.
 */
@Environment(EnvType.CLIENT)
public class OcrResult {
    public final boolean success;
    public final String text;
    public final OcrError error;
    public final String errorMessage;

    /**
     * Only one side is ever set. ok() leaves error and errorMessage null, and fail() leaves text
     * null.
     */
    private OcrResult(boolean success, String text, OcrError error, String errorMessage) {
        this.success = success;
        this.text = text;
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public static OcrResult ok(String text) {
        return new OcrResult(true, text, null, null);
    }

    public static OcrResult fail(OcrError error, String errorMessage) {
        return new OcrResult(false, null, error, errorMessage);
    }

    /**
     * Returns a user-friendly string for display in the HUD.
     * On success returns the recognized text; on failure returns a localized error key.
     */
    public String getDisplayText() {
        if (success) {
            return text;
        }
        // A failure built with a null error still gets the UNKNOWN key, so a failed result never
        // displays as null.
        return error != null ? error.getTranslationKey() : "ocr.error.unknown";
    }
}
