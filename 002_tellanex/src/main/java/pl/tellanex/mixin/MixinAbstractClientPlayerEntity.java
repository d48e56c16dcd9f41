/*
 * Replaces the value returned by the target's getSkinTextures with a copy of the same record: the
 * first two and last two components are copied unchanged, and the third and fourth components are
 * both set to ERYCZUS_CAPE. The swap happens only while LumaClientMod.eryczusCapeEnabled is set,
 * and the flag is read on every call. Nothing checks which instance is asked, so every instance of
 * the target gets the cape.
 */
package pl.tellanex.mixin;

import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.tellanex.LumaClientMod;

@Mixin(class_742.class)
public class MixinAbstractClientPlayerEntity {

    private static final class_2960 ERYCZUS_CAPE =
        class_2960.method_60655("luma", "textures/capes/orbit_cape.png");

    /**
     * Wstrzykuje custom cape texture do getSkinTextures() gracza.
     * Tekstura musi leżeć w: resources/assets/luma/textures/capes/orbit_cape.png
     */
    @Inject(method = "getSkinTextures", at = @At("RETURN"), cancellable = true)
    private void injectEryczusCape(CallbackInfoReturnable<class_8685> cir) {
        if (!LumaClientMod.eryczusCapeEnabled) return;
        class_8685 orig = cir.getReturnValue();
        // A null result is passed through untouched, since there are no components to copy from
        // it.
        if (orig == null) return;
        class_8685 modified = new class_8685(
            orig.comp_1626(),   // texture (skin)
            orig.comp_1911(),   // textureUrl
            ERYCZUS_CAPE,       // capeTexture — nasza!
            ERYCZUS_CAPE,       // elytraTexture
            orig.comp_1629(),   // model (SLIM/WIDE)
            orig.comp_1630()    // secure
        );
        cir.setReturnValue(modified);
    }
}
