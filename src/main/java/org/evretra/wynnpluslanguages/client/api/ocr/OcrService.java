/*
 * Sends a PNG screenshot to an OCR web API and returns either the recognized text or a categorized
 * failure as a future. recognizeText runs on the common fork-join pool, base64-encodes the image
 * into a data URI and calls ocrRequest with engine 2, then with engine 1 unless the first attempt
 * succeeded or was rate limited. ocrRequest posts a URL-encoded form, parses the JSON reply, and
 * maps error fields and exceptions to OcrError values through classifyApiError and
 * classifyException. The shared volatile rateLimitUntil is set by ocrRequest from a rate-limit
 * reply, and both methods refuse to send while it lies in the future.
 */
package org.evretra.wynnpluslanguages.client.api.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.network.HttpClient;

/**
 * OCR Service - sends captured image bytes to the OCR.space API for text recognition
 */
@Environment(EnvType.CLIENT)
public class OcrService {
    /**
     * Read once when the class loads, so the wynnpluslanguages.ocr_url system property must be set
     * at JVM start to redirect requests.
     */
    private static final String API_URL = System.getProperty("wynnpluslanguages.ocr_url", "https://api.ocr.space/parse/image");
    // Free API key, used when no custom key is configured
    private static final String FREE_API_KEY = "helloworld";

    // Rate limit tracking - when to retry after receiving a rate limit response. Volatile, as pool
    // threads read and write it.
    private static volatile long rateLimitUntil = 0;

    /**
     * Process OCR on captured screen image
     * @param imageBytes PNG image bytes from screen capture
     * @return Recognized text via typed OcrResult
     */
    public static CompletableFuture<OcrResult> recognizeText(byte[] imageBytes) {
        // No executor is given, so this runs on the common fork-join pool; failures in the request
        // path come back as fail results rather than an exceptionally completed future.
        return CompletableFuture.supplyAsync(() -> {
            // Check rate limit before making request
            long now = System.currentTimeMillis();
            if (now < rateLimitUntil) {
                // Integer division truncates, so 2,500 ms left reads as 2s and anything under a
                // second as 0s.
                long retrySec = (rateLimitUntil - now) / 1000;
                DebugLogger.logWarn("OCR", "Rate limited, skipping request (" + retrySec + "s remaining)");
                return OcrResult.fail(OcrError.RATE_LIMIT, "Rate limited, retry in " + retrySec + "s");
            }

            try {
                ModConfig config = ModConfig.getInstance();
                // An empty configured key selects the shared free key; a null one throws inside
                // the try and ends as an UNKNOWN result.
                String apiKey = config.ocrSpaceApiKey.isEmpty() ? FREE_API_KEY : config.ocrSpaceApiKey;

                DebugLogger.log("OCR", "Using API key: " + (apiKey.equals(FREE_API_KEY) ? "free (helloworld)" : "custom"));

                // The 22-character prefix plus base64 is about four thirds of the byte count, e.g.
                // 30,000 bytes give 40,022 chars.
                String base64Image = "data:image/png;base64," + Base64.getEncoder().encodeToString(imageBytes);
                DebugLogger.log("OCR", "Base64 image size: " + base64Image.length() + " chars");

                // Try Engine 2 first
                OcrResult result = ocrRequest(apiKey, base64Image, 2);
                if (result.success) {
                    return result;
                }

                // If rate limited, don't retry
                if (result.error == OcrError.RATE_LIMIT) {
                    // classifyApiError can return RATE_LIMIT for phrases like too many requests
                    // without setting rateLimitUntil, so this early return is what stops a second
                    // request in that case.
                    return result;
                }

                // Try Engine 1 if Engine 2 failed
                DebugLogger.logWarn("OCR", "Engine 2 failed, retrying with Engine 1...");
                // Every other engine 2 failure, including timeouts, network errors and a rejected
                // key, triggers this second request.
                result = ocrRequest(apiKey, base64Image, 1);
                if (result.success) {
                    return result;
                }

                // Both engines failed
                if (result.error == OcrError.ENGINE_FAILED) {
                    // Only engine 1's outcome is reported; its ENGINE_FAILED is presented as no
                    // text detected, and engine 2's error is discarded.
                    return OcrResult.fail(OcrError.NO_TEXT_DETECTED, "No text detected in image");
                }
                return result;

            } catch (Exception e) {
                DebugLogger.logError("OCR", "OCR request failed", e);
                // ocrRequest catches its own exceptions, so this handles failures from reading the
                // config or encoding the image, such as null image bytes.
                return classifyException(e);
            }
        });
    }

