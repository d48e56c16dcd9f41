/*
 * Draws a small panel listing the item in each of the four SLOTS with a durability readout beside
 * it. render returns early when there is no player or all four slots are empty. Otherwise it
 * places the panel at armorHudX/armorHudY, or near the bottom-right corner of the scaled window
 * when either value is negative. getWidth and getHeight give the panel size used for the
 * background.
 */
package pl.tellanex.hud;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import pl.tellanex.LumaClientMod;

public class ArmorHud {
    private static final class_1304[] SLOTS = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166
    };

    public static int getWidth()   { return 56; }
    /**
     * Each slot gets a 14 px row, plus 6 px of padding: 4 * 14 + 6 = 62.
     */
    public static int getHeight()  { return SLOTS.length * 14 + 6; }

    public static void render(class_332 ctx, class_310 mc) {
        if (mc.field_1724 == null) return;
        class_327 tr = mc.field_1772;
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();

        boolean anyArmor = false;
        for (class_1304 s : SLOTS) {
            if (!mc.field_1724.method_6118(s).method_7960()) { anyArmor = true; break; }
        }
        // Nothing equipped means no panel at all, not an empty box.
        if (!anyArmor) return;

        // A negative stored coordinate selects the default spot; with a 480 px wide window, x =
        // 480 - 62 = 418, leaving room for the 56 px width and the border overhang.
        int x = LumaClientMod.armorHudX < 0 ? sw - 62 : (int) LumaClientMod.armorHudX;
        int y = LumaClientMod.armorHudY < 0 ? sh - 72 : (int) LumaClientMod.armorHudY;

        ctx.method_25294(x - 2, y - 2, x + getWidth() + 2, y + getHeight(), 0xAA0D0D12);
        ctx.method_25294(x - 2, y - 3, x + getWidth() + 2, y - 2, 0x99BB86FC);

        for (int i = 0; i < SLOTS.length; i++) {
            class_1799 stack = mc.field_1724.method_6118(SLOTS[i]);
            if (stack.method_7960()) continue;

            // Row position comes from the slot index, not from a running count, so an empty slot
            // leaves a gap instead of shifting later rows up.
            int iy = y + 3 + i * 14;

            // Push and pop bracket the translate and 0.75 scale so only the item icon shrinks;
            // without the pop, the text and every later row would inherit the offset and scale.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x, iy, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
            ctx.method_51427(stack, 0, 0);
            ctx.method_51448().method_22909();

            // Durability
            int maxD = stack.method_7936();
            String dur; int durCol;
            // A maximum of zero or less is treated as an item without durability, shown as the
            // infinity sign in grey.
            if (maxD > 0) {
                // pct is the remaining fraction; maxD 363 with damage 100 gives 1 - 0.275 =
                // 0.7245, shown as "72%" after truncation, and green because it is above 0.6.
                float pct = 1.0f - (float) stack.method_7919() / maxD;
                dur = (int)(pct * 100) + "%";
                durCol = pct > 0.6f ? 0xFF22C55E : pct > 0.3f ? 0xFFEAB308 : 0xFFef4444;
            } else {
                dur = "∞";
                durCol = 0xFF666688;
            }
            ctx.method_51433(tr, dur, x + 14, iy + 2, durCol, true);
        }
    }
}
