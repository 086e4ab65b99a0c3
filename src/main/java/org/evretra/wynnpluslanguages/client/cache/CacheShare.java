/*
 * Shares translation results through a key-value store, either as one original/translated pair
 * (share, fetch) or as a bundle of cached entries (shareAll, fetchAll), each under a random
 * six-digit code. hashKey folds the code, username and security code into a SHA-256 storage key,
 * so reading or blanking a record needs the same three values used to store it. Outgoing text is
 * truncated and packed into ShareData or BulkShareData with short JSON keys, and incoming JSON is
 * copied into SharedEntry objects. fetchAll accepts both record shapes, so a single-entry code can
 * also be read as a one-item list.
 */
package org.evretra.wynnpluslanguages.client.cache;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.evretra.wynnpluslanguages.client.DebugLogger;

@Environment(EnvType.CLIENT)
public class CacheShare {
    /**
     * Same default and override property as AreaShare, so both classes reach the same service
     * unless the property says otherwise.
     */
    private static final String API_BASE = System.getProperty("wynnpluslanguages.share_url", "https://api.keyvalue.xyz");
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int CODE_LENGTH = 6;

    /**
     * Decoded entry returned by fetch and fetchAll; in a bulk record every entry carries the
     * bundle's username.
     */
    @Environment(EnvType.CLIENT)
    public static class SharedEntry {
        public String username;
        public String originalText;
        public String translatedText;
        public String targetLang;
        public long timestamp;
    }
    
    /**
     * Single-entry wire format. The short names are the JSON keys, and parseBulkFetchResponse
     * tells shapes apart by looking for "u" and an "e" array.
     */
    @Environment(EnvType.CLIENT)
    private static class ShareData {
        @SerializedName("u") public String username;
        @SerializedName("o") public String original;
        @SerializedName("t") public String translated;
        @SerializedName("l") public String lang;
        @SerializedName("s") public long timestamp;
    }

