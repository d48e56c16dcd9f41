// Stand-in for InGameHud (class_329): vanilla crosshair and hotbar records, and the F3 debug text.
package net.minecraft;

import java.util.Locale;

public class class_329 {
    public void method_1753(class_332 ctx, class_9779 counter) {
        class_310 mc = class_310.method_1551();
        int w = mc.window.method_4486(), h = mc.window.method_4502();
        ctx.note("crosshair " + w / 2 + "," + h / 2);
        ctx.method_25294(w / 2 - 91, h - 22, w / 2 + 91, h, 0x80000000);
        if (mc.debug.method_53536()) {
            class_746 p = mc.field_1724;
            ctx.method_51433(mc.field_1772, "Minecraft 1.21.4 (stand-in)", 2, 2, 0xFFE0E0E0, true);
            ctx.method_51433(mc.field_1772, String.format(Locale.ROOT, "XYZ: %.3f / %.3f / %.3f", p.x, p.y, p.z), 2, 12, 0xFFE0E0E0, true);
        }
    }
}
