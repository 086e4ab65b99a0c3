/*
 * Static entry points that build new screens on each call: an AreaSelectionScreen with no parent,
 * or a ConfigScreen over a given parent.
 */
package org.evretra.wynnpluslanguages.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_437;

/**
 * Factory for creating mod screens.
 */
@Environment(EnvType.CLIENT)
public class ScreenFactory {
    
    public static class_437 createAreaSelection() {
        return new AreaSelectionScreen();
    }
    
    public static class_437 createConfig(class_437 parent) {
        return new ConfigScreen(parent);
    }
}
