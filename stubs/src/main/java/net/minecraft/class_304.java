// Stand-in for Minecraft's KeyBinding (intermediary class_304): the game records presses of the bound key.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    /** Bindings registered through KeyBindingHelper. */
    public static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();
    private final String translationKey;
    private final class_11900 category;
    private int boundKey;
    private int timesPressed;

    public class_304(String translationKey, int glfwKey, class_11900 category) {
        this.translationKey = translationKey;
        this.boundKey = glfwKey;
        this.category = category;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public int getBoundKey() {
        return boundKey;
    }

    public void setBoundKey(int key) {
        this.boundKey = key;
    }

    public synchronized void press() {
        timesPressed++;
    }

    /** wasPressed: consumes one recorded press. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Category (intermediary class_11900). */
    public record class_11900(class_2960 id) {
    }
}
