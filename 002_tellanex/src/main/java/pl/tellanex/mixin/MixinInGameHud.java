/*
 * Draws the client's HUD widgets after the in-game HUD finishes rendering each frame, calling each
 * widget's render with the same draw context and client only when its LumaClientMod flag is set.
 * The widgets draw in a fixed order, so later ones paint over earlier ones where they overlap.
 * Nothing is drawn while the check at the start returns true.
 */
package pl.tellanex.mixin;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.tellanex.LumaClientMod;
import pl.tellanex.hud.ArmorHud;
import pl.tellanex.hud.ComboHud;
import pl.tellanex.hud.CoordsHud;
import pl.tellanex.hud.CrosshairHud;
import pl.tellanex.hud.FpsHud;
import pl.tellanex.hud.KeystrokesHud;
import pl.tellanex.hud.PotionHud;
import pl.tellanex.hud.ToggleSprint;

/**
 * Renderuje HUD po wszystkich elementach gry (priority 900, require=0).
 * Target: class_329.render(class_332, class_9779)
 */
@Mixin(value = class_329.class, priority = 900)
public class MixinInGameHud {

    /**
     * With require = 0, a target whose signature no longer matches silently disables every widget
     * instead of failing the mixin.
     */
    @Inject(
        method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V",
        at = @At("TAIL"),
        require = 0
    )
    private void onRender(class_332 ctx, class_9779 counter, CallbackInfo ci) {
        // An exception from any widget is swallowed, and the widgets after it are skipped for that
        // frame.
        try {
            class_310 mc = class_310.method_1551();
            // Nie renderuj gdy widoczny debug HUD (F3)
            if (mc.method_53526().method_53536()) return;

            if (LumaClientMod.hudVisible)         FpsHud.render(ctx, mc);
            if (LumaClientMod.keystrokesEnabled)  KeystrokesHud.render(ctx, mc);
            if (LumaClientMod.armorHudEnabled)    ArmorHud.render(ctx, mc);
            if (LumaClientMod.potionHudEnabled)   PotionHud.render(ctx, mc);
            if (LumaClientMod.crosshairEnabled)   CrosshairHud.render(ctx, mc);
            if (LumaClientMod.coordsHudEnabled)   CoordsHud.render(ctx, mc);
            if (LumaClientMod.comboHudEnabled)    ComboHud.render(ctx, mc);
            if (LumaClientMod.toggleSprintEnabled) ToggleSprint.render(ctx, mc);
        } catch (Exception ignored) {}
    }
}
