package pl.tellanex.mixin;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.tellanex.gui.ClickGui;
import pl.tellanex.gui.EditHudScreen;

/**
 * Wylacza blur tla dla wlasnych ekranow LumaClient.
 * applyBlur() to metoda class_437 (Screen) wywolywana przez renderBackground().
 * Zatrzymujemy ja dla ClickGui i EditHudScreen.
 */
@Mixin(class_437.class)
public class MixinScreen {

    /**
     * Both hooks cancel only for the mod's own screens; every other screen keeps its normal blur
     * and background.
     */
    @Inject(method = "applyBlur", at = @At("HEAD"), cancellable = true)
    private void noBlur(CallbackInfo ci) {
        class_437 self = (class_437)(Object)this;
        if (self instanceof ClickGui || self instanceof EditHudScreen) {
            ci.cancel();
        }
    }

    /** Pelna przezroczystosc tla dla naszych ekranow */
    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void noBackground(class_332 ctx, int mx, int my, float delta, CallbackInfo ci) {
        // Cancelled at HEAD, so no background at all is drawn behind these screens.
        class_437 self = (class_437)(Object)this;
        if (self instanceof ClickGui || self instanceof EditHudScreen) {
            ci.cancel();
        }
    }
}
