// Stand-in for Window (class_1041): a real GLFW window without a GL context (GLFW's null platform when there is no display); GUI scale as Minecraft picks it.
package net.minecraft;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.glfw.GLFWErrorCallback;

public class class_1041 {
    private final long handle;
    private int width, height;
    private double scale;

    class_1041(class_310 mc, int w, int h, String title) {
        GLFWErrorCallback.createPrint(System.out).set();
        boolean display = System.getenv("DISPLAY") != null || System.getenv("WAYLAND_DISPLAY") != null;
        if (!display || !glfwInit()) {
            glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL);
            if (!glfwInit()) throw new IllegalStateException("GLFW could not start");
        }
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        handle = glfwCreateWindow(w, h, title, 0, 0);
        if (handle == 0) throw new IllegalStateException("GLFW could not open a window");
        size(w, h);
        glfwSetKeyCallback(handle, (win, key, sc, action, mods) -> mc.onKey(key, sc, action, mods));
        glfwSetCharCallback(handle, (win, cp) -> mc.onChar(cp));
        glfwSetMouseButtonCallback(handle, (win, b, action, mods) -> mc.field_1729.method_1601(win, b, action, mods));
        glfwSetCursorPosCallback(handle, (win, x, y) -> mc.field_1729.method_1600(win, x, y));
        glfwSetScrollCallback(handle, (win, x, y) -> mc.field_1729.method_1598(win, x, y));
        glfwSetFramebufferSizeCallback(handle, (win, fw, fh) -> mc.resized(fw, fh));
        System.out.println("[Minecraft] GLFW " + glfwGetVersionString().split(" ")[0] + ": "
                + (glfwGetPlatform() == GLFW_PLATFORM_NULL ? "no display, null-platform window " : "window ") + w + "x" + h + ", GUI scale " + (int) scale);
    }

    void size(int w, int h) {
        width = w;
        height = h;
        int s = 1;
        while (s < 8 && w / (s + 1) >= 320 && h / (s + 1) >= 240) s++;
        scale = s;
    }

    public long method_4490() { return handle; }

    public double method_4495() { return scale; }

    public int method_4486() { return (int) Math.ceil(width / scale); }

    public int method_4502() { return (int) Math.ceil(height / scale); }

    void poll() { glfwPollEvents(); }

    boolean closing() { return glfwWindowShouldClose(handle); }

    void close() {
        glfwDestroyWindow(handle);
        glfwTerminate();
    }
}
