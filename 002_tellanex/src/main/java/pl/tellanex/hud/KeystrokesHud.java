/*
 * Draws W, A, S, D and the two mouse buttons as key tiles that light up in the accent colour while
 * held. Pressed state is polled each frame straight from GLFW for the game window. The four
 * movement keys are resolved from the bound keys in the options, so a rebind is followed. W sits
 * centred above the A S D row, and the mouse pair is centred below. Default placement is
 * bottom-left.
 */
package pl.tellanex.hud;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

import pl.tellanex.LumaClientMod;

public class KeystrokesHud {
    private static final int SZ   = 26;
    private static final int MSZ  = 30;
    private static final int MH   = 22;
    private static final int GAP  = 3;

    /**
     * Three 26 px keys and two 3 px gaps: 26 * 3 + 3 * 2 = 84.
     */
    public static int getWidth()  { return SZ * 3 + GAP * 2; }
    public static int getHeight() { return 106; }

    public static void render(class_332 ctx, class_310 mc) {
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        int x = (int) (LumaClientMod.keystrokesX < 0 ? 10f : LumaClientMod.keystrokesX);
        // Negative stored coordinates select x = 10 and y = screen height - 106 - 6.
        int y = (int) (LumaClientMod.keystrokesY < 0 ? sh - getHeight() - 6 : LumaClientMod.keystrokesY);

        long win = mc.method_22683().method_4490();
        class_327 tr = mc.field_1772;
        int acc = 0xFFBB86FC;

        // the bound keys (getBoundKeyTranslationKey), not the defaults
        boolean w = key(win, class_3675.method_15981(mc.field_1690.field_1894.method_1428()).method_1444());
        // Each option's translation key is looked up with method_15981 and turned into a code with
        // method_1444; key() treats any code below zero as not pressed.
        boolean a = key(win, class_3675.method_15981(mc.field_1690.field_1913.method_1428()).method_1444());
        boolean s = key(win, class_3675.method_15981(mc.field_1690.field_1881.method_1428()).method_1444());
        boolean d = key(win, class_3675.method_15981(mc.field_1690.field_1849.method_1428()).method_1444());
        // Mouse buttons are read directly from GLFW, independent of the game's attack and use
        // bindings.
        boolean lm = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT)  == GLFW.GLFW_PRESS;
        boolean rm = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;

        drawKey(ctx, tr, "W", x + SZ + GAP, y,           SZ, SZ, w, acc);
        drawKey(ctx, tr, "A", x,             y + SZ + GAP, SZ, SZ, a, acc);
        drawKey(ctx, tr, "S", x + SZ + GAP, y + SZ + GAP, SZ, SZ, s, acc);
        drawKey(ctx, tr, "D", x + SZ * 2 + GAP * 2, y + SZ + GAP, SZ, SZ, d, acc);

        int totalMW = MSZ * 2 + GAP;
        // The mouse pair is 30 + 3 + 30 = 63 px wide, so it starts (84 - 63) / 2 = 10 px in from
        // x.
        int mx = x + (getWidth() - totalMW) / 2;
        int my = y + SZ * 2 + GAP * 2;
        // A positive click rate replaces the button name, e.g. "7 CPS"; zero shows "LMB" or "RMB".
        String lt = LumaClientMod.lmbCps > 0 ? LumaClientMod.lmbCps + " CPS" : "LMB";
        String rt = LumaClientMod.rmbCps > 0 ? LumaClientMod.rmbCps + " CPS" : "RMB";
        drawKey(ctx, tr, lt, mx,              my, MSZ, MH, lm, acc);
        drawKey(ctx, tr, rt, mx + MSZ + GAP,  my, MSZ, MH, rm, acc);
    }

    private static void drawKey(class_332 ctx, class_327 tr, String lbl,
                                 int x, int y, int w, int h, boolean pressed, int acc) {
        // A pressed key keeps the accent's RGB and forces alpha to 0xCC.
        int bg = pressed
                ? (0xCC000000 | (acc & 0xFFFFFF))
                : 0xAA0D0D12;
        // Three overlapping fills, inset 2, 2 and 1 px, leave the corner pixels empty and give the
        // tile its rounded outline.
        ctx.method_25294(x + 2, y,     x + w - 2, y + h,     bg);
        ctx.method_25294(x,     y + 2, x + w,     y + h - 2, bg);
        ctx.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, bg);

        int bdr = pressed ? acc : 0x55ffffff;
        // Border edges stop one pixel short of each corner to match the cut corners of the fill.
        ctx.method_25294(x + 1, y,         x + w - 1, y + 1,   bdr);
        ctx.method_25294(x + 1, y + h - 1, x + w - 1, y + h,   bdr);
        ctx.method_25294(x,     y + 1,     x + 1,     y + h - 1, bdr);
        ctx.method_25294(x + w - 1, y + 1, x + w,     y + h - 1, bdr);

        // An extra translucent purple layer is laid over the fill only while pressed.
        if (pressed) ctx.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0x22BB86FC);

        int tc = pressed ? acc : 0xCCFFFFFF;
        int tw = tr.method_1727(lbl);
        int tx = x + (w - tw) / 2;
        // Labels are centred using 8 px as the text height; a 22 px mouse tile puts the text 7 px
        // down.
        int ty = y + (h - 8)  / 2;
        ctx.method_51433(tr, lbl, tx + 1, ty + 1, 0x44000000, false);
        ctx.method_51433(tr, lbl, tx,     ty,     tc,          false);
    }

    private static boolean key(long win, int code) {
        // The code check runs before the GLFW call, so negative codes never reach glfwGetKey.
        return code >= 0 && GLFW.glfwGetKey(win, code) == GLFW.GLFW_PRESS;
    }
}
