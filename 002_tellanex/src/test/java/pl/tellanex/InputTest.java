package pl.tellanex;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;
import static pl.tellanex.Host.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Freelook, zoom and the FPS box drag, with keys held on the X display and the mouse as the host passes it. */
class InputTest {
    @BeforeEach void setUp() { world(); }

    @Test void holdAltTurnsTheCameraNotThePlayerPitchStopsAt90() {
        xkey(0xffe9, GLFW_KEY_LEFT_ALT, true);
        try {
            frame();
            frame();
            cursor(213 + 50, 120 + 1000);                 // 100 and 2000 window pixels: +15° yaw, +300° pitch
            assertTrue(frame().contains("view third-person fov 70.0 camera 15.0/90.0 player 0.0/0.0"), mc.lines.toString());
            cursor(213 + 100, 120 + 1000);                // 100 window pixels more: +15° again, from where the cursor was
            assertTrue(frame().contains("view third-person fov 70.0 camera 30.0/90.0 player 0.0/0.0"), mc.lines.toString());
        } finally { xkey(0xffe9, GLFW_KEY_LEFT_ALT, false); }
        frame();
        assertTrue(frame().contains("view first-person fov 70.0 camera 0.0/0.0 player 0.0/0.0"), mc.lines.toString());
    }

    @Test void holdCZoomsAndScrollKeepsTheFovWithin5And65() {
        xkey('c', GLFW_KEY_C, true);
        try {
            assertTrue(frame().contains("fov 30.0"), mc.lines.toString());
            mc.field_1729.method_1598(win, 0, 1);
            assertTrue(frame().contains("fov 26.0"), mc.lines.toString());
            mc.field_1729.method_1598(win, 0, 20);
            assertTrue(frame().contains("fov 5.0"), mc.lines.toString());
            mc.field_1729.method_1598(win, 0, -30);
            assertTrue(frame().contains("fov 65.0"), mc.lines.toString());
        } finally { xkey('c', GLFW_KEY_C, false); }
        assertTrue(frame().contains("fov 70.0"), mc.lines.toString());
    }

    @Test void fpsBoxDragsInGameStaysOnScreenAndIsSaved() throws Exception {
        cursor(10, 10);
        button(true);
        cursor(1000, 1000);
        button(false);
        assertEquals(427 - 80, LumaClientMod.hudX);
        assertEquals(240 - 20, LumaClientMod.hudY);
        assertEquals(347f, (float) afterRestart("hudX"));
        assertTrue(frame().contains("fill 347,220.."), mc.lines.toString());
    }
}
