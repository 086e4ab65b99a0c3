/*
 * Checks TranslationService end to end: capturing an area, running OCR, translating, and using the
 * translation cache keyed by image hash. The shared ocrRequests list counts OCR calls, and that
 * count shows whether a result came from the cache. With the default handlers, the tests expect
 * results of the form "[lang] Hello world".
 */
package org.evretra.wynnpluslanguages.client.api.translation;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import org.evretra.wynnpluslanguages.client.cache.TranslationCache;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.utils.ImageUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TranslationServiceTest {
    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void cacheHitNeedsTheSameTargetLanguage() throws Exception {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.STATIC);
        TranslationService service = new TranslationService();
        assertEquals("[pt-br] Hello world", service.captureAndTranslate(area).get().translatedText);
        // The second capture of the same image is served from the cache, so there is still only
        // one OCR call.
        assertEquals("[pt-br] Hello world", service.captureAndTranslate(area).get().translatedText);
        assertEquals(1, ocrRequests.size());

        // Changing the target language makes the cached entry miss. This forces a second OCR call,
        // while the original text stays the same.
        ModConfig.getInstance().targetLanguage = "es";
        TranslationService.TranslationResult result = service.captureAndTranslate(area).get();
        assertEquals("[es] Hello world", result.translatedText);
        assertEquals("Hello world", result.originalText);
        assertEquals(2, ocrRequests.size());
    }

    @Test
    void entryWithoutTranslationIsNoCacheHit() throws Exception {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.STATIC);
        // Hashes the same captured image the service will see, so the seeded entry shares its key.
        String hash = TranslationCache.hashImage(ImageUtils.captureAndCropScreenAsync(area).get());
        // The seeded entry has an empty translation, so the service must ignore it and translate
        // again.
        TranslationCache.getInstance().put(hash, "Hello world", "", "pt-br");
        assertEquals("[pt-br] Hello world", new TranslationService().captureAndTranslate(area).get().translatedText);
    }

    @Test
    void ocrFailureIsAResultAndIsNotCached() throws Exception {
        ModConfig.SelectionArea area = addArea(ModConfig.AreaType.STATIC);
        // A 403 reply whose body names an invalid key must become the error key
        // ocr.error.invalid_api_key and leave the cache empty.
        ocr = form -> new Reply(403, "{\"error\":\"Invalid API key\"}");
        TranslationService.TranslationResult result = new TranslationService().captureAndTranslate(area).get();
        assertFalse(result.success);
        assertEquals("ocr.error.invalid_api_key", result.error);
        assertEquals(0, TranslationCache.getInstance().size());

        // The T key triggers an immediate translation. The HUD then shows the readable message for
        // that error key.
        key(GLFW.GLFW_KEY_T);
        assertTrue(await(() -> overlay(area.id) != null && "Invalid OCR API key".equals(overlay(area.id).errorText)));
    }

    @Test
    void translateNowWithoutEnabledAreasSaysSo() {
        // The only area is disabled, so the key press reports on the action bar that there is
        // nothing to capture, and makes no OCR call.
        addArea(ModConfig.AreaType.STATIC).enabled = false;
        key(GLFW.GLFW_KEY_T);
        assertTrue(said("[ACTION BAR] §cNo enabled capture areas configured."));
        assertTrue(ocrRequests.isEmpty());
    }
}
