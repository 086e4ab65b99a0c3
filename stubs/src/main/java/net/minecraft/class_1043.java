// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043).
package net.minecraft;

public class class_1043 extends class_1044 {
    private final class_1011 image;

    public class_1043(String name, int width, int height, boolean useMipmaps) {
        this.image = new class_1011(width, height, false);
    }

    public class_1011 method_4525() {
        return image;
    }

    /** upload: the stand-in renderer reads the image directly, so there is nothing to copy. */
    public void method_4524() {
    }

    @Override
    class_1011 image() {
        return image;
    }
}
