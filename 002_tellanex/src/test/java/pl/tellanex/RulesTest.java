package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules the HUD rests on. */
class RulesTest {
    @Test void blendMixesChannelsAndClampsT() {
        assertEquals(0xFF7F7F7F, LumaClientMod.blend(0xFF000000, 0xFFFFFFFF, 0.5f));
        assertEquals(0xFFFFFFFF, LumaClientMod.blend(0xFF000000, 0xFFFFFFFF, 2f));
    }

    @Test void cpsCountsTheLastSecondOnly() throws InterruptedException {
        LumaClientMod.recordRmb();
        LumaClientMod.recordRmb();
        assertEquals(2, LumaClientMod.rmbCps);
        Thread.sleep(1100);
        LumaClientMod.updateCps();
        assertEquals(0, LumaClientMod.rmbCps);
    }

    @Test void accentComesFromTheLauncherProperty() {
        System.setProperty("lumaclient.accent", "#12ABEF");
        try {
            assertEquals(0xFF12ABEF, LumaClientMod.getAccentColor());
        } finally { System.clearProperty("lumaclient.accent"); }
    }
}
