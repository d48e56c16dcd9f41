// Stand-in for TitleScreen (class_442): vanilla's four buttons over a panorama record (Luma's MixinTitleScreen replaces both).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Title Screen")); }

    /**
     * Four buttons only, where the vanilla title screen also has Minecraft Realms and the language
     * and accessibility buttons.
     */
    @Override protected void method_25426() {
        button("Singleplayer", 2, () -> field_22787.method_1507(new class_526(this)));
        button("Multiplayer", 3, () -> field_22787.method_1507(new class_500(this)));
        button("Options...", 4, () -> field_22787.method_1507(new class_429(this, field_22787.field_1690)));
        button("Quit Game", 5, field_22787::method_1592);
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        ctx.note("panorama");
        ctx.method_51433(field_22793, "MINECRAFT", field_22789 / 2 - 27, 30, 0xFFFFFFFF, true);
        super.method_25394(ctx, mx, my, delta);
    }

    @Override public void method_25420(class_332 ctx, int mx, int my, float delta) { }
}
