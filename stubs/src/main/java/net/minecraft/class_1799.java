// Stand-in for Minecraft's ItemStack (intermediary class_1799): a name and lore lines.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, List.of());
    private final class_2561 name;
    private final List<String> lore;

    public class_1799(class_2561 name, List<String> lore) {
        this.name = name;
        this.lore = lore;
    }

    /** isEmpty. */
    public boolean method_7960() {
        return name == null;
    }

    /** areItemsEqual: the same item. */
    public static boolean method_7984(class_1799 a, class_1799 b) {
        return !a.method_7960() && !b.method_7960() && a.name.getString().equals(b.name.getString());
    }

    /** areItemsAndComponentsEqual: the same item with the same lore. */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return method_7984(a, b) && a.lore.equals(b.lore);
    }

    public class_2561 getName() {
        return name;
    }

    /** The tooltip as the game builds it: name, then lore lines. */
    public List<class_2561> tooltip() {
        List<class_2561> lines = new ArrayList<>();
        if (method_7960()) return lines;
        lines.add(name);
        for (String line : lore) lines.add(class_2561.method_43470(line));
        return lines;
    }
}
