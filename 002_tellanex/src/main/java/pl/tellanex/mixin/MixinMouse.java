/*
 * Intercepts mouse button, cursor and scroll events before the target handles them. A left press
 * inside the FPS widget's box starts a drag, cursor moves then reposition the widget, and the
 * release saves the position. While freelook is active, cursor moves instead turn
 * LumaClientMod.flYaw/flPitch, which MixinCamera applies. Every left and right press is counted
 * for CPS before any other check, so clicks on screens count too. Scrolling while zoom is active
 * changes zoomFov.
 */
package pl.tellanex.mixin;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.tellanex.LumaClientMod;

/**
 * Obsluga: myszka FPS HUD (drag + klik), freelook (mouse move), zoom (scroll).
 */
@Mixin(class_312.class)
public class MixinMouse {

    // Mouse.x / Mouse.y: ostatnia pozycja kursora, od której liczony jest ruch przy następnym zdarzeniu
    @Shadow private double field_1795;
    @Shadow private double field_1794;

    @Inject(method = "onMouseButton", at = @At("HEAD"), cancellable = true)
    private void onBtn(long win, int btn, int action, int mods, CallbackInfo ci) {
        if (action == GLFW.GLFW_PRESS) {
            if (btn == GLFW.GLFW_MOUSE_BUTTON_1) LumaClientMod.recordLmb();
            if (btn == GLFW.GLFW_MOUSE_BUTTON_2) LumaClientMod.recordRmb();
        }
        class_310 mc = class_310.method_1551();
        // Dragging works only with no screen open; otherwise the event goes on unchanged.
        if (mc.field_1755 != null) return;
        if (btn != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;

        // Pozycja myszy w GUI-scaled koordynatach
        double mx = mc.field_1729.method_1603() / mc.method_22683().method_4495();
        double my = mc.field_1729.method_1604() / mc.method_22683().method_4495();

        if (action == GLFW.GLFW_PRESS && LumaClientMod.hudVisible) {
            float s = scaleOf(LumaClientMod.hudScale);
            // The hit box is the label width plus 10 by 15 pixels, times the scale. For example, a
            // 30-pixel label at hudScale 2 (factor 1.5) gives 60 by 22.
            int w = (int)((mc.field_1772.method_1727(LumaClientMod.fps + " FPS") + 10) * s);
            int h = (int)(15 * s);
            if (mx >= LumaClientMod.hudX && mx <= LumaClientMod.hudX + w
                    && my >= LumaClientMod.hudY && my <= LumaClientMod.hudY + h) {
                LumaClientMod.hudDragging = true;
                LumaClientMod.hudDragOffX = (int)(mx - LumaClientMod.hudX);
                LumaClientMod.hudDragOffY = (int)(my - LumaClientMod.hudY);
                // Cancelling keeps a click that lands on the widget from reaching the game.
                ci.cancel();
            }
        } else if (action == GLFW.GLFW_RELEASE && LumaClientMod.hudDragging) {
            LumaClientMod.hudDragging = false;
            LumaClientMod.saveHudPos();
        }
    }

    @Inject(method = "onCursorPos", at = @At("HEAD"), cancellable = true)
    private void onPos(long win, double x, double y, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();

        // Freelook: przechwytuj ruch myszy gdy aktywny
        if (LumaClientMod.freelookActive && mc.field_1755 == null) {
            // Sensitivity curve: an option value s becomes (0.6s + 0.2)^3 * 8. At s = 0.5 this is
            // 0.5^3 * 8 = 1.0, so one cursor unit adds exactly flSensitivity to the angle.
            double sens = mc.field_1690.method_42495().method_41753() * 0.6 + 0.2;
            sens = sens * sens * sens * 8.0;
            // dx and dy are measured from the position reported by field_1729 before this event.
            double dx = x - mc.field_1729.method_1603();
            double dy = y - mc.field_1729.method_1604();
            LumaClientMod.flYaw += (float)(dx * sens * LumaClientMod.flSensitivity);
            LumaClientMod.flPitch += (float)(dy * sens * LumaClientMod.flSensitivity);
            // Pitch is clamped to -90..90, while yaw is left unbounded.
            LumaClientMod.flPitch = Math.max(-90, Math.min(90, LumaClientMod.flPitch));
            field_1795 = x; field_1794 = y; // zdarzenie anulowane: pozycję zapisujemy tak, jak zrobiłby to cel
            ci.cancel();
            return;
        }

        // Drag FPS HUD
        if (mc.field_1755 != null || !LumaClientMod.hudDragging) return;
        double sc = mc.method_22683().method_4495();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        // The widget follows the scaled cursor minus the grab offset, clamped between 0 and the
        // screen size minus 80 (x) or 20 (y). For example, cursor 400 at scale 2 with offset 10
        // gives x 190. If the screen is narrower than 80, the result is 0.
        LumaClientMod.hudX = Math.max(0, Math.min((float)(x / sc) - LumaClientMod.hudDragOffX, sw - 80));
        LumaClientMod.hudY = Math.max(0, Math.min((float)(y / sc) - LumaClientMod.hudDragOffY, sh - 20));
        field_1795 = x; field_1794 = y;
        ci.cancel();
    }

    /** Zoom: scroll wheel zmienia FOV gdy zoom aktywny. */
    @Inject(method = "onMouseScroll", at = @At("HEAD"), cancellable = true)
    private void onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        // Scrolling reaches the game normally unless zoom is active and there is vertical
        // movement.
        if (!LumaClientMod.zoomActive || vertical == 0) return;
        // Each vertical step of 1 narrows the FOV by 4, within 5 to 65; from 30, one step up gives
        // 26, and repeated steps stop at 5.
        LumaClientMod.zoomFov = (float) Math.max(5, Math.min(65, LumaClientMod.zoomFov - vertical * 4));
        ci.cancel();
    }

    /**
     * Maps hudScale 0, 1, 2 to 0.75, 1.0, 1.5 and clamps any other index to the nearest end.
     */
    private float scaleOf(int s) { return new float[]{0.75f, 1.0f, 1.5f}[Math.max(0, Math.min(2, s))]; }
}
