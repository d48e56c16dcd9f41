/*
 * Draws four crosshair arms around the window centre from the colour, size, thickness and gap
 * settings. An optional 3x3 centre dot is added on top.
 */
package pl.tellanex.hud;

import net.minecraft.class_310;
import net.minecraft.class_332;

import pl.tellanex.LumaClientMod;

public class CrosshairHud {

    public static void render(class_332 ctx, class_310 mc) {
        int cx = mc.method_22683().method_4486()  / 2;
        int cy = mc.method_22683().method_4502() / 2;
        int c  = LumaClientMod.crosshairColor;
        int sz = LumaClientMod.crosshairSize;
        int th = LumaClientMod.crosshairThickness;
        int gap = LumaClientMod.crosshairGap;

        // Lines (horizontal and vertical, with gap in center)
        ctx.method_25294(cx - sz - gap, cy - th / 2, cx - gap,       cy + th / 2 + 1, c); // left
        // Each arm is sz px long and starts gap px from the centre. The span cy - th/2 to cy +
        // th/2 + 1 makes even thicknesses round up to odd: th 1 gives 1 row, th 2 gives 3 rows.
        ctx.method_25294(cx + gap,      cy - th / 2, cx + sz + gap,  cy + th / 2 + 1, c); // right
        ctx.method_25294(cx - th / 2,  cy - sz - gap, cx + th / 2 + 1, cy - gap,      c); // top
        ctx.method_25294(cx - th / 2,  cy + gap,      cx + th / 2 + 1, cy + sz + gap, c); // bottom

        // Center dot
        if (LumaClientMod.crosshairDot) {
            ctx.method_25294(cx - 1, cy - 1, cx + 2, cy + 2, c);
        }
    }
}
