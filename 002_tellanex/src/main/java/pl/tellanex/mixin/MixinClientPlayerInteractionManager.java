package pl.tellanex.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.tellanex.LumaClientMod;
import pl.tellanex.hud.ComboHud;

/**
 * Combo HUD: przechwytuje interakcje bitewne.
 * Rejestruje trafienia i oblicza dystans.
 */
@Mixin(class_636.class)
public class MixinClientPlayerInteractionManager {
  /**
   * Injected at HEAD, so each attackEntity call is counted before its original body runs.
   */
  @Inject(method = "attackEntity", at = @At("HEAD"))
  private void onAttack(class_1657 player, class_1297 target, CallbackInfo ci) {
    if (!LumaClientMod.comboHudEnabled)
      return;
    // Both checks come before the distance calculation, which dereferences player and target.
    if (player == null || target == null)
      return;
    // Oblicz dystans od oka gracza do środka hitboxa celu
    double dist = player.method_33571().method_1022(
        target.method_5829().method_1005());
    ComboHud.registerHit(dist);
  }
}
