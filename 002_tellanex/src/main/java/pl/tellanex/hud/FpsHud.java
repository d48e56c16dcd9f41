/*
 * Draws the FPS count, with freelook and zoom markers, in a bordered box at hudX/hudY. The box is
 * scaled by one of three factors. The text colour runs red to yellow to green with frame rate when
 * the gradient is on, and the background colour and alpha come from the bg and hudAlpha settings.
 */
package pl.tellanex.hud;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import pl.tellanex.LumaClientMod;

public class FpsHud {

    public static void render(class_332 ctx, class_310 mc) {
        int fps = LumaClientMod.fps;
        class_327 tr = mc.field_1772;

        float[] scales = {0.75f, 1.0f, 1.5f};
        // Clamping hudScale to 0..2 keeps the array index in range whatever value is stored.
        float sc = scales[Math.max(0, Math.min(2, LumaClientMod.hudScale))];

        int col;
        if (!LumaClientMod.useGradient) {
            col = 0xffffffff;
        } else if (fps >= 144) {
            col = 0xff22c55e;
        } else if (fps >= 60) {
            // 84 is the 60 to 144 span, so fps 102 gives (102 - 60) / 84 = 0.5, halfway from
            // yellow to green.
            col = LumaClientMod.blend(0xffeab308, 0xff22c55e, (fps - 60) / 84f);
        } else if (fps >= 30) {
            col = LumaClientMod.blend(0xffef4444, 0xffeab308, (fps - 30) / 30f);
        } else {
            col = 0xffef4444;
        }

        String t = fps + " FPS"
                + (LumaClientMod.freelookActive ? " §lLOOK" : "")
                + (LumaClientMod.zoomActive     ? " §lZOOM" : "");

        int padX = 5, padY = 3;
        // Box size is the text width or 9 px row height plus padding, then scaled; text 40 px wide
        // at scale 1.5 gives (40 + 10) * 1.5 = 75.
        int bw = (int)((tr.method_1727(t) + padX * 2) * sc);
        int bh = (int)((9 + padY * 2) * sc);
        int x = (int) LumaClientMod.hudX;
        int y = (int) LumaClientMod.hudY;

        // hudAlpha is taken as a 0..1 fraction and turned into the top colour byte.
        int al = (int)(LumaClientMod.hudAlpha * 255);
        ctx.method_25294(x, y, x + bw, y + bh,
                (al << 24) | ((LumaClientMod.bgR & 0xff) << 16) |
                        ((LumaClientMod.bgG & 0xff) << 8) | (LumaClientMod.bgB & 0xff));
        // The one-pixel white border follows the background alpha but never goes above 80.
        int bo = (Math.min(al, 80) << 24) | 0x00ffffff;
        ctx.method_25294(x, y, x + bw, y + 1, bo);
        ctx.method_25294(x, y + bh - 1, x + bw, y + bh, bo);
        ctx.method_25294(x, y, x + 1, y + bh, bo);
        ctx.method_25294(x + bw - 1, y, x + bw, y + bh, bo);

        // Translating before scaling puts the text origin at the padded corner in screen pixels
        // while the glyphs and the 1 unit shadow offset are scaled.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + padX * sc, y + padY * sc, 0);
        ctx.method_51448().method_22905(sc, sc, 1f);
        ctx.method_51433(tr, t, 1, 1, 0x44000000, false);
        ctx.method_51433(tr, t, 0, 0, col, false);
        ctx.method_51448().method_22909();
    }
}
