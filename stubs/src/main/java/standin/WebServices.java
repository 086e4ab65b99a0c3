// Stand-in for the mod's web services (OCR.space, Google's web translate endpoint, DeepL's free API
// and a key-value store), on 127.0.0.1. OCR is done by Debian's tesseract, translation by Debian's
// apertium. Usage: WebServices <port> [accepted API key ...]
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class WebServices {
    private static final Gson GSON = new Gson();
    private final Set<String> keys = new HashSet<>(Set.of("helloworld"));
    private final Map<String, String> store = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        WebServices services = new WebServices();
        services.keys.addAll(List.of(args).subList(1, args.length));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/parse/image", services::ocr);
        server.createContext("/translate_a/single", services::google);
        server.createContext("/v2/translate", services::deepl);
        server.createContext("/kv", services::keyValue);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Web-service stand-in listening on 127.0.0.1:" + args[0]);
    }

    private void ocr(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject answer = new JsonObject();
        if (!keys.contains(form.getOrDefault("apikey", ""))) {
            answer.addProperty("error", "Invalid API key");
            send(exchange, 403, GSON.toJson(answer));
            return;
        }
        try {
            String image = form.getOrDefault("base64Image", "");
            Path png = Files.createTempFile("standin-ocr-", ".png");
            try {
                Files.write(png, Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1)));
                // tesseract runs with its default language, and only a URL-encoded base64Image
                // field is read. OCR.space also honours its language and engine fields and accepts
                // url or multipart file uploads.
                ProcessBuilder builder = new ProcessBuilder("tesseract", png.toString(), "stdout");
                builder.environment().put("OMP_THREAD_LIMIT", "1");
                String text = run(builder, null);
                JsonObject result = new JsonObject();
                result.addProperty("ParsedText", text);
                JsonArray results = new JsonArray();
                results.add(result);
                answer.add("ParsedResults", results);
                answer.addProperty("IsErroredOnProcessing", false);
            } finally {
                Files.deleteIfExists(png);
            }
        } catch (Exception e) {
            answer.addProperty("IsErroredOnProcessing", true);
            answer.addProperty("ErrorMessage", "OCR failed: " + e.getMessage());
        }
        send(exchange, 200, GSON.toJson(answer));
    }

    private void google(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String source = query.getOrDefault("q", "");
        // The sl parameter is ignored, so the text is always read as English and "en" is reported
        // as the detected language. Google's endpoint honours sl and detects the source language
        // when sl is auto.
        String translated = translate(source, query.getOrDefault("tl", ""));
        if (translated == null) {
            send(exchange, 400, "Unsupported target language");
            return;
        }
        JsonArray segment = new JsonArray();
        segment.add(translated);
        segment.add(source);
        segment.add((String) null);
        segment.add((String) null);
        JsonArray segments = new JsonArray();
        segments.add(segment);
        JsonArray answer = new JsonArray();
        answer.add(segments);
        answer.add((String) null);
        answer.add("en");
        send(exchange, 200, GSON.toJson(answer));
    }

    private void deepl(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject answer = new JsonObject();
        if (!keys.contains(form.getOrDefault("auth_key", ""))) {
            answer.addProperty("message", "Wrong auth key");
            send(exchange, 403, GSON.toJson(answer));
            return;
        }
        // Only one text value is translated, the last one if several are sent, and source_lang is
        // ignored. DeepL translates every text parameter and returns one translation for each, in
        // order.
        String translated = translate(form.getOrDefault("text", ""), form.getOrDefault("target_lang", ""));
        if (translated == null) {
            answer.addProperty("message", "Value for 'target_lang' not supported.");
            send(exchange, 400, GSON.toJson(answer));
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("detected_source_language", "EN");
        entry.addProperty("text", translated);
        JsonArray translations = new JsonArray();
        translations.add(entry);
        answer.add("translations", translations);
        send(exchange, 200, GSON.toJson(answer));
    }

    private void keyValue(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().substring("/kv/".length()).split("/");
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && parts.length == 2 && "new".equals(parts[0])) {
            store.put(parts[1], new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, "OK");
        } else if ("PUT".equals(method) && parts.length == 2) {
            store.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            send(exchange, 200, "OK");
        } else if ("GET".equals(method) && parts.length == 1 && store.containsKey(parts[0])) {
            send(exchange, 200, store.get(parts[0]));
        } else {
            send(exchange, 404, "Not found");
        }
    }

    /** English to es with apertium's eng-spa mode; pt and pt-br go on through es-pt. Null for other targets. */
    private static String translate(String text, String target) throws IOException {
        String lang = target.toLowerCase();
        if (!lang.equals("es") && !lang.equals("pt") && !lang.equals("pt-br")) return null;
        try {
            String spanish = run(new ProcessBuilder("apertium", "-u", "eng-spa"), text);
            return lang.equals("es") ? spanish : run(new ProcessBuilder("apertium", "-u", "es-pt"), spanish);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String run(ProcessBuilder builder, String input) throws IOException, InterruptedException {
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            if (input != null) in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(builder.command().get(0) + " failed");
        return output.trim();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
