/*
 * Shows the player's block position, facing with yaw, biome name and horizontal speed in a panel
 * at coordsX/coordsY, or at 6, 30 when either is negative. Both the player and the world must
 * exist before anything is drawn.
 */
package pl.tellanex.hud;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import pl.tellanex.LumaClientMod;

public class CoordsHud {
    public static int getWidth()  { return 130; }
    public static int getHeight() { return 44;  }

    public static void render(class_332 ctx, class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_327 tr = mc.field_1772;

        int x = (int) (LumaClientMod.coordsX < 0 ? 6f : LumaClientMod.coordsX);
        int y = (int) (LumaClientMod.coordsY < 0 ? 30f : LumaClientMod.coordsY);

        class_2338 pos = mc.field_1724.method_24515();
        class_2350 dir = mc.field_1724.method_5735();
        // Uses the path of the biome's registry key, or "unknown" when no key is present.
        String biome = mc.field_1687.method_23753(pos).method_40230()
                .map(k -> k.method_29177().method_12832()).orElse("unknown");
        // Only the two horizontal velocity components count, and the result is multiplied by 20
        // for the "b/s" label; components 0.3 and 0.4 give 0.5 * 20 = 10.0.
        double speed = Math.sqrt(
                mc.field_1724.method_18798().field_1352 * mc.field_1724.method_18798().field_1352 +
                mc.field_1724.method_18798().field_1350 * mc.field_1724.method_18798().field_1350) * 20.0;

        int bg  = 0xAA0D0D14;
        int bdr = LumaClientMod.getAccentColor();

        // Background spans y - 2 to y + 44, with a one-pixel accent strip above it; the three text
        // rows below sit 13 px apart.
        ctx.method_25294(x - 2, y - 2, x + getWidth(), y + getHeight(), bg);
        ctx.method_25294(x - 2, y - 3, x + getWidth(), y - 2, bdr);

        String xyz = String.format("XYZ: §f%d / %d / %d", pos.method_10263(), pos.method_10264(), pos.method_10260());
        // Java's % keeps the sign, so a yaw of -450 shows as -90.0 and not 270.0.
        String facing = String.format("Dir: §f%s §7(%.1f°)",
                dir.method_10151().toUpperCase(), mc.field_1724.method_36454() % 360);
        String biomeSpeed = String.format("§7%s • §a%.1f b/s", biome, speed);

        ctx.method_51433(tr, xyz, x + 3, y + 2,  bdr, true);
        ctx.method_51433(tr, facing, x + 3, y + 15, bdr, true);
        ctx.method_51433(tr, biomeSpeed, x + 3, y + 28, 0xFFE0E0E0, true);
    }
}
