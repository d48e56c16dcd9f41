/*
 * While LumaClientMod.freelookActive is set, calls the shadowed method_19325 at the end of every
 * camera update with LumaClientMod.flYaw and flPitch, overwriting whatever angles the update
 * computed. MixinMouse accumulates those angles from cursor movement, and MixinGameRenderer seeds
 * and clears them.
 */
package pl.tellanex.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.tellanex.LumaClientMod;

@Mixin(class_4184.class)
public abstract class MixinCamera {

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Inject(method = "update", at = @At("TAIL"))
    private void onUpdate(class_1922 area, class_1297 focusedEntity, boolean thirdPerson,
                           boolean inverseView, float tickProgress, CallbackInfo ci) {
        if (!LumaClientMod.freelookActive) return;
        method_19325(LumaClientMod.flYaw, LumaClientMod.flPitch);
    }
}
