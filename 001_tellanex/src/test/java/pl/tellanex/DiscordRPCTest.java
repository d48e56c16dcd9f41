/*
 * Checks that presence set on DiscordRPC reaches the Discord service started by StandIns, and that
 * no later presence is sent once stop() has run.
 */
package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.services.Discord;
import standin.services.StandIns;

/** Ramki DiscordRPC u stand-inu Discorda (gniazdo discord-ipc-0 w XDG_RUNTIME_DIR lub java.io.tmpdir, jak szuka DiscordRPC). */
class DiscordRPCTest {

    @Test
    void presenceReachesDiscordAndStopEndsFrames() throws Exception {
        StandIns.start();
        DiscordRPC rpc = new DiscordRPC();
        rpc.setPresence("Gracz: Tester", "Fabric 1.21.4");
        rpc.start();
        Map<?, ?> a;
        // Polls every 100 ms for up to 20 s until the last activity carries the expected details;
        // a keeps the final poll, so the asserts below read it even after a timeout.
        for (long end = System.currentTimeMillis() + 20_000; !"Gracz: Tester".equals((a = Discord.lastActivity()).get("details"))
                && System.currentTimeMillis() < end; ) Thread.sleep(100);
        assertEquals("Fabric 1.21.4", a.get("state"));
        assertEquals("luma_logo", ((Map<?, ?>) a.get("assets")).get("large_image"));
        rpc.stop();
        rpc.setPresence("Po wyłączeniu", "");
        Thread.sleep(16_000); // ramka co 15 s
        // The wait covers more than one frame interval, so a sender still running would have
        // delivered the new details by now.
        assertNotEquals("Po wyłączeniu", Discord.lastActivity().get("details"));
    }
}
