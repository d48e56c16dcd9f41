// Stand-in for DrawContext (class_332): records fills, gradients, text, items and textures (placed through the matrix stack; a texture with the
// size of the region it samples) instead of drawing them.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class class_332 {
    /** One draw record; a note (tag null) is a line of host state. */
    public record D(String kind, int x1, int y1, int x2, int y2, String tag) {
        @Override public String toString() { return tag == null ? kind : kind + " " + x1 + "," + y1 + ".." + x2 + "," + y2 + " " + tag; }

        boolean mergeable(D o) { return tag != null && (kind.equals("fill") || kind.equals("texture")) && kind.equals(o.kind) && tag.equals(o.tag); }

        D union(D o) { return new D(kind, Math.min(x1, o.x1), Math.min(y1, o.y1), Math.max(x2, o.x2), Math.max(y2, o.y2), tag); }
    }

    static class_332 current;
    final List<D> out = new ArrayList<>();
    private final class_4587 matrices = new class_4587();
    private final class_1060 textures;

    class_332(class_1060 textures) {
        this.textures = textures;
        current = this;
    }

    private void add(String kind, int x1, int y1, int x2, int y2, String tag) {
        float[] m = matrices.top();
        out.add(new D(kind, (int) (m[0] + Math.min(x1, x2) * m[2]), (int) (m[1] + Math.min(y1, y2) * m[3]),
                (int) (m[0] + Math.max(x1, x2) * m[2]), (int) (m[1] + Math.max(y1, y2) * m[3]), tag));
    }

    private static String hex(int c) { return String.format("#%08x", c); }

    public void note(String s) { out.add(new D(s, 0, 0, 0, 0, null)); }

    public void method_25294(int x1, int y1, int x2, int y2, int color) { add("fill", x1, y1, x2, y2, hex(color)); }

    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) { add("gradient", x1, y1, x2, y2, hex(top) + ".." + hex(bottom)); }

    public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
        int w = tr.method_1727(text);
        add("text", x, y, x + w, y + 8, hex(color) + (shadow ? " shadow" : "") + " \"" + text + "\"");
        return x + w + (shadow ? 1 : 0);
    }

    public class_4587 method_51448() { return matrices; }

    public void method_51427(class_1799 stack, int x, int y) { add("item", x, y, x + 16, y + 16, stack.name); }

    /**
     * u, v and the texture size are ignored, and the drawn size is recorded as the region;
     * Minecraft samples the w by h area at u,v of a texW by texH texture.
     */
    public void method_25290(Function<class_2960, class_1921> layers, class_2960 id, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        texture(layers, id, x, y, w, h, w, h);
    }

    /**
     * Only the region size is recorded; Minecraft stretches the regionW by regionH area at u,v
     * over the w by h box.
     */
    public void method_25302(Function<class_2960, class_1921> layers, class_2960 id, int x, int y, float u, float v, int w, int h,
                             int regionW, int regionH, int texW, int texH) {
        texture(layers, id, x, y, w, h, regionW, regionH);
    }

    private void texture(Function<class_2960, class_1921> layers, class_2960 id, int x, int y, int w, int h, int regionW, int regionH) {
        layers.apply(id);
        textures.use(id);
        add("texture", x, y, x + w, y + h, id + " " + regionW + "x" + regionH + " " + hex(RenderSystem.shaderColor));
    }
}
