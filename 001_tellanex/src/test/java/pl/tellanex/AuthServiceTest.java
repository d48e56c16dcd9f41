/*
 * Tests AuthService offline and Microsoft logins against services started by StandIns, with the
 * JavaFX toolkit running so callbacks can be checked for the FX thread. The result helper turns a
 * success/error callback pair into one awaited value, replaced by a marker string when delivery
 * happened off the FX thread. The Microsoft tests cover a full login, cancelling mid-login,
 * keeping a valid session, refreshing an expired one, and refused or missing refresh tokens. The
 * offline test covers UUID derivation and nickname rules.
 */
package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import javafx.application.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pl.tellanex.AuthService.PlayerSession;
import standin.services.StandIns;

/** Konta: offline oraz Microsoft przez stand-in logowania; przeglądarkę gra $BROWSER = stubs/browser.sh (pom.xml). */
class AuthServiceTest {

    /**
     * Runs once for the class, so the services and the FX toolkit are up before any test starts.
     */
    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
        FxTestSupport.startFx();
    }

    /** Sesja albo komunikat błędu z callbacku; "poza wątkiem FX", gdy callback nie przyszedł na wątek JavaFX. */
    static Object result(BiConsumer<Consumer<PlayerSession>, Consumer<String>> call) throws Exception {
        CompletableFuture<Object> r = new CompletableFuture<>();
        call.accept(s -> r.complete(Platform.isFxApplicationThread() ? s : "poza wątkiem FX"),
                e -> r.complete(Platform.isFxApplicationThread() ? e : "poza wątkiem FX"));
        // Whichever callback runs first completes the future; the wait is capped at 60 s, so a
        // login that never calls back fails with a timeout.
        return r.get(60, TimeUnit.SECONDS);
    }

    @Test
    void microsoftLoginEndsWithStandInProfile() throws Exception {
        PlayerSession s = (PlayerSession) result(new AuthService()::loginMicrosoft);
        assertEquals("LumaTester", s.username); // stubs/services/src/main/resources/standin/signin.txt
        assertEquals("68d17ae4-f916-4663-a8b9-2ddfef9b9ea5", s.uuid);
        assertEquals(AuthService.AuthMode.MICROSOFT, s.mode);
        assertFalse(s.accessToken.isBlank() || s.refreshToken.isBlank());
        // The expiry must lie more than an hour (3,600,000 ms) ahead of now.
        assertTrue(s.expiresAtMs > System.currentTimeMillis() + 3_600_000L);
    }

    @Test
    void cancelDuringLoginEndsItWithoutCallback() throws Exception {
        AuthService auth = new AuthService();
        List<Object> calls = new CopyOnWriteArrayList<>();
        auth.loginMicrosoft(calls::add, calls::add);
        // The sleep lets the login start; the loop below then waits up to 30 s for the thread
        // named Luma-MsLogin to end.
        Thread.sleep(300); // browser.sh jeszcze nie wrócił z kodem
        auth.cancelLogin();
        long end = System.currentTimeMillis() + 30_000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Luma-MsLogin")))
            if (System.currentTimeMillis() > end) throw new AssertionError("logowanie trwa po anulowaniu");
            else Thread.sleep(100);
        FxTestSupport.onFx(() -> null);
        assertEquals(List.of(), calls);
    }

    @Test
    void validSessionPassesExpiredOneIsRefreshedWithNewToken() throws Exception {
        AuthService auth = new AuthService();
        PlayerSession s = (PlayerSession) result(auth::loginMicrosoft);
        Object[] same = new Object[1];
        // A session that has not expired comes back as the same object, and synchronously here,
        // since same[0] is checked right after the call.
        auth.ensureValidSession(s, x -> same[0] = x, e -> same[0] = e);
        assertSame(s, same[0]);
        // The same tokens with an expiry one millisecond in the past force the refresh path.
        PlayerSession expired = new PlayerSession(s.username, s.uuid, s.accessToken, s.refreshToken, s.mode, System.currentTimeMillis() - 1);
        assertTrue(expired.isExpired());
        PlayerSession fresh = (PlayerSession) result((ok, err) -> auth.ensureValidSession(expired, ok, err));
        assertEquals("LumaTester", fresh.username);
        assertNotEquals(s.accessToken, fresh.accessToken);
        assertFalse(fresh.isExpired());
    }

    @Test
    void refusedOrMissingRefreshTokenReportedThroughOnError() throws Exception {
        AuthService auth = new AuthService();
        // Each case pairs a refresh token with the error text expected through onError: the
        // refused token yields the HTTP 400 message, and an empty token yields Brak refresh
        // tokena.
        String[][] cases = {{"msr.nie.wydany", "token Microsoft: HTTP 400"}, {"", "Brak refresh tokena"}};
        for (String[] c : cases) {
            // An expiry of 0 makes each session already expired, so ensureValidSession has to
            // attempt a refresh.
            PlayerSession expired = new PlayerSession("LumaTester", "68d17ae4-f916-4663-a8b9-2ddfef9b9ea5", "mc.x", c[0], AuthService.AuthMode.MICROSOFT, 0);
            assertEquals(c[1], result((ok, err) -> auth.ensureValidSession(expired, ok, err)));
        }
    }

    @Test
    void offlineLoginGivesMinecraftOfflineUuidAndRefusesBadNicks() {
        AuthService.PlayerSession s = AuthService.loginOffline("Notch");
        assertEquals(AuthService.AuthMode.OFFLINE, s.mode);
        // UUID.nameUUIDFromBytes("OfflinePlayer:Notch") — tak jak serwer w trybie offline
        assertEquals("b50ad385829d3141a2167e7d7539ba7f", s.getUuidNoDashes());
        assertFalse(s.isExpired());
        assertEquals("", s.accessToken);
        // Nicks of 3 to 16 characters are accepted; two letters, 17 letters, "zły nick" and the
        // empty string each throw IllegalArgumentException.
        for (String ok : new String[]{"abc", "Gracz_16_znakowy"})
            assertEquals(ok, AuthService.loginOffline(ok).username);
        for (String bad : new String[]{"ab", "abcdefghijklmnopq", "zły nick", ""})
            assertThrows(IllegalArgumentException.class, () -> AuthService.loginOffline(bad));
    }
}
