/*
 * Registers four key bindings in one shared category and keeps them in static fields that other
 * code reads through the getters. register() must run before any getter is used, because each
 * getter returns null until then. Two bindings get default keys, K and T. The other two start
 * unbound (GLFW_KEY_UNKNOWN), so the player has to assign them.
 */
package org.evretra.wynnpluslanguages.client.input;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class KeyBindings {

    private static class_304 OPEN_AREA_SELECTION;
    private static class_304 TOGGLE_REALTIME;
    private static class_304 OPEN_CONFIG;
    private static class_304 TRANSLATE_NOW;

    public static void register() {
        // One category object, built from an identifier in the mod's namespace, is reused for all
        // four bindings.
        class_304.class_11900 category = new class_304.class_11900(
            class_2960.method_60655("wynnpluslanguages", "general")
        );

        OPEN_AREA_SELECTION = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.wynnpluslanguages.area_selection",
            GLFW.GLFW_KEY_K,
            category
        ));

        // No default key, so this binding does nothing until the player assigns one.
        TOGGLE_REALTIME = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.wynnpluslanguages.toggle_realtime",
            GLFW.GLFW_KEY_UNKNOWN,
            category
        ));

        OPEN_CONFIG = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.wynnpluslanguages.open_config",
            GLFW.GLFW_KEY_UNKNOWN,
            category
        ));

        TRANSLATE_NOW = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.wynnpluslanguages.translate_now",
            GLFW.GLFW_KEY_T,
            category
        ));
    }

    public static class_304 getOpenAreaSelection() {
        return OPEN_AREA_SELECTION;
    }
    
    public static class_304 getToggleRealtime() {
        return TOGGLE_REALTIME;
    }
    
    public static class_304 getOpenConfig() {
        return OPEN_CONFIG;
    }
    
    public static class_304 getTranslateNow() {
        return TRANSLATE_NOW;
    }
}
