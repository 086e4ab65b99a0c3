/*
 * Uploads a selection area and its optional overlay settings to an HTTP key-value store under a
 * random six-digit share code, and later reads or blanks that record. Each public method turns the
 * code, username and security code into one SHA-256 storage key through hashKey, so fetch and
 * delete reach a record only when all three match the values given to share. Areas travel as
 * AreaData and OverlayData with short JSON keys and come back as SharedArea and SharedOverlay.
 * Send, status and parse failures show up as null, empty or false values in the returned futures
 * rather than as exceptional completions.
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
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.config.ModConfig;

@Environment(EnvType.CLIENT)
public class AreaShare {
    /**
     * The system property wynnpluslanguages.share_url replaces this base, and each request path is
     * appended to it directly.
     */
    private static final String API_BASE = System.getProperty("wynnpluslanguages.share_url", "https://api.keyvalue.xyz");
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /**
     * Decoded area that fetch hands to callers; overlay stays null when the record held none.
     */
    @Environment(EnvType.CLIENT)
    public static class SharedArea {
        public String username;
        public String name;
        public int x, y, width, height;
        public ModConfig.AreaType areaType;
        public boolean enabled;
        public SharedOverlay overlay;
    }
    
    @Environment(EnvType.CLIENT)
    public static class SharedOverlay {
        public int posX, posY;
        public float scale;
        public int textColor, bgColor, borderColor;
        public float opacity;
        public int maxWidth;
    }
    
    /**
     * Wire format written by share and read by parseFetchResponse. The one- and two-letter names
     * are the JSON keys, so renaming one makes records stored under the old key read back with
     * that field at its Java default (null, 0 or false).
     */
    @Environment(EnvType.CLIENT)
    private static class AreaData {
        @SerializedName("u") public String username;
        @SerializedName("n") public String name;
        @SerializedName("x") public int x;
        @SerializedName("y") public int y;
        @SerializedName("w") public int width;
        @SerializedName("h") public int height;
        @SerializedName("t") public String type;
        @SerializedName("e") public boolean enabled;
        @SerializedName("o") public OverlayData overlay;
    }
    
    @Environment(EnvType.CLIENT)
    private static class OverlayData {
        @SerializedName("px") public int posX;
        @SerializedName("py") public int posY;
        @SerializedName("s") public float scale;
        @SerializedName("tc") public int textColor;
        @SerializedName("bc") public int bgColor;
        @SerializedName("bd") public int borderColor;
        @SerializedName("op") public float opacity;
        @SerializedName("mw") public int maxWidth;
    }
    
    /**
     * Stores the area under a fresh code and completes with that code on a 2xx reply, or null
     * otherwise. The caller must keep the code together with the same username and security code,
     * because the storage key in the URL cannot be rebuilt from the code alone.
     */
    public static CompletableFuture<String> share(ModConfig.SelectionArea area, String username, String securityCode) {
        String code = generateCode();
        String storageKey = hashKey(code, username, securityCode);
        
        AreaData data = new AreaData();
        // truncate turns a null username or name into "", so both fields are always present in the
        // JSON.
        data.username = truncate(username, 32);
        data.name = truncate(area.name, 64);
        data.x = area.x;
        data.y = area.y;
        data.width = area.width;
        data.height = area.height;
        // Only SCROLLING maps to "scroll"; any other area type is stored as "static" and comes
        // back as STATIC.
        data.type = area.areaType == ModConfig.AreaType.SCROLLING ? "scroll" : "static";
        data.enabled = area.enabled;
        
        // With no overlay the field stays null and Gson leaves it out of the JSON, so the fetched
        // area also has a null overlay.
        if (area.overlay != null) {
            OverlayData od = new OverlayData();
            od.posX = area.overlay.posX;
            od.posY = area.overlay.posY;
            od.scale = area.overlay.scale;
            od.textColor = area.overlay.textColor;
            od.bgColor = area.overlay.bgColor;
            od.borderColor = area.overlay.borderColor;
            od.opacity = area.overlay.opacity;
            od.maxWidth = area.overlay.maxWidth;
            data.overlay = od;
        }
        
        String json = GSON.toJson(data);
        String url = API_BASE + "/new/" + storageKey;
        
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .timeout(Duration.ofSeconds(10))
            .build();
        
        DebugLogger.log("AREA_SHARE", "Sharing area: " + area.name + " code: " + code);
        
        // exceptionally also catches errors thrown inside thenApply, so this future completes with
        // null instead of completing exceptionally.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                DebugLogger.log("AREA_SHARE", "Share response: " + resp.statusCode());
                // Only a 2xx status means the record was stored; otherwise no code is given.
                return resp.statusCode() >= 200 && resp.statusCode() < 300 ? code : null;
            })
            .exceptionally(ex -> {
                DebugLogger.logError("AREA_SHARE", "Failed to share", ex);
                return null;
            });
    }
    
    /**
     * Completes with empty when the key is unknown, the record was blanked by delete, or the body
     * does not parse.
     */
    public static CompletableFuture<Optional<SharedArea>> fetch(String code, String username, String securityCode) {
        String storageKey = hashKey(code, username, securityCode);
        String url = API_BASE + "/" + storageKey;
        
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .GET()
            .timeout(Duration.ofSeconds(10))
            .build();
        
        DebugLogger.log("AREA_SHARE", "Fetching area code: " + code);
        
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(AreaShare::parseFetchResponse)
            .exceptionally(ex -> {
                DebugLogger.logError("AREA_SHARE", "Fetch failed", ex);
                return Optional.empty();
            });
    }
    
    private static Optional<SharedArea> parseFetchResponse(HttpResponse<String> resp) {
        // Only exactly 200 counts here, narrower than the 2xx that share accepts. A blank body is
        // what delete leaves behind, so a deleted record reads as absent.
        if (resp.statusCode() != 200 || resp.body() == null || resp.body().isBlank()) {
            DebugLogger.logWarn("AREA_SHARE", "Fetch returned: " + resp.statusCode());
            return Optional.empty();
        }
        
        try {
            AreaData data = GSON.fromJson(resp.body(), AreaData.class);
            // A record without a name counts as not found; numeric fields missing from the JSON
            // stay 0.
            if (data == null || data.name == null) return Optional.empty();
            
            SharedArea entry = new SharedArea();
            entry.username = data.username;
            entry.name = data.name;
            entry.x = data.x;
            entry.y = data.y;
            entry.width = data.width;
            entry.height = data.height;
            // Any type other than "scroll", including a missing one, becomes STATIC.
            entry.areaType = "scroll".equals(data.type) ? 
                ModConfig.AreaType.SCROLLING : ModConfig.AreaType.STATIC;
            entry.enabled = data.enabled;
            
            if (data.overlay != null) {
                entry.overlay = new SharedOverlay();
                entry.overlay.posX = data.overlay.posX;
                entry.overlay.posY = data.overlay.posY;
                entry.overlay.scale = data.overlay.scale;
                entry.overlay.textColor = data.overlay.textColor;
                entry.overlay.bgColor = data.overlay.bgColor;
                entry.overlay.borderColor = data.overlay.borderColor;
                entry.overlay.opacity = data.overlay.opacity;
                entry.overlay.maxWidth = data.overlay.maxWidth;
            }
            
            DebugLogger.log("AREA_SHARE", "Fetched area: " + data.name);
            return Optional.of(entry);
        } catch (Exception e) {
            DebugLogger.logError("AREA_SHARE", "Failed to parse", e);
            return Optional.empty();
        }
    }
    
    /**
     * Blanks the record rather than removing it; completes true on any 2xx reply and false on
     * other statuses or send errors.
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
        
        DebugLogger.log("AREA_SHARE", "Deleting area code: " + code);
        
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(resp -> {
                DebugLogger.log("AREA_SHARE", "Delete response: " + resp.statusCode());
                return resp.statusCode() >= 200 && resp.statusCode() < 300;
            })
            .exceptionally(ex -> {
                DebugLogger.logError("AREA_SHARE", "Delete failed", ex);
                return false;
            });
    }
    
    /**
     * nextInt gives 0 to 899999, so adding 100000 yields 100000 to 999999: always six digits,
     * never a leading zero.
     */
    private static String generateCode() {
        int num = RANDOM.nextInt(900000) + 100000;
        return String.valueOf(num);
    }
    
    /**
     * The key is the SHA-256 of "wpl_area_" + code + "_" + username + "_" + securityCode, as 64
     * lowercase hex digits, so the same inputs always give the same key. The prefix keeps area
     * keys apart from CacheShare keys built from the same three values.
     */
    private static String hashKey(String code, String username, String securityCode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String combined = "wpl_area_" + code + "_" + username + "_" + securityCode;
            byte[] hash = digest.digest(combined.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x on a byte prints its unsigned value in two digits, e.g. -1 gives "ff" and
                // 10 gives "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // This key embeds the current time, so it differs on every call.
            return "err_area_" + code + "_" + System.currentTimeMillis();
        }
    }
    
    /**
     * Cuts to at most max UTF-16 chars; null becomes "", so callers always get a non-null string.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }
}
