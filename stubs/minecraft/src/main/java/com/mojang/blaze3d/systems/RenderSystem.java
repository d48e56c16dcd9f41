// Stand-in for Blaze3D's RenderSystem: blending calls are accepted, the shader colour is kept for DrawContext's texture records.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static int shaderColor = 0xFFFFFFFF;

    public static void enableBlend() { }

    public static void defaultBlendFunc() { }

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor = (int) (a * 255) << 24 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
    }
}
