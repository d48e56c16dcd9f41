// Stand-in for AbstractClientPlayerEntity (class_742): the player's skin textures (Steve, no cape).
package net.minecraft;

public class class_742 extends class_1657 {
    class_742(String name, double x, double y, double z) { super(name, x, y, z); }

    public class_8685 method_52814() {
        return new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"), null, null, null, class_8685.class_7920.WIDE, false);
    }
}
