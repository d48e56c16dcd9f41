package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AuthServiceTest {

    @Test
    void offlineLoginGivesMinecraftOfflineUuidAndRefusesBadNicks() {
        AuthService.PlayerSession s = AuthService.loginOffline("Notch");
        assertEquals(AuthService.AuthMode.OFFLINE, s.mode);
        // UUID.nameUUIDFromBytes("OfflinePlayer:Notch") — tak jak serwer w trybie offline
        assertEquals("b50ad385829d3141a2167e7d7539ba7f", s.getUuidNoDashes());
        assertFalse(s.isExpired());
        for (String bad : new String[]{"ab", "abcdefghijklmnopq", "zły nick", ""})
            assertThrows(IllegalArgumentException.class, () -> AuthService.loginOffline(bad));
    }
}
