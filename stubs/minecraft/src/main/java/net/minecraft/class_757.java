// Stand-in for GameRenderer (class_757): one frame into a recording DrawContext: camera, FOV, the player's cape, the HUD, then the open screen.
package net.minecraft;

import java.util.Locale;

public class class_757 {
    private final class_310 mc;
    final class_4184 camera = new class_4184();

    class_757(class_310 mc) { this.mc = mc; }

    public void method_3192(class_9779 counter, boolean tick) {
        class_332 ctx = new class_332(mc.textures);
        class_746 p = mc.field_1724;
        if (mc.field_1687 != null && p != null) {
            camera.method_19321(mc.field_1687, p, mc.field_1690.perspective != class_5498.field_26664, false, 1f);
            float fov = method_3196(camera, 1f, true);
            class_2960 cape = p.method_52814().capeTexture();
            if (cape != null) mc.textures.use(cape);
            ctx.note(String.format(Locale.ROOT, "view %s fov %.1f camera %.1f/%.1f player %.1f/%.1f%s cape %s", mc.field_1690.perspective, fov,
                    camera.yaw, camera.pitch, p.method_36454(), p.method_36455(), p.sprinting ? " sprinting" : "", cape));
            mc.hud.method_1753(ctx, counter);
        }
        double s = mc.window.method_4495();
        if (mc.field_1755 != null) mc.field_1755.method_25394(ctx, (int) (mc.field_1729.method_1603() / s), (int) (mc.field_1729.method_1604() / s), 1f);
        mc.lines = ctx.out;
    }

    /**
     * This returns the FOV option unchanged; Minecraft also adjusts it for sprinting, effects and
     * being underwater.
     */
    private float method_3196(class_4184 camera, float tickDelta, boolean changingFov) { return mc.field_1690.fov; }
}
