// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the stand-in game's state,
// its input dispatch, tick and frame. net.minecraft.client.main.Main runs its loop.
package net.minecraft;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.glfw.GLFW;

public class class_310 {
    private static volatile class_310 instance;

    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public final class_312 field_1729 = new class_312();
    private final class_1041 window;
    private final class_276 framebuffer;
    private final class_3300 resourceManager = new class_3300();
    private final class_1060 textureManager = new class_1060();
    private final class_9779 tickCounter = new class_9779();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Mod Menu's list: mod name to its modmenu entrypoint. */
    public final Map<String, ModMenuApi> modMenus = new LinkedHashMap<>();
    public final List<class_1799> inventory = new ArrayList<>();
    public volatile BufferedImage scene;
    private volatile String actionBar;
    private volatile long actionBarUntil;
    private int heldButton = -1;

    public class_310(int width, int height, int scale, String username) {
        this.window = new class_1041(width, height, scale, "Minecraft* 1.21.9 (stand-in)");
        this.framebuffer = new class_276(width, height);
        this.field_1724 = new class_746(this, username);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen: null closes; a new screen is initialised with the scaled window size. */
    public void method_1507(class_437 screen) {
        // The replaced screen gets no removed call here, unlike the game.
        field_1755 = screen;
        if (screen != null) screen.init(this, scaledWidth(), scaledHeight());
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Runs the task on the game thread at the next tick. */
    public void execute(Runnable task) {
        // Always queued here, even on the game thread, where the game's executor would run the
        // task at once.
        tasks.add(task);
    }

    int scaledWidth() {
        return window.getWidth() / window.method_4495();
    }

    int scaledHeight() {
        return window.getHeight() / window.method_4495();
    }

    void showActionBar(String text) {
        actionBar = text;
        actionBarUntil = System.currentTimeMillis() + 3000;
    }

    // ── Input, as GLFW's callbacks deliver it ──

    public void onKey(int key, int action) {
        if (action == GLFW.GLFW_RELEASE) return;
        if (key == GLFW.GLFW_KEY_F2 && action == GLFW.GLFW_PRESS) {
            saveScreenshot();
            return;
        }
        if (field_1755 != null) {
            field_1755.method_25404(new class_11908(key));
            return;
        }
        if (action != GLFW.GLFW_PRESS) return;
        for (class_304 binding : class_304.REGISTERED) {
            if (binding.getBoundKey() == key) binding.press();
        }
        switch (key) {
            // E is fixed here rather than read from the inventory key binding as in the game.
            case GLFW.GLFW_KEY_E -> method_1507(new class_490(inventory));
            case GLFW.GLFW_KEY_ESCAPE -> method_1507(new class_433(modMenus));
            case GLFW.GLFW_KEY_F1 -> field_1690.field_1842 = !field_1690.field_1842;
            default -> { }
        }
    }

    public void onChar(int codepoint) {
        if (field_1755 != null && Character.isBmpCodePoint(codepoint)) field_1755.charTyped((char) codepoint);
    }

    public void onMouseButton(int button, int action) {
        class_11909 click = new class_11909(guiX(), guiY(), button);
        if (action == GLFW.GLFW_PRESS) {
            heldButton = button;
            if (field_1755 != null) field_1755.method_25402(click, false);
        } else {
            heldButton = -1;
            if (field_1755 != null) field_1755.method_25406(click);
        }
    }

    public void onCursor(double x, double y) {
        double dx = (x - field_1729.x) / window.method_4495();
        double dy = (y - field_1729.y) / window.method_4495();
        field_1729.x = x;
        field_1729.y = y;
        if (heldButton >= 0 && field_1755 != null) field_1755.method_25403(new class_11909(guiX(), guiY(), heldButton), dx, dy);
    }

    public void onScroll(double horizontal, double vertical) {
        if (field_1755 != null) field_1755.method_25401(guiX(), guiY(), horizontal, vertical);
    }

    private double guiX() {
        return field_1729.x / window.method_4495();
    }

    private double guiY() {
        return field_1729.y / window.method_4495();
    }

    // ── Tick and frame ──

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        // Tasks run once per tick after the tick listeners, while the game drains its task queue
        // every frame.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Renders one frame into the framebuffer: scene, HUD, action bar, then the open screen. */
    public void render() {
        BufferedImage frame = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(0xFF6D8FB5));
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        if (scene != null) g.drawImage(scene, 0, 0, frame.getWidth(), frame.getHeight(), null);
        g.dispose();
        class_332 context = new class_332(this, frame, window.method_4495());
        if (!field_1690.field_1842) HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
        String bar = actionBar;
        if (bar != null && System.currentTimeMillis() < actionBarUntil) {
            context.method_25300(field_1772, bar, scaledWidth() / 2, scaledHeight() - 60, 0xFFFFFFFF);
        }
        if (field_1755 != null) {
            field_1755.method_25394(context, (int) guiX(), (int) guiY(), 0.0F);
        }
        context.dispose();
        framebuffer.setFrame(frame);
    }

    /** F2: the last frame to <gameDir>/screenshots/<time>.png. */
    public Path saveScreenshot() {
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("screenshots");
            Files.createDirectories(dir);
            // Milliseconds are in the name here, where the game names by second and adds a counter
            // on a clash.
            Path file = dir.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS")) + ".png");
            ImageIO.write(framebuffer.frame(), "png", file.toFile());
            // Chat lines are printed to standard output instead of the chat.
            System.out.println("[CHAT] Saved screenshot as " + file.toAbsolutePath());
            return file;
        } catch (IOException e) {
            System.out.println("[CHAT] Couldn't save screenshot: " + e.getMessage());
            return null;
        }
    }
}
