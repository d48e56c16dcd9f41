// Stand-in for ButtonWidget (class_4185) and its builder: a labelled box that plays the click sound and runs its action when clicked.
package net.minecraft;

public class class_4185 implements class_364 {
    private final class_2561 message;
    private final class_4241 onPress;
    private int x, y, w, h;

    private class_4185(class_2561 message, class_4241 onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(new class_4185(message, onPress)); }

    /**
     * Whether the button is active or visible is not checked; Minecraft's buttons ignore clicks
     * when inactive or hidden.
     */
    boolean hit(double mx, double my) { return mx >= x && my >= y && mx < x + w && my < y + h; }

    void draw(class_332 ctx, class_327 tr, int mx, int my) {
        String s = message.getString();
        ctx.method_25294(x, y, x + w, y + h, hit(mx, my) ? 0xFF6A6A8A : 0xFF3C3C3C);
        ctx.method_51433(tr, s, x + (w - tr.method_1727(s)) / 2, y + (h - 8) / 2, 0xFFFFFFFF, true);
    }

    void press() {
        System.out.println("[Minecraft] button \"" + message.getString() + "\"");
        class_310.method_1551().method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1f));
        onPress.onPress(this);
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_4185 b;

        class_7840(class_4185 b) { this.b = b; }

        public class_7840 method_46434(int x, int y, int w, int h) {
            b.x = x;
            b.y = y;
            b.w = w;
            b.h = h;
            return this;
        }

        public class_4185 method_46431() { return b; }
    }
}
