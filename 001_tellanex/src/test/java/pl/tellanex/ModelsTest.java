/*
 * Checks that loadConfig fills defaults into a partial config and returns the default config when
 * the file is not valid JSON.
 */
package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class ModelsTest {

    @Test
    void partialConfigGetsDefaultsAndBrokenConfigFallsBack() throws Exception {
        Files.createDirectories(Models.GAME_DIR);
        // An unsupported language and null installations and accent colour are replaced with pl,
        // #a855f7 and a non-empty list whose first mod folder heads modFolders.
        Files.writeString(Models.CONFIG_FILE, "{\"username\":\"Steve\",\"language\":\"de\",\"installations\":null,\"accentColor\":null}");
        Models.Config c = Models.loadConfig();
        assertEquals("Steve", c.username);
        assertEquals("pl", c.language);
        assertEquals("#a855f7", c.accentColor);
        assertFalse(c.installations.isEmpty());
        assertEquals(c.installations.get(0).modFolder, c.modFolders.get(0));

        Files.writeString(Models.CONFIG_FILE, "{ to nie jest json");
        assertEquals("Gracz", Models.loadConfig().username);
        // Removed so later tests start without a config file.
        Files.delete(Models.CONFIG_FILE);
    }
}
