/*
 * Runs at the start of every frame render to store FPS, update CPS and poll raw GLFW key state,
 * but only while mc.field_1724 is not null and, for the keys, no screen is open. A Right Shift
 * press opens ClickGui, holding C sets zoomActive, and holding either Alt enters freelook.
 * Entering freelook saves the player's yaw and pitch into flPlayerYaw/flPlayerPitch, and leaving
 * it writes them back. The tail hook pins the player to those saved angles after every frame in
 * between. getFov is overridden while zooming.
 */
package pl.tellanex.mixin;

import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.tellanex.LumaClientMod;
import pl.tellanex.gui.ClickGui;

/** Obsluguje: otwieranie GUI (Right Shift), zoom, freelook, FPS/CPS */
@Mixin(class_757.class)
public class MixinGameRenderer {

    @Inject(method = "render", at = @At("HEAD"))
    private void onHead(class_9779 counter, boolean tick, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        // Skips all work, including the FPS and CPS update, while mc.field_1724 is null.
        if (mc.field_1724 == null)
            return;

        // FPS
        LumaClientMod.fps = mc.method_47599();
        LumaClientMod.updateCps();

        long win = mc.method_22683().method_4490();

        // Right Shift -> ClickGui (tylko gdy brak aktywnego ekranu)
        if (mc.field_1755 == null) {
            boolean rs = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
            // Edge detection: wasRShift holds the previous poll, so holding the key opens one
            // ClickGui, not one per frame.
            if (rs && !LumaClientMod.wasRShift) {
                mc.execute(() -> mc.method_1507(new ClickGui()));
            }
            // This is updated only while no screen is open, so if the key is still held when the
            // screen closes, it does not reopen the GUI until it is released and pressed again.
            LumaClientMod.wasRShift = rs;

            // Zoom (hold C)
            if (LumaClientMod.zoomEnabled) {
                // Zoom is held, not toggled: zoomActive follows the key on every frame with no
                // screen open.
                LumaClientMod.zoomActive = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_C) == GLFW.GLFW_PRESS;
            }

            // Freelook (hold Left Alt lub Right Alt)
            if (LumaClientMod.freelookEnabled) {
                boolean alt = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                        || GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;

                // Entering freelook: the flPlayer angles keep the facing to restore later, and
                // flYaw/flPitch start from the same values, so the camera does not jump on the
                // first frame.
                if (alt && !LumaClientMod.freelookActive) {
                    LumaClientMod.flPlayerYaw = mc.field_1724.method_36454();
                    LumaClientMod.flPlayerPitch = mc.field_1724.method_36455();
                    LumaClientMod.flYaw = mc.field_1724.method_36454();
                    LumaClientMod.flPitch = mc.field_1724.method_36455();
                    LumaClientMod.freelookActive = true;
                    mc.execute(
                            () -> mc.field_1690.method_31043(class_5498.field_26665));
                } else if (!alt && LumaClientMod.freelookActive) {
                    // Leaving freelook: the saved angles are copied into locals before the
                    // deferred task, so it restores the values read now. The task sets both the
                    // rotation through the setters and field_5982/field_6004 to the same numbers.
                    LumaClientMod.freelookActive = false;
                    float y = LumaClientMod.flPlayerYaw;
                    float p = LumaClientMod.flPlayerPitch;
                    mc.execute(() -> {
                        mc.field_1690.method_31043(class_5498.field_26664);
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_36456(y);
                            mc.field_1724.field_5982 = y;
                            mc.field_1724.method_36457(p);
                            mc.field_1724.field_6004 = p;
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs after every frame while freelook is active and writes the saved angles back into both
     * rotation fields, undoing any change made during the frame. The player therefore keeps the
     * facing it had on entry.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void onTail(class_9779 counter, boolean tick, CallbackInfo ci) {
        if (!LumaClientMod.freelookActive)
            return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null)
            return;
        mc.field_1724.method_36456(LumaClientMod.flPlayerYaw);
        mc.field_1724.field_5982 = LumaClientMod.flPlayerYaw;
        mc.field_1724.method_36457(LumaClientMod.flPlayerPitch);
        mc.field_1724.field_6004 = LumaClientMod.flPlayerPitch;
    }

    /**
     * With require = 0 the mixin still applies if getFov is not found, and zoom then has no FOV
     * effect. While zooming, the FOV is zoomFov, which MixinMouse keeps between 5 and 65.
     */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true, require = 0)
    private void onGetFov(CallbackInfoReturnable<Float> cir) {
        if (LumaClientMod.zoomActive)
            cir.setReturnValue(LumaClientMod.zoomFov);
    }
}
