// Stand-in for SkinTextures (class_8685): skin, cape and elytra textures and the model.
package net.minecraft;

public record class_8685(class_2960 comp_1626, String comp_1911, class_2960 capeTexture, class_2960 elytraTexture, class_7920 comp_1629, boolean comp_1630) {
    public enum class_7920 { SLIM, WIDE }
}
