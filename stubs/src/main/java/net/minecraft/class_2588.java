// Stand-in for Minecraft's TranslatableTextContent (intermediary class_2588).
package net.minecraft;

import java.util.IllegalFormatException;

public class class_2588 implements class_7417 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String method_11022() {
        return key;
    }

    public Object[] method_11023() {
        return args;
    }

    @Override
    public String resolve() {
        String template = class_2561.language().getOrDefault(key, key);
        if (args.length == 0) return template;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof class_2561 text ? text.getString() : args[i];
        }
        try {
            // String.format accepts more specifiers than the game's %s and %1$s.
            return String.format(template, resolved);
        } catch (IllegalFormatException e) {
            return template;
        }
    }
}
