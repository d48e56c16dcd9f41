/*
 * Lists the player's active status effects, one row each, as name, level numeral and remaining
 * time. Rows are green when method_5573 is true and red otherwise. With a negative potionHudX each
 * row is right-aligned to the screen edge by its own width; otherwise all rows start at
 * potionHudX.
 */
package pl.tellanex.hud;

import java.util.Collection;

import net.minecraft.class_1293;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import pl.tellanex.LumaClientMod;

public class PotionHud {

    public static void render(class_332 ctx, class_310 mc) {
        if (mc.field_1724 == null) return;
        Collection<class_1293> fx = mc.field_1724.method_6026();
        if (fx.isEmpty()) return;

        class_327 tr = mc.field_1772;
        int sw = mc.method_22683().method_4486();
        // baseX is only used when potionHudX is non-negative; the default x is worked out per row
        // below.
        int baseX = LumaClientMod.potionHudX < 0 ? sw - 4 : (int) LumaClientMod.potionHudX;
        int baseY = LumaClientMod.potionHudY < 0 ? 4       : (int) LumaClientMod.potionHudY;
        int lineH = 18;

        for (class_1293 eff : fx) {
            String name = eff.method_5579().comp_349().method_5560().getString();
            int amp = eff.method_5578();
            // An amplifier of 0 shows no numeral; an amplifier of 1 shows "II".
            String ampS = amp > 0 ? " " + roman(amp + 1) : "";
            String dur  = fmt(eff.method_5584());
            String line = name + ampS + "  " + dur;

            int tw = tr.method_1727(line);
            // Default position: right-aligned to the screen edge
            int lx = LumaClientMod.potionHudX < 0 ? sw - tw - 6 : baseX;

            ctx.method_25294(lx - 3, baseY - 1, lx + tw + 3, baseY + 10, 0xAA0D0D12);

            boolean bad = !eff.method_5579().comp_349().method_5573();
            ctx.method_51433(tr, line, lx, baseY, bad ? 0xFFef4444 : 0xFF22C55E, true);
            // Rows step 18 px while each background is 11 px tall, leaving a 7 px gap.
            baseY += lineH;
        }
    }

    private static String fmt(int t) {
        if (t == -1) return "∞"; // StatusEffectInstance.INFINITE
        // Ticks divide by 20 for seconds: 2450 becomes 122 s, shown "2:02"; 300 becomes "15s".
        int s = t / 20, m = s / 60;
        return m > 0 ? m + ":" + String.format("%02d", s % 60) : s + "s";
    }

    private static String roman(int n) {
        // Only levels 1 to 5 get numerals; higher levels fall back to plain digits such as "6".
        return switch (n) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V";
            default -> String.valueOf(n);
        };
    }
}
