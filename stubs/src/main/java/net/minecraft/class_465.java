// Stand-in for Minecraft's HandledScreen (intermediary class_465). In the real game Mixin adds the
// mod's HandledScreenAccessor to this class at load time; this stand-in implements it itself.
package net.minecraft;

import java.util.List;

import org.evretra.wynnpluslanguages.mixin.client.HandledScreenAccessor;

public abstract class class_465<T> extends class_437 implements HandledScreenAccessor {
    /** focusedSlot: the slot under the cursor. */
    protected class_1735 field_2787;

    protected class_465(class_2561 title) {
        super(title);
    }

    /** getTooltipFromItem. */
    protected List<class_2561> method_51454(class_1799 stack) {
        return stack.tooltip();
    }

    @Override
    public class_1735 getFocusedSlot() {
        return field_2787;
    }

    @Override
    public List<class_2561> invokeGetTooltipFromItem(class_1799 stack) {
        return method_51454(stack);
    }
}
