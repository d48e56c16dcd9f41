// Stand-in for InputUtil (class_3675) and its Key (class_306): a GLFW key code.
package net.minecraft;

public class class_3675 {
    public record class_306(int method_1444) { }
}
