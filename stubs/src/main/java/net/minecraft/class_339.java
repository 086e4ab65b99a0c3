// Stand-in for Minecraft's ClickableWidget (intermediary class_339): position, message, visibility, focus.
package net.minecraft;

public abstract class class_339 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected class_2561 message;
    public boolean field_22764 = true;
    protected boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 getMessage() {
        return message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return width;
    }

    /** isMouseOver. */
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    /** render: a plain box with the message centred. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        boolean hovered = method_25405(mouseX, mouseY);
        context.method_25294(x, y, x + width, y + height, hovered ? 0xFF6A6A6A : 0xFF4A4A4A);
        context.method_51738(x, x + width - 1, y, focused ? 0xFFFFFFFF : 0xFF000000);
        context.method_51738(x, x + width - 1, y + height - 1, 0xFF000000);
        context.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    /** A press of the left button on the widget. */
    public void onClick(double mouseX, double mouseY) {
    }

    /** The cursor moved with the button held after a press on the widget. */
    public void onDrag(double mouseX, double mouseY) {
    }

    public boolean keyPressed(int key) {
        return false;
    }

    public boolean charTyped(char c) {
        return false;
    }
}
