/*
 * Tests OcrService.recognizeText against the local /parse/image handler: each test sets the
 * replies through TestGame.ocr and reads the sent forms back from ocrRequests. It covers the order
 * in which engines are tried, which errors come out, the rate-limit window and how exceptions are
 * mapped.
 */
package org.evretra.wynnpluslanguages.client.api.ocr;

import static org.evretra.wynnpluslanguages.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OcrServiceTest {
    /**
     * The handler never decodes the image, so 200 zero bytes are enough.
     */
    private static final byte[] IMAGE = new byte[200];

    @BeforeEach
    void setUp() {
        reset();
    }

    private static OcrResult recognize() throws Exception {
        // Blocks until the background recognition completes.
        return OcrService.recognizeText(IMAGE).get();
    }

    @Test
    void engineTwoIsTriedFirstThenEngineOneWithTheConfiguredKey() throws Exception {
        ModConfig.getInstance().ocrSpaceApiKey = "K123";
        // Engine 2 fails, so engine 1 answers; its padded text comes back trimmed.
        ocr = form -> form.get("OCREngine").equals("2")
            ? new Reply(200, "{\"IsErroredOnProcessing\":true,\"ErrorMessage\":\"E101: engine timed out\"}")
            : ok("  Found it  ");
        OcrResult result = recognize();
        assertTrue(result.success);
        assertEquals("Found it", result.text);
        assertEquals("2", ocrRequests.get(0).get("OCREngine"));
        assertEquals("1", ocrRequests.get(1).get("OCREngine"));
        // The configured key is sent with the first request.
        assertEquals("K123", ocrRequests.get(0).get("apikey"));
        assertTrue(ocrRequests.get(0).get("base64Image").startsWith("data:image/png;base64,"));
    }

    @Test
    void failuresOfBothEnginesAreClassified() throws Exception {
        // A processing error and blank text both end as NO_TEXT_DETECTED.
        ocr = form -> new Reply(200, "{\"IsErroredOnProcessing\":true,\"ErrorMessage\":\"E500: broken\"}");
        assertEquals(OcrError.NO_TEXT_DETECTED, recognize().error);
        ocr = form -> ok("   ");
        assertEquals(OcrError.NO_TEXT_DETECTED, recognize().error);
        ocr = form -> new Reply(403, "{\"error\":\"Invalid API key\"}");
        OcrResult invalid = recognize();
        assertEquals(OcrError.INVALID_API_KEY, invalid.error);
        // With the key left empty by reset, the request carries apikey helloworld.
        assertEquals("helloworld", ocrRequests.get(ocrRequests.size() - 1).get("apikey"));
        assertEquals("ocr.error.invalid_api_key", invalid.getDisplayText());
    }

    @Test
    void rateLimitStopsRequestsForItsWindow() throws Exception {
        // A rate-limit reply costs one request and triggers no fallback to the other engine.
        ocr = form -> new Reply(200, "{\"error\":\"You have exceeded the rate limit\",\"retryAfter\":60}");
        assertEquals(OcrError.RATE_LIMIT, recognize().error);
        assertEquals(1, ocrRequests.size());
        ocr = form -> ok("fine");
        // Inside the window the call fails at once with "retry in" and sends nothing.
        OcrResult blocked = recognize();
        assertEquals(OcrError.RATE_LIMIT, blocked.error);
        assertTrue(blocked.errorMessage.contains("retry in"));
        assertEquals(1, ocrRequests.size());
    }

    @Test
    void exceptionsAreSortedIntoTimeoutNetworkAndUnknown() {
        // classifyException is private, so it is called reflectively with each exception type.
        assertEquals(OcrError.TIMEOUT, ((OcrResult) call(OcrService.class, "classifyException", new SocketTimeoutException())).error);
        assertEquals(OcrError.NETWORK_ERROR, ((OcrResult) call(OcrService.class, "classifyException", new ConnectException("refused"))).error);
        assertEquals(OcrError.NETWORK_ERROR, ((OcrResult) call(OcrService.class, "classifyException", new UnknownHostException("x"))).error);
        assertEquals(OcrError.UNKNOWN, ((OcrResult) call(OcrService.class, "classifyException", new IllegalStateException())).error);
    }
}
