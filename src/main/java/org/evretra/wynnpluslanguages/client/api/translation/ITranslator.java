package org.evretra.wynnpluslanguages.client.api.translation;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Interface for translation services
 */
@Environment(EnvType.CLIENT)
public interface ITranslator {
    /**
     * Translate text to target language
     * @param text Text to translate
     * @param targetLang Target language code
     * @return CompletableFuture with translated text
     */
    CompletableFuture<String> translate(String text, String targetLang);

    /**
     * Get the name of this translator (for UI display)
     */
    String getName();

    /**
     * Check if this translator is properly configured and ready to use
     */
    boolean isConfigured();
}
