/*
 * Builds one game for all tests in a static initializer. It starts an HttpServer on a free
 * loopback port with handlers for OCR, two translation services and a key-value share store, then
 * points the mod at it through system properties. It also wipes the run directory, creates a
 * 1280x720 client at scale 2 with a diamond sword in its inventory, and loads the mods. Tests call
 * reset before each case, then drive input with key, click, drag, type and scroll, which take GUI
 * coordinates and double them into window pixels. The request logs and the ocr function are
 * written on server threads and read by tests, so they are concurrent collections or volatile.
 */
package org.evretra.wynnpluslanguages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.client.main.Main;

import org.evretra.wynnpluslanguages.client.DebugLogger;
import org.evretra.wynnpluslanguages.client.api.ocr.OcrService;
import org.evretra.wynnpluslanguages.client.api.translation.RealTimeTranslationManager;
import org.evretra.wynnpluslanguages.client.cache.TranslationCache;
import org.evretra.wynnpluslanguages.client.config.ModConfig;
import org.evretra.wynnpluslanguages.client.hud.TranslationHud;
import org.lwjgl.glfw.GLFW;

/**
 * One stand-in game for all tests, with the mod loaded from fabric.mod.json as the stand-in game
 * loads it, and a local handler on 127.0.0.1 answering the four web-service settings.
 */
public final class TestGame {
    /**
     * The status and body that the ocr function hands back to the OCR handler.
     */
    public record Reply(int status, String body) {}

    /**
     * The only auth_key the /v2/translate handler accepts; any other gets a 403.
     */
    public static final String DEEPL_KEY = "test-deepl-key";
    /**
     * Share store contents, keyed by the record id from the request path.
     */
    public static final Map<String, String> kv = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> ocrRequests = new CopyOnWriteArrayList<>();
    public static final List<String> googleRequests = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> deeplRequests = new CopyOnWriteArrayList<>();
    /**
     * Applied to each OCR form; reset sets it to reply "Hello world", and tests replace it.
     */
    public static volatile Function<Map<String, String>, Reply> ocr;
    /** The status the key-value store answers a new record with; 0 drops the connection instead. */
    public static volatile int storeStatus = 200;
    public static final class_310 client;
    /**
     * The config file as the first mod start wrote it, read before any reset saves over it.
     */
    public static final String configAtStart;

