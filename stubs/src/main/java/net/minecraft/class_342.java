// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): typing at the end, Backspace,
// max length, filter, editable flag and a changed listener.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private final class_327 renderer;
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;
    private Predicate<String> filter = s -> true;
    private boolean editable = true;
    private boolean drawsBackground = true;
    private class_2561 placeholder;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.renderer = renderer;
    }

    /** setText. */
    public void method_1852(String newText) {
        if (!filter.test(newText)) return;
        text = newText.length() > maxLength ? newText.substring(0, maxLength) : newText;
        if (changedListener != null) changedListener.accept(text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        // The shortened text goes through method_1852 here, so a filter that rejects it leaves the
        // longer text in place and the listener is not called. The game's setMaxLength cuts the
        // text and calls the listener directly.
        if (text.length() > maxLength) method_1852(text.substring(0, maxLength));
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void method_1890(Predicate<String> filter) {
        this.filter = filter;
    }

    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public boolean charTyped(char c) {
        if (!editable || !field_22764 || text.length() >= maxLength) return false;
        String changed = text + c;
        if (!filter.test(changed)) return false;
        method_1852(changed);
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        if (!editable || !field_22764 || key != GLFW.GLFW_KEY_BACKSPACE || text.isEmpty()) return false;
        String changed = text.substring(0, text.length() - 1);
        if (filter.test(changed)) method_1852(changed);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        if (drawsBackground) {
            context.method_25294(x, y, x + width, y + height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            context.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        }
        int textY = y + (height - 8) / 2;
        if (text.isEmpty() && placeholder != null && !focused) {
            context.method_27535(renderer, placeholder, x + 4, textY, 0xFF707070);
        } else {
            String shown = text + (focused && editable ? "_" : "");
            // Every glyph counts as GLYPH_WIDTH wide, only the tail that fits is shown, and the
            // underscore never blinks. The game measures each glyph, scrolls to the cursor and
            // blinks it.
            int room = Math.max(0, (width - 8) / class_327.GLYPH_WIDTH);
            if (shown.length() > room) shown = shown.substring(shown.length() - room);
            context.method_25303(renderer, shown, x + 4, textY, editable ? 0xFFE0E0E0 : 0xFF707070);
        }
    }
}
