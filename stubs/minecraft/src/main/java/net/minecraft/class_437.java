// Stand-in for Screen (class_437): size, client, text renderer, button children, background with blur, and the input defaults.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 implements class_364 {
    final class_2561 title;
    public int field_22789, field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    class_437 parent;      // stand-in: where close() returns
    boolean heading;       // stand-in: draw the title (the plain vanilla screens)
    private final List<class_4185> buttons = new ArrayList<>();

    protected class_437(class_2561 title) { this.title = title; }

    void init(class_310 mc, int w, int h) {
        field_22787 = mc;
        field_22793 = mc.field_1772;
        field_22789 = w;
        field_22790 = h;
        buttons.clear();
        method_25426();
    }

    protected void method_25426() { }

    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        method_25420(ctx, mx, my, delta);
        if (heading) ctx.method_51433(field_22793, title.getString(), (field_22789 - field_22793.method_1727(title.getString())) / 2, 20, 0xFFFFFFFF, true);
        for (class_4185 b : buttons) b.draw(ctx, field_22793, mx, my);
    }

    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        method_57734();
        ctx.method_25294(0, 0, field_22789, field_22790, field_22787.field_1687 == null ? 0xFF1E1A16 : 0x80101010);
    }

    protected void method_57734() { class_332.current.note("blur"); }

    public boolean method_25402(double x, double y, int button) {
        for (class_4185 b : List.copyOf(buttons)) if (button == 0 && b.hit(x, y)) { b.press(); return true; }
        return false;
    }

    public boolean method_25406(double x, double y, int button) { return false; }

    public boolean method_25403(double x, double y, int button, double dx, double dy) { return false; }

    public boolean method_25404(int key, int scancode, int mods) {
        if (key != 256) return false;
        method_25419();
        return true;
    }

    public boolean method_25400(char c, int mods) { return false; }

    public boolean method_25421() { return true; }

    /**
     * This returns to the parent screen; Minecraft's base Screen sets no screen, and screens that
     * go back override it.
     */
    public void method_25419() { field_22787.method_1507(parent); }

    protected void method_37067() { buttons.clear(); }

    protected <T extends class_364> T method_37063(T child) {
        // Only buttons are kept; other children are returned but never drawn or given input,
        // unlike Minecraft's Screen.
        if (child instanceof class_4185 b) buttons.add(b);
        return child;
    }

    void button(String label, int row, Runnable action) {
        method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> action.run())
                .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 24 * row, 200, 20).method_46431());
    }
}
