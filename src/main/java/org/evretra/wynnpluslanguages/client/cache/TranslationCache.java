/*
 * Keeps one process-wide map from an image fingerprint to its recognized text, translation,
 * language and time, and mirrors the map to a pretty-printed JSON file in the Fabric config
 * directory. getInstance loads the file on first use. put, a successful remove and clear each
 * rewrite the whole file right after the change. hashImage builds the fingerprint that callers
 * pass as the key to get and put.
 */
package org.evretra.wynnpluslanguages.client.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.evretra.wynnpluslanguages.client.DebugLogger;

@Environment(EnvType.CLIENT)
public class TranslationCache {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CACHE_PATH;
    /**
     * Number of bytes that hashImage samples from each image.
     */
    private static final int HASH_SAMPLE_POINTS = 64;

    static {
        CACHE_PATH = FabricLoader.getInstance().getConfigDir().resolve("wynnplustranslations_cache.json");
    }

    /**
     * Keyed by hashImage output; its iteration order is also the order in which save writes the
     * entries.
     */
    private final LinkedHashMap<String, CacheEntry> entries;
    private static TranslationCache instance;

    @Environment(EnvType.CLIENT)
    public static class CacheEntry {
        @SerializedName("original")
        public String originalText;

        @SerializedName("translated")
        public String translatedText;

        @SerializedName("lang")
        public String targetLang;

        @SerializedName("timestamp")
        public long timestamp;

        public CacheEntry() {}

        public CacheEntry(String originalText, String translatedText, String targetLang, long timestamp) {
            this.originalText = originalText;
            this.translatedText = translatedText;
            this.targetLang = targetLang;
            this.timestamp = timestamp;
        }
    }

    private TranslationCache() {
        // Access-ordered so recently read entries move to the end
        this.entries = new LinkedHashMap<>(16, 0.75f, true);
    }

    /**
     * Only this method is synchronized. The first call reads the file, and later calls return the
     * same object.
     */
    public static synchronized TranslationCache getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    /**
     * Folds up to 64 evenly spaced bytes and the length into a 31-based rolling long and returns
     * it as unsigned hex. Inputs under 100 bytes give null, which get and put ignore. For 1000
     * bytes the step is 15, so bytes 0, 15, ..., 945 are sampled. Images that agree at every
     * sampled byte and in length get the same key.
     */
    public static String hashImage(byte[] imagePng) {
        if (imagePng == null || imagePng.length < 100) {
            return null;
        }
        long hash = 0;
        int step = Math.max(1, imagePng.length / HASH_SAMPLE_POINTS);
        for (int i = 0; i < imagePng.length && i < HASH_SAMPLE_POINTS * step; i += step) {
            hash = hash * 31 + (imagePng[i] & 0xFF);
        }
        hash = hash * 31 + imagePng.length;
        return Long.toHexString(hash);
    }

    /**
     * Because the map is access-ordered, a hit moves the entry to the end, so calling get while
     * iterating entrySet throws ConcurrentModificationException.
     */
    public CacheEntry get(String imageHash) {
        if (imageHash == null) return null;
        return entries.get(imageHash);
    }

    public void put(String imageHash, String originalText, String translatedText, String targetLang) {
        // A null hash or blank original text stores nothing. An existing entry for the hash is
        // replaced and gets a new timestamp.
        if (imageHash == null || originalText == null || originalText.isBlank()) return;
        entries.put(imageHash, new CacheEntry(originalText, translatedText, targetLang, System.currentTimeMillis()));
        save();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Read-only view backed by the live map, so later changes show through it.
     */
    public Set<Map.Entry<String, CacheEntry>> entrySet() {
        return Collections.unmodifiableSet(entries.entrySet());
    }

    public boolean remove(String imageHash) {
        boolean removed = entries.remove(imageHash) != null;
        if (removed) save();
        return removed;
    }

    public void clear() {
        entries.clear();
        save();
    }

    /**
     * Returns an empty cache when the file is missing. On a read or parse error it logs and
     * returns the cache with nothing loaded, since putAll is the last step to run.
     */
    private static TranslationCache load() {
        TranslationCache cache = new TranslationCache();
        try {
            if (Files.exists(CACHE_PATH)) {
                String json = Files.readString(CACHE_PATH, StandardCharsets.UTF_8);
                CacheData data = GSON.fromJson(json, CacheData.class);
                if (data != null && data.entries != null) {
                    // putAll inserts in file order, so the order saved by save carries over.
                    cache.entries.putAll(data.entries);
                }
                DebugLogger.log("CACHE", "Loaded " + cache.entries.size() + " cache entries");
            }
        } catch (Exception e) {
            DebugLogger.logError("CACHE", "Failed to load cache", e);
        }
        return cache;
    }

    public void save() {
        try {
            Files.createDirectories(CACHE_PATH.getParent());
            CacheData data = new CacheData();
            // Copies the entries in current iteration order, least recently accessed first, so the
            // file and the next load keep that order.
            data.entries = new LinkedHashMap<>(this.entries);
            String json = GSON.toJson(data);
            Files.writeString(CACHE_PATH, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            DebugLogger.logError("CACHE", "Failed to save cache", e);
        }
    }

    @Environment(EnvType.CLIENT)
    private static class CacheData {
        public Map<String, CacheEntry> entries = new LinkedHashMap<>();
    }
}
