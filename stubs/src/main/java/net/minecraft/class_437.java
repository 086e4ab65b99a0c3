// Stand-in for Minecraft's Screen (intermediary class_437): widgets as children, default mouse,
// keyboard and drawing behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class class_437 {
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    public final class_2561 field_22785;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;
    private class_339 pressed;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): called by the game when the screen opens. */
    public final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    /** clearAndInit. */
    protected void method_41843() {
        children.clear();
        focused = null;
        pressed = null;
        method_25426();
    }

    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37066(class_339 child) {
        children.remove(child);
        if (focused == child) focused = null;
        if (pressed == child) pressed = null;
    }

    /** setFocused. */
    public void method_25395(class_339 element) {
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    /** render: dimmed backdrop, then the widgets. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0x90101010);
        for (class_339 child : new ArrayList<>(children)) child.method_25394(context, mouseX, mouseY, delta);
    }

    /** close: back to the game. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldPause. */
    public boolean method_25421() {
        return true;
    }

    /** mouseClicked: the visible widget under the cursor takes focus and the click. */
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        for (class_339 child : new ArrayList<>(children)) {
            if (child.method_25405(click.comp_4798(), click.comp_4799())) {
                method_25395(child);
                if (click.method_74245() == 0) {
                    pressed = child;
                    child.onClick(click.comp_4798(), click.comp_4799());
                }
                return true;
            }
        }
        method_25395(null);
        return false;
    }

    /** mouseDragged. */
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        if (pressed == null || click.method_74245() != 0) return false;
        pressed.onDrag(click.comp_4798(), click.comp_4799());
        return true;
    }

    /** mouseReleased. */
    public boolean method_25406(class_11909 click) {
        boolean had = pressed != null;
        pressed = null;
        return had;
    }

    /** mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount). */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** keyPressed: Escape closes, other keys go to the focused widget. */
    public boolean method_25404(class_11908 key) {
        if (key.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return focused != null && focused.keyPressed(key.comp_4795());
    }

    /** charTyped: to the focused widget. */
    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }
}
