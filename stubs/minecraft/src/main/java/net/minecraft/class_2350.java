// Stand-in for Direction (class_2350): the horizontal directions in yaw order.
package net.minecraft;

import java.util.Locale;

public enum class_2350 {
    SOUTH, WEST, NORTH, EAST;

    public String method_10151() { return name().toLowerCase(Locale.ROOT); }
}
