/*
 * Lists the categories an OCR failure is sorted into, each carrying a translation key to show
 * instead of the raw API or exception message.
 */
package org.evretra.wynnpluslanguages.client.api.ocr;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Categorized OCR/OCR.space API error types for user-friendly messaging.
 */
@Environment(EnvType.CLIENT)
public enum OcrError {
    RATE_LIMIT("ocr.error.rate_limit"),
    INVALID_API_KEY("ocr.error.invalid_api_key"),
    NO_TEXT_DETECTED("ocr.error.no_text"),
    TIMEOUT("ocr.error.timeout"),
    NETWORK_ERROR("ocr.error.network"),
    ENGINE_FAILED("ocr.error.engine_failed"),
    /**
     * OcrResult falls back to this same key string when its error is null.
     */
    UNKNOWN("ocr.error.unknown");

    private final String translationKey;

    OcrError(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }
}
