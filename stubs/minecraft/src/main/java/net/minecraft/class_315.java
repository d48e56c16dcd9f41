// Stand-in for GameOptions (class_315): movement keys, mouse sensitivity, FOV and camera perspective.
package net.minecraft;

import java.util.List;

public class class_315 {
    public final class_304 field_1894 = new class_304(87), field_1913 = new class_304(65), field_1881 = new class_304(83), field_1849 = new class_304(68);
    final List<class_304> keys = List.of(field_1894, field_1913, field_1881, field_1849);
    private final class_7172<Double> sensitivity = new class_7172<>(0.5);
    final float fov = 70;
    public class_5498 perspective = class_5498.field_26664;

    public void method_31043(class_5498 p) { perspective = p; }

    public class_7172<Double> method_42495() { return sensitivity; }
}
