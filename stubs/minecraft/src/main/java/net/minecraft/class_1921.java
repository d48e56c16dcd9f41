// Stand-in for RenderLayer (class_1921): the GUI textured layer a texture draw asks for.
package net.minecraft;

public class class_1921 {
    public static class_1921 method_62277(class_2960 texture) { return new class_1921(); }
}
