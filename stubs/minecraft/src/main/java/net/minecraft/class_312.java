// Stand-in for Mouse (class_312): GLFW button, cursor and scroll events go to the open screen (GUI coordinates) or to the game (attack, turning).
package net.minecraft;

import static org.lwjgl.glfw.GLFW.GLFW_PRESS;

public class class_312 {
    private final class_310 mc;
    private double field_1795, field_1794; // x, y: the last cursor position
    private int held = -1;

    class_312(class_310 mc) { this.mc = mc; }

    public double method_1603() { return field_1795; }

    public double method_1604() { return field_1794; }

    /**
     * The window handle is not checked; Minecraft's Mouse ignores events from any window other
     * than the client's.
     */
    public void method_1601(long window, int button, int action, int mods) {
        double s = mc.window.method_4495();
        System.out.println("[input] mouse " + button + (action == GLFW_PRESS ? " pressed" : " released") + " at " + (int) (field_1795 / s) + "," + (int) (field_1794 / s));
        held = action == GLFW_PRESS ? button : -1;
        class_437 screen = mc.field_1755;
        if (screen != null) {
            if (action == GLFW_PRESS) screen.method_25402(field_1795 / s, field_1794 / s, button); else screen.method_25406(field_1795 / s, field_1794 / s, button);
        } else if (action == GLFW_PRESS && button == 0 && mc.field_1687 != null) mc.attack();
    }

    public void method_1600(long window, double nx, double ny) {
        double s = mc.window.method_4495(), dx = nx - field_1795, dy = ny - field_1794;
        if (mc.field_1755 != null) {
            if (held >= 0) mc.field_1755.method_25403(nx / s, ny / s, held, dx / s, dy / s);
        } else if (mc.field_1724 != null) {
            double k = Math.pow(mc.field_1690.method_42495().method_41753() * 0.6 + 0.2, 3) * 8;
            mc.field_1724.turn(dx * k, dy * k);
        }
        field_1795 = nx;
        field_1794 = ny;
    }

    /**
     * This only prints; Minecraft passes scrolling to the open screen or the hotbar.
     */
    public void method_1598(long window, double horizontal, double vertical) {
        System.out.println("[input] scroll " + vertical);
    }
}
