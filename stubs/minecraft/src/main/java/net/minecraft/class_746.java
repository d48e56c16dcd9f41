// Stand-in for ClientPlayerEntity (class_746): the local player.
package net.minecraft;

public class class_746 extends class_742 {
    class_746(String name, double x, double y, double z) { super(name, x, y, z); }
}
