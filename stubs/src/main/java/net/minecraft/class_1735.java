// Stand-in for Minecraft's Slot (intermediary class_1735).
package net.minecraft;

public class class_1735 {
    public final int x;
    public final int y;
    private final class_1799 stack;

    /**
     * Holds one fixed stack, not an inventory and index.
     */
    public class_1735(class_1799 stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    /** hasStack. */
    public boolean method_7681() {
        return !stack.method_7960();
    }

    /** getStack. */
    public class_1799 method_7677() {
        return stack;
    }
}
