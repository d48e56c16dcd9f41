package pl.tellanex;

import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.lwjgl.glfw.GLFW.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5498;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.SharedLibrary;
import pl.tellanex.hud.ComboHud;

/** The stand-in host, started once; its -javaagent applies the mod's mixins (pom.xml). Input goes in as its GLFW callbacks pass it. */
final class Host {
    static final class_310 mc;
    static final long win;

    static {
        // The ROOT locale keeps decimals with a dot, so "3.07" in the HUD checks does not depend
        // on the machine.
        Locale.setDefault(Locale.ROOT);
        // Runs once per JVM. Every test shares this mc and this window.
        mc = new class_310(Map.of("username", "Tester", "version", "1.21.4"));
        win = mc.method_22683().method_4490();
    }

    /** A fresh play world, cursor at the centre, the mod's runtime settings at their defaults. */
    static void world() {
        // With the cursor at 213,120, the crosshair checks expect their fills around this point.
        cursor(213, 120);
        mc.join("Test");
        mc.debug.shown = false;
        mc.field_1690.method_31043(class_5498.field_26664);
        // These fields are static and outlive a test, so each world resets them all.
        LumaClientMod.hudVisible = LumaClientMod.keystrokesEnabled = LumaClientMod.armorHudEnabled = LumaClientMod.potionHudEnabled = true;
        LumaClientMod.coordsHudEnabled = LumaClientMod.comboHudEnabled = LumaClientMod.toggleSprintEnabled = true;
        LumaClientMod.zoomEnabled = LumaClientMod.freelookEnabled = LumaClientMod.customTitleScreenEnabled = true;
        LumaClientMod.crosshairEnabled = LumaClientMod.freelookActive = LumaClientMod.zoomActive = LumaClientMod.hudDragging = false;
        LumaClientMod.hudX = LumaClientMod.hudY = 4;
        LumaClientMod.hudScale = 1;
        LumaClientMod.zoomFov = 30;
        LumaClientMod.keystrokesX = 10;
        LumaClientMod.keystrokesY = LumaClientMod.armorHudX = LumaClientMod.armorHudY = LumaClientMod.potionHudX = LumaClientMod.potionHudY = -1;
        LumaClientMod.coordsX = 6;
        LumaClientMod.coordsY = 30;
        // Zero, so a hit from an earlier test does not show a combo.
        ComboHud.lastHitTime = 0;
    }

    /** Runs one host frame and returns its draw list, one record a line. */
    static String frame() {
        mc.frame();
        // Keeps the last frame's records in mc.lines, which is what clickText reads.
        return mc.lines.stream().map(Object::toString).collect(Collectors.joining("\n"));
    }

    static void cursor(double guiX, double guiY) {
        // GUI coordinates are multiplied by s, e.g. 213 at s=2 becomes 426.
        double s = mc.method_22683().method_4495();
        mc.field_1729.method_1600(win, guiX * s, guiY * s);
    }

    static void button(boolean down) { mc.field_1729.method_1601(win, GLFW_MOUSE_BUTTON_LEFT, down ? GLFW_PRESS : GLFW_RELEASE, 0); }

    static void click(double guiX, double guiY) {
        cursor(guiX, guiY);
        button(true);
        button(false);
    }

    /** Clicks the middle of the last frame's text record that holds the label. */
    static void clickText(String label) {
        class_332.D d = mc.lines.stream().filter(r -> r.tag() != null && r.tag().contains(label)).findFirst().orElseThrow();
        // Clicks the middle of the record, e.g. x1=10 and x2=50 give 30.
        click((d.x1() + d.x2()) / 2.0, (d.y1() + d.y2()) / 2.0);
    }

    /**
     * Goes to mc.onKey directly, not through the X display. For that, use xkey.
     */
    static void key(int glfwKey, boolean down) { mc.onKey(glfwKey, 0, down ? GLFW_PRESS : GLFW_RELEASE, 0); }

    /** Holds or lets go of a key on the X display, as a user does; the mod sees it through glfwGetKey. */
    static void xkey(long keysym, int glfwKey, boolean down) {
        // Skips rather than fails where there is no X display or no XTest.
        assumeTrue(glfwGetPlatform() != GLFW_PLATFORM_NULL && X.dpy != 0, "needs an X display with XTest (the build runs under xvfb-run)");
        // Only the low byte of the result is kept as the keycode.
        int code = JNI.invokePPI(X.dpy, keysym, X.x11.getFunctionAddress("XKeysymToKeycode")) & 0xFF;
        // Arguments are display, keycode, press flag, and a delay of 0.
        JNI.invokePPI(X.dpy, code, down ? 1 : 0, 0L, X.xtst.getFunctionAddress("XTestFakeKeyEvent"));
        // Flushes the fake event to the server before GLFW polls.
        JNI.invokePI(X.dpy, 0, X.x11.getFunctionAddress("XSync"));
        // Polls at most 200 times, 5 ms apart, about 1 s in all. If GLFW never sees the new state,
        // this returns without failing.
        for (int i = 0; i < 200 && (glfwGetKey(win, glfwKey) == GLFW_PRESS) != down; i++) {
            LockSupport.parkNanos(5_000_000);
            glfwPollEvents();
        }
    }

    /** XTest, which xdotool uses too (libXtst comes with the JDK's AWT). */
    private static final class X {
        static SharedLibrary x11, xtst;
        static long dpy;

        static {
            try {
                x11 = Library.loadNative(Host.class, "x11", "libX11.so.6");
                xtst = Library.loadNative(Host.class, "x11", "libXtst.so.6");
                dpy = JNI.invokePP(0L, x11.getFunctionAddress("XOpenDisplay"));
                // Focuses the window so that the fake key events reach it.
                glfwFocusWindow(win);
            } catch (RuntimeException | LinkageError e) { dpy = 0; }
        }
    }

    /** A LumaClientMod field as a restarted game reads it: the class loaded afresh, its settings read back from Preferences. */
    static Object afterRestart(String field) throws Exception {
        // Only LumaClientMod is defined anew, so its static setup runs again and reads the saved
        // settings. Every other class stays shared with the parent loader.
        ClassLoader fresh = new ClassLoader(Host.class.getClassLoader()) {
            @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(LumaClientMod.class.getName())) return super.loadClass(n, resolve);
                try (InputStream in = getParent().getResourceAsStream("pl/tellanex/LumaClientMod.class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (IOException e) { throw new ClassNotFoundException(n, e); }
            }
        };
        // The field must be public and static, because getField finds only public fields and
        // get(null) reads a static one.
        return fresh.loadClass(LumaClientMod.class.getName()).getField(field).get(null);
    }
}