    static {
        try {
            // Port 0 lets the system pick a free port; binding to loopback keeps the server local.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/parse/image", ex -> {
                // The form is logged before the reply is built, so tests see requests even when
                // the reply is an error.
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                ocrRequests.add(form);
                Reply reply = ocr.apply(form);
                send(ex, reply.status(), reply.body());
            });
            server.createContext("/translate_a/single", ex -> {
                Map<String, String> query = form(ex.getRequestURI().getRawQuery());
                googleRequests.add(query.get("q"));
                // Echoes q prefixed with the target, with quotes escaped so the JSON stays valid;
                // tl=pt-br and q=Hello world give "[pt-br] Hello world" as the first cell.
                String t = ("[" + query.get("tl") + "] " + query.get("q")).replace("\"", "\\\"");
                send(ex, 200, "[[[\"" + t + "\",\"x\",null,null]],null,\"en\"]");
            });
            server.createContext("/v2/translate", ex -> {
                Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                deeplRequests.add(f);
                // A missing or wrong auth_key gets a 403 with a JSON message.
                if (!DEEPL_KEY.equals(f.get("auth_key"))) send(ex, 403, "{\"message\":\"Wrong auth key\"}");
                else send(ex, 200, "{\"translations\":[{\"text\":\"DeepL " + f.get("target_lang") + ": " + f.get("text") + "\"}]}");
            });
            server.createContext("/kv", ex -> {
                // substring(4) drops "/kv/", so "/kv/a/b" splits into a and b. POST stores under
                // parts[1], PUT under parts[0] with parts[1] URL-decoded as the value, and a GET
                // looks up parts[0].
                String[] parts = ex.getRequestURI().getRawPath().substring(4).split("/");
                if (ex.getRequestMethod().equals("POST")) {
                    // With storeStatus 0 the exchange closes with no response, so the client sees
                    // a dropped connection.
                    if (storeStatus == 0) {
                        ex.close();
                        return;
                    }
                    // The body is stored only when the reply will be 200.
                    if (storeStatus == 200) kv.put(parts[1], new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    send(ex, storeStatus, storeStatus == 200 ? "OK" : "Error");
                } else if (ex.getRequestMethod().equals("PUT")) {
                    kv.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                    send(ex, 200, "OK");
                } else if (kv.containsKey(parts[0])) {
                    send(ex, 200, kv.get(parts[0]));
                } else {
                    send(ex, 404, "Not found");
                }
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("wynnpluslanguages.ocr_url", base + "/parse/image");
            System.setProperty("wynnpluslanguages.google_url", base + "/translate_a/single");
            System.setProperty("wynnpluslanguages.deepl_url", base + "/v2/translate");
            System.setProperty("wynnpluslanguages.share_url", base + "/kv");

            Path gameDir = Path.of("run").toAbsolutePath();
            if (Files.exists(gameDir)) {
                try (Stream<Path> files = Files.walk(gameDir)) {
                    // Reverse order puts each path before its parent directory, so directories are
                    // empty by the time they are deleted.
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            FabricLoader.setGameDir(gameDir);
            // A 1280x720 window at scale 2 gives a 640x360 GUI, which is why input coordinates are
            // doubled.
            client = new class_310(1280, 720, 2, "Tester");
            // The hover test translates this sword's name and lore line.
            client.inventory.add(new class_1799(class_2561.method_43471("item.minecraft.diamond_sword"), List.of("A very sharp sword.")));
            Main.initMods(client);
            configAtStart = Files.readString(configDir().resolve("wynnpluslanguages.json"));
        } catch (Exception e) {
            // Any setup failure makes the class fail to load, which fails every test that uses it.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /** Back to the game with no areas, an empty cache and HUD, and default services. */
    public static void reset() {
        client.method_1507(null);
        client.field_1690.field_1842 = false;
        client.field_1724.messages.clear();
        // Turns off only what is on, leaving the mod with real-time translation stopped and debug
        // chat disabled.
        if (RealTimeTranslationManager.isRunning()) RealTimeTranslationManager.setRunning(false);
        if (DebugLogger.isChatEnabled()) DebugLogger.toggleChat();
        ModConfig config = ModConfig.getInstance();
        config.selectionAreas.clear();
        config.targetLanguage = "pt-br";
        config.activeTranslationApi = ModConfig.TranslationApi.GOOGLE_WEB;
        config.ocrSpaceApiKey = "";
        config.deeplApiKey = "";
        config.debugChatEnabled = false;
        // Saves so the file on disk matches these defaults before the next test reads it.
        config.save();
        TranslationCache.getInstance().clear();
        TranslationHud.clear();
        // Clears a rate-limit window an earlier OCR test may have left, which would otherwise
        // block OCR requests.
        setStatic(OcrService.class, "rateLimitUntil", 0L);
        ocr = form -> ok("Hello world");
        storeStatus = 200;
        ocrRequests.clear();
        googleRequests.clear();
        deeplRequests.clear();
        // Draws the default scene and one frame, so captures start from the same picture in every
        // test.
        scene(0x336699);
        tick();
    }

    public static Reply ok(String text) {
        // The text goes in unescaped, so it must contain no quote or backslash for the JSON to
        // parse.
        return new Reply(200, "{\"ParsedResults\":[{\"ParsedText\":\"" + text + "\"}],\"IsErroredOnProcessing\":false}");
    }

    /** A scene of marks placed by the seed, so each captured area is its own picture; then a frame. */
    public static void scene(int seed) {
        BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(seed));
        g.fillRect(0, 0, 1280, 720);
        g.setColor(Color.WHITE);
        java.util.Random random = new java.util.Random(seed);
        // 600 white marks, 4 to 15 wide and 12 high, at positions fixed by the seed: the same seed
        // always draws the same picture, and another seed a different one.
        for (int i = 0; i < 600; i++) g.fillRect(random.nextInt(1280), random.nextInt(720), 4 + random.nextInt(12), 12);
        g.dispose();
        // Renders straight away so the next capture already sees the new scene.
        client.scene = image;
        client.render();
    }

    public static ModConfig.SelectionArea addArea(ModConfig.AreaType type) {
        // Every area made here sits at GUI 40,40 with size 300x80.
        ModConfig.SelectionArea area = ModConfig.getInstance().addSelectionArea("Area " + type, 40, 40, 300, 80);
        area.areaType = type;
        return area;
    }

    public static void tick() {
        client.tick();
        client.render();
    }

    public static void key(int key) {
        // Press and release, then one tick so the game reacts before the test checks anything.
        client.onKey(key, GLFW.GLFW_PRESS);
        client.onKey(key, GLFW.GLFW_RELEASE);
        tick();
    }

    public static void type(String text) {
        // Characters go to the focused widget one by one with no tick in between.
        text.chars().forEach(client::onChar);
    }

    public static void move(double x, double y) {
        client.onCursor(x * 2, y * 2);
    }

    public static void click(double x, double y) {
        move(x, y);
        client.onMouseButton(0, GLFW.GLFW_PRESS);
        client.onMouseButton(0, GLFW.GLFW_RELEASE);
        tick();
    }

    public static void drag(double x1, double y1, double x2, double y2) {
        move(x1, y1);
        client.onMouseButton(0, GLFW.GLFW_PRESS);
        // The midpoint move gives the screen cursor motion while the button is held.
        move((x1 + x2) / 2, (y1 + y2) / 2);
        move(x2, y2);
        client.onMouseButton(0, GLFW.GLFW_RELEASE);
        tick();
    }

    public static void scroll(double x, double y, double vertical) {
        move(x, y);
        // No tick follows, so the scroll's effect shows up on the next action that ticks.
        client.onScroll(0, vertical);
    }

    /** Clicks the centre of the open screen's widget with this message. */
    @SuppressWarnings("unchecked")
    public static void clickButton(String label) {
        // Reads the private children list declared in class_437 and clicks the first widget whose
        // field_22764 flag is set and whose text matches, 15 GUI units below its top.
        for (class_339 w : (List<class_339>) get(client.field_1755, class_437.class, "children")) {
            if (w.field_22764 && w.getMessage().getString().equals(label)) {
                click(w.method_46426() + w.method_25368() / 2.0, w.method_46427() + 15);
                return;
            }
        }
        throw new AssertionError("No button " + label + " on " + client.field_1755);
    }

    public static boolean await(BooleanSupplier condition) {
        // Polls for up to ten seconds, ticking before each check and sleeping 20 ms in between;
        // false on timeout makes the caller's assertTrue fail.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            tick();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and polling continues until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    public static boolean said(String message) {
        // A substring match over every message, so prefixes such as "[ACTION BAR]" need not be
        // given.
        return client.field_1724.messages.stream().anyMatch(m -> m.contains(message));
    }

    public static TranslationHud.OverlayState overlay(String id) {
        // Reads TranslationHud's static overlays map; null means no overlay exists for that id.
        return ((Map<String, TranslationHud.OverlayState>) get(null, TranslationHud.class, "overlays")).get(id);
    }

    public static Object get(Object target, String name) {
        return get(target, target.getClass(), name);
    }

    /**
     * Looks only at fields declared in owner itself, so fields from a superclass need that class
     * passed explicitly.
     */
    public static Object get(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private method, static when target is a Class. */
    public static Object call(Object target, String name, Object... args) {
        // Takes the first declared method with the matching name and argument count, without
        // checking types; with overloads of the same count, the one used follows the unspecified
        // reflection order.
        Class<?> owner = target instanceof Class<?> c ? c : target.getClass();
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class<?> ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Rethrows the method's own exception as the cause, so tests see the real
                    // failure.
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("No method " + name);
    }

    /**
     * Splits on & and then on the first =; pairs with no = or an empty name are skipped, and a
     * null body or query gives an empty map.
     */
    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        if (body == null) return values;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact length is sent before the body is written.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
