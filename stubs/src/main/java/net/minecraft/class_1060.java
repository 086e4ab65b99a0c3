// Stand-in for Minecraft's TextureManager (intermediary class_1060).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        // A replaced texture is dropped without being closed, unlike the game.
        textures.put(id, texture);
    }

    class_1044 get(class_2960 id) {
        return textures.get(id);
    }
}
