package pl.tellanex;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;
import static pl.tellanex.Host.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import net.minecraft.class_412;
import net.minecraft.class_332;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pl.tellanex.gui.ClickGui;
import pl.tellanex.gui.EditHudScreen;

/** The title screen, ClickGui, EditHudScreen and the cape, driven through the host's mouse and keyboard. ClickGui here is 407x220 at 10,10. */
class ScreensTest {
    @BeforeEach void setUp() { world(); }

    private static class_437 openTitleAndClick(String label) {
        mc.method_1507(new class_442());
        frame();
        clickText(label);
        frame();
        return mc.field_1755;
    }

    @Test void titleScreenDrawsStarsAndEachButtonDoesWhatItSays() throws Exception {
        mc.method_1507(new class_442());
        String f = frame();
        assertTrue(f.contains("\"L U M A   C L I E N T\"") && f.contains("fill 0,0..427,240 #ff080811"), f);
        assertEquals(90, mc.lines.stream().filter(d -> d.kind().equals("fill") && d.x2() - d.x1() == 2 && d.y2() - d.y1() == 2).count(), f);
        assertInstanceOf(class_526.class, openTitleAndClick("Tryb jednoosobowy"));
        assertInstanceOf(class_500.class, openTitleAndClick("Tryb wieloosobowy"));
        assertInstanceOf(class_429.class, openTitleAndClick("Opcje"));
        assertInstanceOf(ClickGui.class, openTitleAndClick("LumaMod"));
        openTitleAndClick("Wyjd");
        assertFalse(mc.running);
        mc.running = true;
        try (ServerSocket server = listen()) {
            assertInstanceOf(class_412.class, openTitleAndClick("Localhost"));
            for (int i = 0; i < 300 && mc.field_1755 != null; i++) { Thread.sleep(10); frame(); }
            assertNull(mc.field_1755, "connected to localhost:25565 and in the world");
        }
    }

    /** A server on localhost:25565 for the connect button, unless one already listens there. */
    private static ServerSocket listen() {
        try { return new ServerSocket(25565); } catch (IOException busy) { return null; }
    }

    @Test void rightShiftOpensClickGuiWhoseTogglesAndSlidersSave() throws Exception {
        xkey(0xffe2, GLFW_KEY_RIGHT_SHIFT, true);
        frame();
        xkey(0xffe2, GLFW_KEY_RIGHT_SHIFT, false);
        frame();
        assertInstanceOf(ClickGui.class, mc.field_1755);
        click(300, 28);                                   // search field
        "Keystrokes".chars().forEach(mc::onChar);
        click(170, 128);                                  // the first card's on/off pill
        assertFalse(LumaClientMod.keystrokesEnabled);
        assertEquals(false, afterRestart("keystrokesEnabled"));
        LumaClientMod.P.putInt("Keystrokes.condition", 0);
        click(170, 90);                                   // the card: its settings
        frame();
        click(294, 145);                                  // "Show Condition": second segment
        assertEquals(1, LumaClientMod.P.getInt("Keystrokes.condition", 0));
    }

    @Test void clickGuiTextSamplesWholeGlyphsDrawnAtHalfSize() {
        mc.method_1507(new ClickGui());
        frame();
        List<class_332.D> glyphs = mc.lines.stream().filter(d -> d.kind().equals("texture") && d.tag().startsWith("luma:fonts/")).toList();
        assertFalse(glyphs.isEmpty(), mc.lines.toString());
        for (class_332.D d : glyphs)                     // tag: atlas id, sampled region WxH, colour
            assertTrue(Integer.parseInt(d.tag().split(" ")[1].split("x")[1]) >= 2 * (d.y2() - d.y1()), d.toString());
    }

    @Test void editHudDragSnapsToTheCentreSavesAndEscapeReturns() throws Exception {
        mc.method_1507(new ClickGui());
        frame();
        click(40, 50);                                    // sidebar "Edit HUD"
        assertInstanceOf(EditHudScreen.class, mc.field_1755);
        cursor(10, 10);                                   // the FPS element at 4,4
        button(true);
        cursor(186, 106);                                 // 180,100: its middle 2.5 px from the screen's
        button(false);
        assertEquals(213.5f - 36, LumaClientMod.hudX);
        assertEquals(100f, (float) afterRestart("hudY"));
        key(GLFW_KEY_ESCAPE, true);
        assertInstanceOf(ClickGui.class, mc.field_1755);
    }

    @Test void capeFollowsTheCosmeticsSwitchAcrossRestarts() throws Exception {
        LumaClientMod.eryczusCapeEnabled = true;
        assertEquals("luma:textures/capes/orbit_cape.png", String.valueOf(mc.field_1724.method_52814().capeTexture()));
        mc.method_1507(new ClickGui());
        click(50, 190);                                   // sidebar "Cosmetics"
        click(200, 60);                                   // "Peleryna AURORA"
        key(GLFW_KEY_ESCAPE, true);
        assertNull(mc.field_1724.method_52814().capeTexture());
        assertEquals(false, afterRestart("eryczusCapeEnabled"));
    }
}
