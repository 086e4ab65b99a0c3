// Stand-in for the game launcher and Fabric Loader: reads fabric.mod.json from the classpath,
// creates the entrypoints, calls them, and runs the stand-in game's loop at 20 ticks a second.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private static JsonObject modJson;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path gameDir = Path.of(options.getOrDefault("gameDir", "run"));
        FabricLoader.setGameDir(gameDir);

        if (System.getProperty("fabric-api.datagen") != null) {
            System.out.println("Data generation created " + runDatagen() + " pack(s)");
            return;
        }

        class_310 client = new class_310(Integer.parseInt(options.getOrDefault("width", "1280")),
            Integer.parseInt(options.getOrDefault("height", "720")),
            Integer.parseInt(options.getOrDefault("scale", "2")), options.getOrDefault("username", "Player"));
        if (options.containsKey("items")) client.inventory.addAll(readItems(Path.of(options.get("items"))));
        initMods(client);
        loadOptions(gameDir.resolve("options.txt"));
        installCallbacks(client);

        Path scene = options.containsKey("scene") ? Path.of(options.get("scene")) : null;
        long sceneStamp = -1;
        long window = client.method_22683().method_4490();
        while (!GLFW.glfwWindowShouldClose(window)) {
            long start = System.nanoTime();
            try {
                long stamp = scene == null ? sceneStamp : Files.getLastModifiedTime(scene).toMillis();
                if (stamp != sceneStamp) {
                    BufferedImage read = ImageIO.read(scene.toFile());
                    if (read != null) {
                        client.scene = read;
                        sceneStamp = stamp;
                    }
                }
            } catch (IOException e) {
                // Missing or still being written: the old scene stays and the file is read again next tick.
            }
            GLFW.glfwPollEvents();
            client.tick();
            // Rendering happens once per tick here. The game ticks 20 times a second on its own
            // clock and draws frames as often as its frame limit allows.
            client.render();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) Thread.sleep(left);
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
        System.exit(0);
    }

    /** Fabric Loader's part: main entrypoints, then client entrypoints; modmenu ones are kept for the pause screen. */
    public static void initMods(class_310 client) {
        for (Object entrypoint : entrypoints("main")) ((ModInitializer) entrypoint).onInitialize();
        for (Object entrypoint : entrypoints("client")) ((ClientModInitializer) entrypoint).onInitializeClient();
        for (Object entrypoint : entrypoints("modmenu")) client.modMenus.put(modName(), (ModMenuApi) entrypoint);
    }

    /** Runs the datagen entrypoints and answers how many packs they created. */
    public static int runDatagen() {
        FabricDataGenerator generator = new FabricDataGenerator();
        for (Object entrypoint : entrypoints("fabric-datagen")) {
            ((DataGeneratorEntrypoint) entrypoint).onInitializeDataGenerator(generator);
        }
        return generator.getPackCount();
    }

    public static List<Object> entrypoints(String type) {
        List<Object> created = new ArrayList<>();
        JsonElement list = modJson().getAsJsonObject("entrypoints").get(type);
        if (list == null) return created;
        for (JsonElement name : list.getAsJsonArray()) {
            try {
                // Only plain class-name strings are handled here. Fabric Loader also accepts
                // object entries with an adapter and value, and Class::member references.
                created.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create entrypoint " + name, e);
            }
        }
        return created;
    }

    private static String modName() {
        return modJson().get("name").getAsString();
    }

    /** fabric.mod.json, read from the classpath once. */
    private static synchronized JsonObject modJson() {
        if (modJson != null) return modJson;
        // Only the first fabric.mod.json on the classpath is read, so a single mod is loaded.
        // Fabric Loader reads the metadata of every mod it finds.
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            return modJson = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("No readable fabric.mod.json on the classpath", e);
        }
    }

    /** options.txt lines key_<binding key>:key.keyboard.<key> rebind keys, as in the game. */
    public static void loadOptions(Path file) throws Exception {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            int colon = line.indexOf(':');
            if (!line.startsWith("key_") || colon < 0) continue;
            String bindingKey = line.substring(4, colon);
            int key = glfwKey(line.substring(colon + 1).replace("key.keyboard.", ""));
            for (class_304 binding : class_304.REGISTERED) {
                if (binding.getTranslationKey().equals(bindingKey)) binding.setBoundKey(key);
            }
        }
    }

    static int glfwKey(String name) {
        // Only single letters, digits and F1 to F12 are known here, and any other name, including
        // key.mouse.* entries, gives GLFW_KEY_UNKNOWN. The game's key lookup also knows named keys
        // and mouse buttons.
        if (name.matches("[a-z0-9]")) return Character.toUpperCase(name.charAt(0));
        if (name.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
        return GLFW.GLFW_KEY_UNKNOWN;
    }

    private static List<class_1799> readItems(Path file) throws Exception {
        List<class_1799> items = new ArrayList<>();
        JsonArray array = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            String name = item.get("name").getAsString();
            class_2561 text = class_2561.method_43471(name).getString().equals(name)
                ? class_2561.method_43470(name) : class_2561.method_43471(name);
            List<String> lore = new ArrayList<>();
            if (item.has("lore")) item.getAsJsonArray("lore").forEach(l -> lore.add(l.getAsString()));
            items.add(new class_1799(text, lore));
        }
        return items;
    }

    private static void installCallbacks(class_310 client) {
        long window = client.method_22683().method_4490();
        GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> client.onKey(key, action));
        GLFW.glfwSetCharCallback(window, (w, codepoint) -> client.onChar(codepoint));
        GLFW.glfwSetMouseButtonCallback(window, (w, button, action, mods) -> client.onMouseButton(button, action));
        GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> client.onCursor(x, y));
        GLFW.glfwSetScrollCallback(window, (w, x, y) -> client.onScroll(x, y));
    }
}
