/*
 * Keeps a hit streak and the last hit distance in static fields that registerHit writes and render
 * reads and clears. A hit within 2.5 s of the previous one extends the streak. render shows the
 * panel just below and right of screen centre until 3 s after the last hit, then resets both
 * values.
 */
package pl.tellanex.hud;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import pl.tellanex.LumaClientMod;

public class ComboHud {
    public static int comboStreak = 0;
    public static double lastReach = 0.0;
    public static long lastHitTime = 0;

    public static void registerHit(double distance) {
        long now = System.currentTimeMillis();
        // Hits at 0 ms and 2000 ms give a streak of 2; a third at 5000 ms restarts it at 1.
        // Because lastHitTime starts at 0, the first hit always starts at 1.
        if (now - lastHitTime < 2500) {
            comboStreak++;
        } else {
            comboStreak = 1;
        }
        lastReach = distance;
        lastHitTime = now;
    }

    public static void render(class_332 ctx, class_310 mc) {
        long now = System.currentTimeMillis();
        // The reset only happens when render runs, and the 3000 ms display window outlasts the
        // 2500 ms combo window by half a second.
        if (now - lastHitTime > 3000) {
            comboStreak = 0;
            lastReach = 0.0;
            return;
        }

        class_327 tr = mc.field_1772;
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        int x = sw / 2 + 10;
        int y = sh / 2 + 10;

        String reachText = String.format("Reach: §a%.2f", lastReach);
        String comboText = String.format("Combo: §e%d", comboStreak);

        ctx.method_25294(x - 3, y - 2, x + 75, y + 22, 0xAA0D0D14);
        ctx.method_25294(x - 3, y - 3, x + 75, y - 2, LumaClientMod.getAccentColor());

        ctx.method_51433(tr, reachText, x + 2, y + 2, 0xFFFFFFFF, true);
        ctx.method_51433(tr, comboText, x + 2, y + 12, 0xFFFFFFFF, true);
    }
}
