package org.evretra.wynnpluslanguages.client.api.translation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.evretra.wynnpluslanguages.client.config.ModConfig;

/**
 * Factory for creating translator instances based on user configuration.
 */
@Environment(EnvType.CLIENT)
public class TranslatorFactory {

    /**
     * Create a translator based on the specified API type.
     *
     * @param apiType The translation API type from config
     * @return An instance of ITranslator
     */
    public static ITranslator createTranslator(ModConfig.TranslationApi apiType) {
        // The switch expression must cover every TranslationApi constant, so a new API value needs
        // a case here to compile.
        return switch (apiType) {
            case DEEPL -> new DeepLFreeTranslator();
            case GOOGLE_WEB -> new GoogleTranslateWeb();
        };
    }

    /**
     * Create the default translator based on current configuration.
     *
     * @return An instance of ITranslator
     */
    public static ITranslator createDefaultTranslator() {
        // Config is read on each call, so refreshTranslator picks up a changed API choice.
        ModConfig config = ModConfig.getInstance();
        return createTranslator(config.activeTranslationApi);
    }
}
