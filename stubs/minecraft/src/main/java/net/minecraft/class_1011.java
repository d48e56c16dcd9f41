// Stand-in for NativeImage (class_1011): an ARGB pixel array.
package net.minecraft;

public class class_1011 {
    final int w, h;
    private final int[] pixels;

    /**
     * The format and useStb arguments are ignored and pixels live in a Java int array; Minecraft's
     * NativeImage allocates native memory.
     */
    public class_1011(class_1012 format, int w, int h, boolean useStb) {
        this.w = w;
        this.h = h;
        pixels = new int[w * h];
    }

    public void method_61941(int x, int y, int argb) { pixels[y * w + x] = argb; }

    public enum class_1012 { field_4997 }
}
