/*
 * Tests the two translator backends. The request logs googleRequests and deeplRequests show
 * exactly what each one sent.
 */
package org.evretra.wynnpluslanguages.client.api.translation;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TranslatorsTest {
    @BeforeEach
    void setUp() {
        reset();
    }

    @Test
    void googleTranslatesLineByLineKeepingBlankLines() throws Exception {
        // Blank and whitespace-only lines come back as empty lines and are never sent; only Hello
        // and World reach the service.
        String result = new GoogleTranslateWeb().translate("Hello\n\n  \nWorld", "es").get();
        assertEquals("[es] Hello\n\n\n[es] World", result);
        assertEquals(List.of("Hello", "World"), googleRequests);
    }

    @Test
    void deeplNeedsAKeyAndReportsTheServiceMessage() throws Exception {
        ModConfig config = ModConfig.getInstance();
        DeepLFreeTranslator deepl = new DeepLFreeTranslator();
        // Without a key nothing is sent, and the error comes back as the translated string instead
        // of a failed future.
        assertFalse(deepl.isConfigured());
        assertEquals("DeepL API key not configured", deepl.translate("Hi", "de").get());
        assertTrue(deeplRequests.isEmpty());

        config.deeplApiKey = "wrong";
        // A rejected key yields the service's own message, prefixed with DeepL error.
        assertEquals("DeepL error: Wrong auth key", deepl.translate("Hi", "de").get());
        config.deeplApiKey = DEEPL_KEY;
        assertEquals("DeepL DE: Hi", deepl.translate("Hi", "de").get());
        // The factory maps the DEEPL choice to this class.
        assertEquals(DeepLFreeTranslator.class, TranslatorFactory.createTranslator(ModConfig.TranslationApi.DEEPL).getClass());
    }
}