    /**
     * Make OCR request with specified engine
     * @param engine 1 or 2
     * @return OcrResult with recognized text or categorized error
     */
    private static OcrResult ocrRequest(String apiKey, String base64Image, int engine) {
        try {
            // Check rate limit before each call
            long now = System.currentTimeMillis();
            // Checked again per engine because a recognition on another pool thread may have set
            // the limit since recognizeText's own check.
            if (now < rateLimitUntil) {
                return OcrResult.fail(OcrError.RATE_LIMIT, "Rate limited");
            }

            // Base64 holds plus signs, slashes and equals signs, and a form body would decode a
            // raw plus as a space, so the whole data URI is percent-encoded.
            String encodedImage = URLEncoder.encode(base64Image, StandardCharsets.UTF_8);

            StringBuilder body = new StringBuilder();
            body.append("apikey=").append(URLEncoder.encode(apiKey, StandardCharsets.UTF_8));
            body.append("&base64Image=").append(encodedImage);
            body.append("&language=eng");
            body.append("&isOverlayRequired=false");
            body.append("&detectOrientation=true");
            body.append("&scale=true");
            body.append("&OCREngine=").append(engine);

            DebugLogger.log("OCR", "Sending request to OCR.space API (Engine " + engine + ")...");
            String response = HttpClient.post(API_URL, body.toString(), "application/x-www-form-urlencoded");

            DebugLogger.log("OCR", "Response (Engine " + engine + "): " + response.length() + " chars");
            DebugLogger.log("OCR", "Raw response: " + response.substring(0, Math.min(300, response.length())));

            // A reply that is not a JSON object throws here and is classified by the catch below,
            // usually as UNKNOWN.
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();

            // Check top-level error field
            if (json.has("error")) {
                String errorMsg = json.get("error").getAsString();

                // Check for rate limit errors
                if (errorMsg.toLowerCase().contains("rate limit")) {
                    // Extract retryAfter value (in seconds) or default to 3600
                    int retryAfter = json.has("retryAfter") ? json.get("retryAfter").getAsInt() : 3600;
                    // retryAfter is in seconds and multiplied as a long, so 60 blocks all requests
                    // for 60,000 ms and a missing value blocks them for an hour.
                    rateLimitUntil = System.currentTimeMillis() + (retryAfter * 1000L);
                    DebugLogger.logWarn("OCR", "Rate limited for " + retryAfter + "s: " + errorMsg);
                    return OcrResult.fail(OcrError.RATE_LIMIT, errorMsg);
                }

                return classifyApiError(errorMsg);
            }

            // Check processing error flag
            if (json.has("IsErroredOnProcessing") && json.get("IsErroredOnProcessing").getAsBoolean()) {
                String errorMessage = json.has("ErrorMessage") ? json.get("ErrorMessage").getAsString() : "Unknown OCR error";
                DebugLogger.logWarn("OCR", "Engine " + engine + " error: " + errorMessage);
                // A rate-limit message arriving this way is classified as RATE_LIMIT but leaves
                // rateLimitUntil unchanged, so later requests are not blocked.
                return classifyApiError(errorMessage);
            }

            // Try to get text from ParsedResults
            if (json.has("ParsedResults")) {
                JsonArray results = json.getAsJsonArray("ParsedResults");
                if (results.size() > 0) {
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < results.size(); i++) {
                        JsonObject result = results.get(i).getAsJsonObject();
                        if (result.has("ParsedText")) {
                            String parsed = result.get("ParsedText").getAsString().trim();
                            if (!parsed.isEmpty()) {
                                // Non-empty results are trimmed and joined by newlines, e.g.
                                // ParsedText values "  Hello ", "" and "World" give Hello, a
                                // newline, then World.
                                if (text.length() > 0) {
                                    text.append("\n");
                                }
                                text.append(parsed);
                            }
                        }
                    }

                    if (text.length() > 0) {
                        DebugLogger.log("OCR", "Engine " + engine + " successful: " + text.length() + " chars");
                        return OcrResult.ok(text.toString());
                    }
                }
            }

            DebugLogger.logWarn("OCR", "Engine " + engine + " returned no text");
            return OcrResult.fail(OcrError.NO_TEXT_DETECTED, "Engine " + engine + " returned no text");

        } catch (Exception e) {
            DebugLogger.logError("OCR", "Engine " + engine + " request failed", e);
            return classifyException(e);
        }
    }

    /**
     * Classify an API error string into an OcrError
     */
    private static OcrResult classifyApiError(String message) {
        String lower = message.toLowerCase();
        // Rate-limit phrases are tested first, so a message matching both groups counts as
        // RATE_LIMIT; a mention of credits is treated the same way.
        if (lower.contains("rate limit") || lower.contains("too many requests") || lower.contains("credits")) {
            return OcrResult.fail(OcrError.RATE_LIMIT, message);
        }
        if (lower.contains("invalid api key") || lower.contains("unauthorized")) {
            return OcrResult.fail(OcrError.INVALID_API_KEY, message);
        }
        return OcrResult.fail(OcrError.ENGINE_FAILED, message);
    }

    /**
     * Classify a Java exception into an OcrError
     */
    private static OcrResult classifyException(Exception e) {
        if (e instanceof SocketTimeoutException) {
            return OcrResult.fail(OcrError.TIMEOUT, "Request timed out");
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return OcrResult.fail(OcrError.NETWORK_ERROR, "Network error: " + e.getMessage());
        }
        // getMessage may be null for some exceptions, leaving errorMessage null; getDisplayText
        // still shows the error's key.
        return OcrResult.fail(OcrError.UNKNOWN, e.getMessage());
    }
}
