// Stand-in for MatrixStack (class_4587): 2D translate/scale entries, enough for GUI drawing.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();

    class_4587() { stack.push(new float[] {0, 0, 1, 1}); }

    float[] top() { return stack.peek(); }

    public void method_22903() { stack.push(top().clone()); }

    public void method_22909() { stack.pop(); }

    /**
     * z is ignored and there is no rotation; Minecraft's MatrixStack keeps full 4x4 matrices.
     */
    public void method_46416(float x, float y, float z) {
        float[] m = top();
        m[0] += x * m[2];
        m[1] += y * m[3];
    }

    public void method_22905(float x, float y, float z) {
        float[] m = top();
        m[2] *= x;
        m[3] *= y;
    }
}
