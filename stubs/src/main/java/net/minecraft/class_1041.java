// Stand-in for Minecraft's Window (intermediary class_1041): a real GLFW window with no client API;
// with no DISPLAY, GLFW's null platform is used.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_1041 {
    private final long handle;
    private final int width;
    private final int height;
    private final int scale;

    public class_1041(int width, int height, int scale, String title) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        String display = System.getenv("DISPLAY");
        if (display == null || display.isEmpty()) GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        GLFW.glfwDefaultWindowHints();
        // With no client API, this window has no OpenGL context, unlike the game's window.
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not open a window");
    }

    public long method_4490() {
        return handle;
    }

    /** getScaleFactor. */
    public int method_4495() {
        return scale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
