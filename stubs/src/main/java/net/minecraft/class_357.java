// Stand-in for Minecraft's SliderWidget (intermediary class_357): a 0..1 value set from the mouse x.
package net.minecraft;

/**
 * Only clicks and drags move the value here, because keyPressed is not overridden. The game's
 * slider also steps the value with the left and right arrow keys.
 */
public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    @Override
    public void onDrag(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    private void setFromMouse(double mouseX) {
        double value = Math.max(0.0, Math.min(1.0, (mouseX - (x + 4)) / (double) (width - 8)));
        if (value != field_22753) {
            field_22753 = value;
            method_25344();
        }
        method_25346();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        context.method_25294(x, y, x + width, y + height, 0xFF2A2A2A);
        int handle = x + (int) (field_22753 * (width - 8));
        context.method_25294(handle, y, handle + 8, y + height, 0xFF8A8A8A);
        context.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
