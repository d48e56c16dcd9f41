/*
 * When the setting is on, sets the player sprinting whenever forward is held, method_5715 is false
 * and field_5976 is false. It also draws a status line near the bottom-left.
 */
package pl.tellanex.hud;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import pl.tellanex.LumaClientMod;

public class ToggleSprint {

    public static void render(class_332 ctx, class_310 mc) {
        if (!LumaClientMod.toggleSprintEnabled || mc.field_1724 == null) return;

        class_327 tr = mc.field_1772;
        int sh = mc.method_22683().method_4502();
        int y = sh - 18;

        // Because this runs inside render, sprint is reapplied every frame, not once per key
        // press.
        if (mc.field_1690.field_1894.method_1434() && !mc.field_1724.method_5715() && !mc.field_1724.field_5976) {
            mc.field_1724.method_5728(true);
        }

        String text = "[Luma Sprint: §aWŁ§r]";
        // The sneak marker is appended only while method_5715 is true.
        if (mc.field_1724.method_5715()) text += " [Sneak: §aWŁ§r]";

        ctx.method_51433(tr, text, 8, y, 0xFFFFFFFF, true);
    }
}