    /**
     * Stores one translation pair under a fresh code; completes with the code on a 2xx reply, or
     * null on any other status or on a send error.
     */
    public static CompletableFuture<String> share(String originalText, String translatedText,
                                                    String targetLang, String username, String securityCode) {
        String code = generateCode();
        String storageKey = hashKey(code, username, securityCode);

        ShareData data = new ShareData();
        data.username = truncate(username, 32);
        // Both texts are capped at 1500 chars and a null text becomes "". The language is sent as
        // given, so a null one is left out of the JSON.
        data.original = truncate(originalText, 1500);
        data.translated = truncate(translatedText, 1500);
        data.lang = targetLang;
        // This is the share time, not the time the pair was first cached.
        data.timestamp = System.currentTimeMillis();

        String json = GSON.toJson(data);
        String url = API_BASE + "/new/" + storageKey;

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .timeout(Duration.ofSeconds(10))
            .build();

        DebugLogger.log("CACHE_SHARE", "Sharing code: " + code + " (key: " + storageKey.substring(0, Math.min(8, storageKey.length())) + "...)");

        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                DebugLogger.log("CACHE_SHARE", "Share response: " + resp.statusCode());
                // Only a 2xx status means the record was stored; otherwise no code is given.
                return resp.statusCode() >= 200 && resp.statusCode() < 300 ? code : null;
            })
            .exceptionally(ex -> {
                DebugLogger.logError("CACHE_SHARE", "Failed to share", ex);
                return null;
            });
    }

    /**
     * Completes with empty for an unknown key, a blanked record, a non-200 status, bad JSON or a
     * record without original text.
     */
    public static CompletableFuture<Optional<SharedEntry>> fetch(String code, String username, String securityCode) {
        String storageKey = hashKey(code, username, securityCode);
        String url = API_BASE + "/" + storageKey;

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .GET()
            .timeout(Duration.ofSeconds(10))
            .build();

        DebugLogger.log("CACHE_SHARE", "Fetching code: " + code);

        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(CacheShare::parseFetchResponse)
            .exceptionally(ex -> {
                DebugLogger.logError("CACHE_SHARE", "Fetch failed", ex);
                return Optional.empty();
            });
    }

    private static Optional<SharedEntry> parseFetchResponse(HttpResponse<String> resp) {
        if (resp.statusCode() != 200 || resp.body() == null || resp.body().isBlank()) {
            DebugLogger.logWarn("CACHE_SHARE", "Fetch returned: " + resp.statusCode());
            return Optional.empty();
        }

        try {
            ShareData data = GSON.fromJson(resp.body(), ShareData.class);
            // Only original is required; translated and lang may come back null.
            if (data == null || data.original == null) return Optional.empty();

            SharedEntry entry = new SharedEntry();
            entry.username = data.username;
            entry.originalText = data.original;
            entry.translatedText = data.translated;
            entry.targetLang = data.lang;
            entry.timestamp = data.timestamp;

            DebugLogger.log("CACHE_SHARE", "Fetched: " + data.original.substring(0, Math.min(30, data.original.length())) + "...");
            return Optional.of(entry);
        } catch (Exception e) {
            DebugLogger.logError("CACHE_SHARE", "Failed to parse", e);
            return Optional.empty();
        }
    }

    /**
     * Blanks rather than removes the record, and the isBlank checks in fetch and fetchAll then
     * report it as absent. This works for both single and bulk codes because both use the same key
     * scheme.
     */
    public static CompletableFuture<Boolean> delete(String code, String username, String securityCode) {
        String storageKey = hashKey(code, username, securityCode);
        // Overwrites the stored value with a single space
        String url = API_BASE + "/" + storageKey + "/%20";

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .PUT(HttpRequest.BodyPublishers.ofString(""))
            .timeout(Duration.ofSeconds(10))
            .build();

        DebugLogger.log("CACHE_SHARE", "Deleting code: " + code);

        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                DebugLogger.log("CACHE_SHARE", "Delete response: " + resp.statusCode());
                return resp.statusCode() >= 200 && resp.statusCode() < 300;
            })
            .exceptionally(ex -> {
                DebugLogger.logError("CACHE_SHARE", "Delete failed", ex);
                return false;
            });
    }

    /**
     * Gives the same 100000 to 999999 range as AreaShare, so codes from the two classes can
     * coincide; the different hashKey prefixes keep their storage keys apart.
     */
    private static String generateCode() {
        int num = RANDOM.nextInt(900000) + 100000;
        return String.valueOf(num);
    }

    /**
     * SHA-256 of "wpl_" + code + "_" + username + "_" + securityCode as 64 hex digits. Single and
     * bulk records share this scheme, so one code can name either shape.
     */
    private static String hashKey(String code, String username, String securityCode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String combined = "wpl_" + code + "_" + username + "_" + securityCode;
            byte[] hash = digest.digest(combined.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // This key embeds the current time, so it differs on every call.
            return "err_" + code + "_" + System.currentTimeMillis();
        }
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Packs cache entries, in list order, into one record under a fresh code and completes with
     * the code on a 2xx reply, else null. Each text is cut to 400 chars, and packing stops once
     * the combined length would pass 180000, so 225 entries of maximum length (225 × 800 = 180000)
     * fit.
     */
    public static CompletableFuture<String> shareAll(List<TranslationCache.CacheEntry> entries,
                                                      String username, String securityCode) {
        String code = generateCode();
        String storageKey = hashKey(code, username, securityCode);

        List<BulkEntry> bulk = new ArrayList<>();
        int totalChars = 0;
        int maxTotal = 180000;

        for (TranslationCache.CacheEntry ce : entries) {
            String orig = truncate(ce.originalText, 400);
            String trans = truncate(ce.translatedText, 400);
            int entryLen = orig.length() + trans.length();
            // Stops at the first entry that would go over the limit instead of skipping it, so any
            // later, shorter entries are dropped too. For example, at a total of 179900 an entry
            // of length 150 ends the loop, even if the next entry is only 50 long.
            if (totalChars + entryLen > maxTotal) break;

            BulkEntry be = new BulkEntry();
            be.original = orig;
            be.translated = trans;
            be.lang = ce.targetLang;
            be.timestamp = ce.timestamp;
            bulk.add(be);
            totalChars += entryLen;
        }

        // An empty input list still uploads a record with an empty "e" array, and fetchAll reports
        // that record as empty.
        BulkShareData data = new BulkShareData();
        data.username = truncate(username, 32);
        data.entries = bulk;
        data.count = bulk.size();
        data.timestamp = System.currentTimeMillis();

        String json = GSON.toJson(data);
        String url = API_BASE + "/new/" + storageKey;

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .timeout(Duration.ofSeconds(15))
            .build();

        DebugLogger.log("CACHE_SHARE", "Sharing ALL " + bulk.size() + " entries, code: " + code);

        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                DebugLogger.log("CACHE_SHARE", "ShareAll response: " + resp.statusCode());
                // Only a 2xx status means the record was stored; otherwise no code is given.
                return resp.statusCode() >= 200 && resp.statusCode() < 300 ? code : null;
            })
            .exceptionally(ex -> {
                DebugLogger.logError("CACHE_SHARE", "Failed to share all", ex);
                return null;
            });
    }

    /**
     * Reads a bulk record from shareAll or a single record from share made with the same three
     * inputs; completes with empty when nothing usable is found.
     */
    public static CompletableFuture<Optional<List<SharedEntry>>> fetchAll(String code, String username,
                                                                           String securityCode) {
        String storageKey = hashKey(code, username, securityCode);
        String url = API_BASE + "/" + storageKey;

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .GET()
            .timeout(Duration.ofSeconds(15))
            .build();

        DebugLogger.log("CACHE_SHARE", "Fetching ALL, code: " + code);

        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(CacheShare::parseBulkFetchResponse)
            .exceptionally(ex -> {
                DebugLogger.logError("CACHE_SHARE", "FetchAll failed", ex);
                return Optional.empty();
            });
    }

    private static Optional<List<SharedEntry>> parseBulkFetchResponse(HttpResponse<String> resp) {
        if (resp.statusCode() != 200 || resp.body() == null || resp.body().isBlank()) {
            DebugLogger.logWarn("CACHE_SHARE", "FetchAll returned: " + resp.statusCode());
            return Optional.empty();
        }

        try {
            // Trimming lets the prefix test below see the first JSON character. That test depends
            // on "u" being written first; shareAll passes the username through truncate, so it is
            // never null and never omitted.
            String body = resp.body().trim();
            // Bulk payloads start with the username field and hold an entry array; anything else
            // is read as a single entry
            if (body.startsWith("{\"u\":") && body.contains("\"e\":[")) {
                BulkShareData data = GSON.fromJson(body, BulkShareData.class);
                // A bundle with no entries counts as not found.
                if (data == null || data.entries == null || data.entries.isEmpty()) return Optional.empty();

                List<SharedEntry> result = new ArrayList<>();
                for (BulkEntry be : data.entries) {
                    SharedEntry entry = new SharedEntry();
                    // Bulk entries carry no username of their own, so each one takes the bundle's.
                    entry.username = data.username;
                    entry.originalText = be.original;
                    entry.translatedText = be.translated;
                    entry.targetLang = be.lang;
                    entry.timestamp = be.timestamp;
                    result.add(entry);
                }
                DebugLogger.log("CACHE_SHARE", "Fetched ALL: " + result.size() + " entries");
                return Optional.of(result);
            }

            // Handles records written by share and returns them as a one-item immutable list.
            ShareData single = GSON.fromJson(body, ShareData.class);
            if (single == null || single.original == null) return Optional.empty();

            SharedEntry entry = new SharedEntry();
            entry.username = single.username;
            entry.originalText = single.original;
            entry.translatedText = single.translated;
            entry.targetLang = single.lang;
            entry.timestamp = single.timestamp;
            return Optional.of(List.of(entry));
        } catch (Exception e) {
            DebugLogger.logError("CACHE_SHARE", "Failed to parse bulk", e);
            return Optional.empty();
        }
    }

    /**
     * Bulk wire format; "e" holds the entry array that parseBulkFetchResponse looks for, and "s"
     * is the share time.
     */
    @Environment(EnvType.CLIENT)
    private static class BulkShareData {
        @SerializedName("u") public String username;
        @SerializedName("e") public List<BulkEntry> entries;
        @SerializedName("c") public int count;
        @SerializedName("s") public long timestamp;
    }

    /**
     * One packed entry. It uses the same "o", "t", "l" and "s" keys as ShareData but has no
     * username.
     */
    @Environment(EnvType.CLIENT)
    private static class BulkEntry {
        @SerializedName("o") public String original;
        @SerializedName("t") public String translated;
        @SerializedName("l") public String lang;
        @SerializedName("s") public long timestamp;
    }
}
