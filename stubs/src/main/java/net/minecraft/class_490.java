// Stand-in for Minecraft's InventoryScreen (intermediary class_490): one slot per item given to the
// stand-in game, the hovered slot's tooltip drawn beside it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_490 extends class_465<Object> {
    private static final int SLOT = 18;
    private static final int COLUMNS = 9;
    private final List<class_1735> slots = new ArrayList<>();
    private final List<class_1799> items;

    public class_490(List<class_1799> items) {
        super(class_2561.method_43470("Inventory"));
        this.items = items;
    }

    @Override
    protected void method_25426() {
        slots.clear();
        int left = (field_22789 - COLUMNS * SLOT) / 2;
        int top = field_22790 / 2 - 40;
        for (int i = 0; i < items.size(); i++) {
            slots.add(new class_1735(items.get(i), left + (i % COLUMNS) * SLOT, top + (i / COLUMNS) * SLOT));
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0x60101010);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 55, 0xFFFFFFFF);
        field_2787 = null;
        for (class_1735 slot : slots) {
            boolean hovered = mouseX >= slot.x && mouseX < slot.x + SLOT - 1 && mouseY >= slot.y && mouseY < slot.y + SLOT - 1;
            if (hovered) field_2787 = slot;
            context.method_25294(slot.x, slot.y, slot.x + SLOT - 1, slot.y + SLOT - 1, hovered ? 0xFF9A9A9A : 0xFF8B8B8B);
            String name = slot.method_7677().getName().getString();
            // Each item shows as the first two letters of its name, where the game draws the
            // item's icon.
            context.method_25303(field_22793, name.substring(0, Math.min(2, name.length())), slot.x + 3, slot.y + 5, 0xFF202020);
        }
        if (field_2787 != null) drawTooltip(context, method_51454(field_2787.method_7677()), mouseX + 12, mouseY - 12);
    }

    private void drawTooltip(class_332 context, List<class_2561> lines, int x, int y) {
        int width = 0;
        for (class_2561 line : lines) width = Math.max(width, field_22793.method_1727(line.getString()));
        int height = lines.size() * 10;
        // A tooltip too wide for the space right of the cursor is pushed left until it fits. The
        // game moves it to the left side of the cursor instead.
        x = Math.max(0, Math.min(x, field_22789 - width - 8));
        context.method_25294(x, y, x + width + 8, y + height + 6, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) {
            context.method_27535(field_22793, lines.get(i), x + 4, y + 4 + i * 10, i == 0 ? 0xFFFFFFFF : 0xFFAAAAAA);
        }
    }
}
