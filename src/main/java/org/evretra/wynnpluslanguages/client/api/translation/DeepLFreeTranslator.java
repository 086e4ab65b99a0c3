/*
 * Translates text through DeepL's free endpoint: it posts a URL-encoded form with the configured
 * key, the text and the target language, then returns the first translation from the JSON reply.
 * Work runs on the common fork-join pool, and every failure, from a missing key to a thrown
 * exception, completes the future normally with a message string in place of a translation.
 */
package org.evretra.wynnpluslanguages.client.api.translation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.network.HttpClient;

/**
 * DeepL Free Translation API
 * Requires a configured DeepL API key
 */
@Environment(EnvType.CLIENT)
public class DeepLFreeTranslator implements ITranslator {
    /**
     * Read once at class load; the wynnpluslanguages.deepl_url system property redirects requests.
     */
    private static final String API_URL = System.getProperty("wynnpluslanguages.deepl_url", "https://api-free.deepl.com/v2/translate");

    @Override
    public CompletableFuture<String> translate(String text, String targetLang) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ModConfig config = ModConfig.getInstance();
                // Same empty-key test as isConfigured; no request is sent in that case.
                if (config.deeplApiKey.isEmpty()) {
                    return "DeepL API key not configured";
                }

                String encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8);
                String encodedKey = URLEncoder.encode(config.deeplApiKey, StandardCharsets.UTF_8);
                // Codes are upper-cased before sending, e.g. de becomes DE.
                String encodedTargetLang = URLEncoder.encode(targetLang.toUpperCase(), StandardCharsets.UTF_8);

                String body = "auth_key=" + encodedKey + "&text=" + encodedText + "&target_lang=" + encodedTargetLang;

                String response = HttpClient.post(API_URL, body, "application/x-www-form-urlencoded");

                JsonObject json = JsonParser.parseString(response).getAsJsonObject();

                if (json.has("translations")) {
                    JsonArray translations = json.getAsJsonArray("translations");
                    // Only one text field is sent, so only the first translation is read.
                    if (!translations.isEmpty()) {
                        JsonObject first = translations.get(0).getAsJsonObject();
                        if (first.has("text")) {
                            return first.get("text").getAsString();
                        }
                    }
                }

                if (json.has("message")) {
                    return "DeepL error: " + json.get("message").getAsString();
                }

                // The whole raw reply is embedded when it has neither translations nor a message.
                return "Translation failed: " + response;

            } catch (Exception e) {
                // Any thrown exception, such as a null text reaching URLEncoder or a malformed
                // reply, ends here as a string.
                return "Translation error: " + e.getMessage();
            }
        });
    }

    @Override
    public String getName() {
        return "DeepL Free";
    }

    @Override
    public boolean isConfigured() {
        return !ModConfig.getInstance().deeplApiKey.isEmpty();
    }
}
