// Stand-in for KeyBinding (class_304): a GLFW key code (a letter key: default and bound are the same) and whether it is held.
package net.minecraft;

public class class_304 {
    final int code;
    boolean pressed;

    class_304(int code) { this.code = code; }

    public class_3675.class_306 method_1429() { return new class_3675.class_306(code); }

    public String method_1428() { return "key.keyboard." + Character.toLowerCase((char) code); }

    public boolean method_1434() { return pressed; }
}
