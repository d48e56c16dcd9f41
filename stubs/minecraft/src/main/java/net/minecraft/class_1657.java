// Stand-in for PlayerEntity (class_1657): armor slots and status effects.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class class_1657 extends class_1297 {
    final Map<class_1304, class_1799> armor = new EnumMap<>(class_1304.class);
    final List<class_1293> effects = new ArrayList<>();

    class_1657(String name, double x, double y, double z) { super(name, x, y, z, 0.6f, 1.8f, 1.62f); }

    public class_1799 method_6118(class_1304 slot) { return armor.getOrDefault(slot, class_1799.EMPTY); }

    public Collection<class_1293> method_6026() { return effects; }
}
