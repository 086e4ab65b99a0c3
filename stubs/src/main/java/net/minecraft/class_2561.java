// Stand-in for Minecraft's Text (intermediary class_2561): literal and translatable texts, resolved
// through every assets/*/lang/en_us.json on the classpath.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_2561 {
    private static Map<String, String> language;
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();

    private class_2561(class_7417 content) {
        this.content = content;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(() -> text);
    }

    /**
     * Null is not mapped to an empty text here, unlike the game.
     */
    public static class_2561 method_30163(String text) {
        return method_43470(text);
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(new class_2588(key, new Object[0]));
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(new class_2588(key, args));
    }

    public class_7417 method_10851() {
        return content;
    }

    /** getSiblings: the parts appended after this text's own content. */
    public List<class_2561> method_10855() {
        return siblings;
    }

    /** append. */
    public class_2561 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder text = new StringBuilder(content.resolve());
        for (class_2561 sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    /**
     * Gives the plain string, not the game's debug form.
     */
    @Override
    public String toString() {
        return getString();
    }

    /**
     * Merges every en_us.json on the classpath once; a key in several files keeps the last read,
     * not resource-pack priority.
     */
    static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> loaded = new HashMap<>();
            new class_3300().method_14488("lang/en_us.json", id -> true).values().forEach(resource -> {
                try (Reader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        loaded.put(e.getKey(), e.getValue().getAsString());
                    }
                } catch (Exception e) {
                    System.err.println("[Language] could not read a language file: " + e);
                }
            });
            language = loaded;
        }
        return language;
    }
}
