package pl.tellanex;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;
import static pl.tellanex.Host.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each HUD element as MixinInGameHud draws it at the end of the host's InGameHud.render, read from the recording DrawContext. */
class HudTest {
    /**
     * Host state is static, so every test starts from a reset world.
     */
    @BeforeEach void setUp() { world(); }

    @Test void fpsBoxColourFollowsFps() {
        mc.fps = 144;
        String f = frame();
        // The FPS box starts at hudX and hudY, both set to 4.
        assertTrue(f.contains("fill 4,4..56,19 "), f);
        assertTrue(f.contains("text 9,7..51,15 #ff22c55e \"144 FPS\""), f);
    }

    @Test void keystrokesShowClicksPerSecond() {
        for (int i = 0; i < 3; i++) { button(true); button(false); }
        String f = frame();
        assertTrue(LumaClientMod.lmbCps >= 3, "clicks of the last second, these three included");
        assertTrue(f.contains("\"" + LumaClientMod.lmbCps + " CPS\"") && f.contains("\"W\"") && f.contains("\"RMB\""), f);
    }

    @Test void armorShowsItemsAndDurability() {
        String f = frame();
        assertTrue(f.contains("item 365,171..377,183 diamond_helmet"), f);
        assertTrue(f.contains("#ffef4444 shadow \"16%\""), f);
    }

    @Test void potionsShowNameLevelAndTime() {
        String f = frame();
        assertTrue(f.contains("#ff22c55e shadow \"Speed II  1:"), f);
        assertTrue(f.contains("#ffef4444 shadow \"Poison  "), f);
    }

    @Test void coordsShowPositionDirectionAndBiome() {
        String f = frame();
        assertTrue(f.contains("\"XYZ: §f8 / 64 / 8\"") && f.contains("\"Dir: §fSOUTH §7(0.0°)\"") && f.contains("\"§7plains • §a0.0 b/s\""), f);
    }

    @Test void comboShowsReachAfterAnAttack() {
        button(true);
        button(false);
        String f = frame();
        assertTrue(f.contains("\"Reach: §a3.07\"") && f.contains("\"Combo: §e1\""), f);
    }

    @Test void toggleSprintSprintsWhileWalking() {
        key(GLFW_KEY_W, true);
        try {
            // Only the second frame is checked, so sprinting may begin one frame after W goes
            // down.
            frame();
            String f = frame();
            assertTrue(f.contains(" sprinting cape") && f.contains("\"[Luma Sprint: §aWŁ§r]\""), f);
        } finally { key(GLFW_KEY_W, false); }
    }

    @Test void customCrosshairWhenEnabled() {
        LumaClientMod.crosshairEnabled = true;
        LumaClientMod.crosshairColor = 0xFFFF0000;
        String f = frame();
        // Both fills sit around the cursor centre at 213,120.
        assertTrue(f.contains("fill 206,120..211,121 #ffff0000") && f.contains("fill 212,119..215,122 #ffff0000"), f);
    }

    @Test void nothingWhileF3IsShown() {
        mc.debug.shown = true;
        String f = frame();
        assertTrue(f.contains("Minecraft 1.21.4 (stand-in)"), f);
        // While F3 is shown, none of the mod's HUD text may be drawn.
        assertFalse(f.contains("FPS\"") || f.contains("XYZ: §f") || f.contains("Luma Sprint"), f);
    }
}
