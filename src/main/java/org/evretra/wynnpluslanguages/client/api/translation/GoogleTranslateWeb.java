/*
 * Translates text through Google's keyless translate_a/single endpoint with one HTTP GET per line.
 * translate splits on newlines, keeps blank lines as empty strings, sends the rest to
 * translateSingleLine in order and rejoins them. translateSingleLine concatenates the first
 * element of each sentence entry in the nested array reply, returning the line unchanged when
 * nothing is found. An exception on any line discards the finished lines and yields an error
 * string.
 */
package org.evretra.wynnpluslanguages.client.api.translation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.evretra.wynnpluslanguages.client.network.HttpClient;

/**
 * Google Translate via the translate_a/single endpoint (no API key required)
 */
@Environment(EnvType.CLIENT)
public class GoogleTranslateWeb implements ITranslator {
    private static final String API_URL = System.getProperty("wynnpluslanguages.google_url", "https://translate.googleapis.com/translate_a/single");

    @Override
    public CompletableFuture<String> translate(String text, String targetLang) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Split by newlines and translate each line separately
                String[] lines = text.split("\n");
                List<String> translatedLines = new ArrayList<>();

                // split drops trailing empty strings, so "a" followed by two newlines yields one
                // line and the trailing newlines are lost; requests run one after another.
                for (String line : lines) {
                    // Whitespace-only lines keep their place but lose their spaces.
                    if (line.trim().isEmpty()) {
                        translatedLines.add("");
                        continue;
                    }

                    String translatedLine = translateSingleLine(line, targetLang);
                    translatedLines.add(translatedLine);
                }

                return String.join("\n", translatedLines);

            } catch (Exception e) {
                return "Translation error: " + e.getMessage();
            }
        });
    }

    private String translateSingleLine(String text, String targetLang) throws Exception {
        String encodedText = URLEncoder.encode(text, StandardCharsets.UTF_8);
        String encodedTarget = URLEncoder.encode(targetLang, StandardCharsets.UTF_8);

        StringBuilder url = new StringBuilder(API_URL);
        url.append("?client=gtx");
        // sl=auto asks the service to detect the source language.
        url.append("&sl=auto");
        url.append("&tl=").append(encodedTarget);
        url.append("&dt=t");
        url.append("&q=").append(encodedText);

        String response = HttpClient.get(url.toString());
        JsonElement element = JsonParser.parseString(response);

        if (element.isJsonArray()) {
            JsonArray root = element.getAsJsonArray();
            if (!root.isEmpty()) {
                // The first root element must be an array of sentence entries; a null there throws
                // and fails the whole text.
                JsonArray sentences = root.get(0).getAsJsonArray();
                StringBuilder translated = new StringBuilder();
                for (JsonElement sentence : sentences) {
                    if (sentence.isJsonArray()) {
                        JsonArray parts = sentence.getAsJsonArray();
                        if (!parts.isEmpty() && parts.get(0).isJsonPrimitive()) {
                            // Each entry's first element is its translated piece, so appending
                            // them in order rebuilds the line.
                            translated.append(parts.get(0).getAsString());
                        }
                    }
                }
                if (!translated.isEmpty()) {
                    return translated.toString();
                }
            }
        }
        // Falls back to the original line when the reply is not an array or yields no text.
        return text;
    }

    @Override
    public String getName() {
        return "Google Translate (Web)";
    }

    @Override
    public boolean isConfigured() {
        return true; // No API key needed
    }
}
