/*
 * Creates player sessions in two ways: offline, with a UUID derived from the nick, or by Microsoft
 * sign-in. The Microsoft path opens the browser and catches the authorization code on a one-shot
 * loopback HTTP server. It exchanges the code for Microsoft tokens, then runs them through Xbox
 * Live, XSTS, the Minecraft login and the profile lookup to build a PlayerSession. Network work
 * runs on background threads, and results reach the callbacks on the JavaFX thread through
 * Platform.runLater. The login thread and cancelLogin share pendingCode, and a refresh token kept
 * in the session lets ensureValidSession renew an expired session later.
 */
package pl.tellanex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.awt.Desktop;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javafx.application.Platform;

/** Logowanie: konta offline oraz Microsoft (Xbox Live → Minecraft). */
public class AuthService {

    // Identyfikator aplikacji Azure (do uzupełnienia przy wydaniu)
    private static final String CLIENT_ID    = "YOUR_AZURE_CLIENT_ID";
    /**
     * offline_access makes the token endpoint also return a refresh token, which minecraftSession
     * keeps for later refreshes.
     */
    private static final String SCOPE        = "XboxLive.signin offline_access";
    private static final String AUTHORIZE_URL = "https://login.live.com/oauth20_authorize.srf";
    private static final String TOKEN_URL    = "https://login.live.com/oauth20_token.srf";
    private static final String XBL_URL      = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS_URL     = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String MC_LOGIN_URL = "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String MC_PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile";
    /**
     * 300,000 ms is 5 minutes to finish the sign-in in the browser.
     */
    private static final long LOGIN_TIMEOUT_MS = 300_000;

    /**
     * One shared client with a 15-second connect timeout; send adds a 30-second timeout to each
     * request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    /**
     * Written by the login thread and read by cancelLogin from another thread, so it is volatile.
     * Only the most recent login attempt is reachable from here.
     */
    private volatile CompletableFuture<String> pendingCode;

    public enum AuthMode { OFFLINE, MICROSOFT }

    public static class PlayerSession {
        public final String username;
        public final String uuid;
        public final String accessToken;
        public final String refreshToken;
        public final AuthMode mode;
        /**
         * Epoch milliseconds. Offline sessions use Long.MAX_VALUE, so in practice they never
         * report expiry.
         */
        public final long expiresAtMs;

        public PlayerSession(String username, String uuid, String accessToken,
                             String refreshToken, AuthMode mode, long expiresAtMs) {
            this.username = username;
            this.uuid = uuid;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.mode = mode;
            this.expiresAtMs = expiresAtMs;
        }

        public boolean isExpired() { return System.currentTimeMillis() >= expiresAtMs; }

        /**
         * A null uuid yields an empty string rather than throwing.
         */
        public String getUuidNoDashes() { return uuid == null ? "" : uuid.replace("-", ""); }
    }

    /** Sesja offline z UUID liczonym tak jak w Minecrafcie ("OfflinePlayer:" + nick). */
    public static PlayerSession loginOffline(String nick) {
        // Accepts 3 to 16 ASCII letters, digits or underscores, so "ab" and "a-b" are both
        // rejected.
        if (nick == null || !nick.matches("[A-Za-z0-9_]{3,16}"))
            throw new IllegalArgumentException("Nieprawidłowy nick: 3-16 znaków, tylko litery, cyfry i _");
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so the same nick always maps
        // to the same UUID. Case matters: "Steve" and "steve" differ.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8));
        // Offline sessions carry empty access and refresh tokens and never expire.
        return new PlayerSession(nick, uuid.toString(), "", "", AuthMode.OFFLINE, Long.MAX_VALUE);
    }

    /** Logowanie Microsoft: przeglądarka → kod na lokalny port → tokeny → Xbox Live → XSTS → Minecraft. */
    public void loginMicrosoft(Consumer<PlayerSession> onSuccess, Consumer<String> onError) {
        new Thread(() -> {
            HttpServer server = null;
            try {
                CompletableFuture<String> code = new CompletableFuture<>();
                pendingCode = code;
                // Port 0 lets the OS choose a free port. The server listens only on 127.0.0.1.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                // Every path is handled. The page is sent before the future is completed, so the
                // browser gets an answer even when completion makes the login fail.
                server.createContext("/", ex -> {
                    String q = ex.getRequestURI().getRawQuery();
                    String c = param(q, "code");
                    byte[] page = (c != null
                            ? "<html><body><h2>Zalogowano. Możesz zamknąć to okno.</h2></body></html>"
                            : "<html><body><h2>Logowanie nieudane. Możesz zamknąć to okno.</h2></body></html>")
                            .getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    ex.sendResponseHeaders(200, page.length);
                    ex.getResponseBody().write(page);
                    ex.close();
                    // Only the first redirect counts, because completing a CompletableFuture that
                    // is already done has no effect.
                    if (c != null) code.complete(c);
                    else code.completeExceptionally(new IllegalStateException(
                            "Odmowa logowania: " + param(q, "error")));
                });
                server.start();
                // The redirect URI must be sent identically in the token request below, or the
                // code exchange is rejected.
                String redirect = "http://localhost:" + server.getAddress().getPort();
                openBrowser(AUTHORIZE_URL + "?client_id=" + enc(CLIENT_ID) + "&response_type=code"
                        + "&redirect_uri=" + enc(redirect) + "&scope=" + enc(SCOPE) + "&prompt=select_account");
                String authCode;
                try {
                    // If the handler completed the future exceptionally, get throws an
                    // ExecutionException; the outer catch unwraps its cause for the message.
                    authCode = code.get(LOGIN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException te) {
                    throw new IllegalStateException("Czas na logowanie minął");
                } catch (java.util.concurrent.CancellationException ce) {
                    // A cancellation from cancelLogin ends the thread without calling either
                    // callback; finally still stops the server.
                    return;
                }
                JsonObject tokens = postForm(TOKEN_URL, "client_id=" + enc(CLIENT_ID) + "&code=" + enc(authCode)
                        + "&grant_type=authorization_code&redirect_uri=" + enc(redirect) + "&scope=" + enc(SCOPE));
                PlayerSession s = minecraftSession(tokens);
                Platform.runLater(() -> onSuccess.accept(s));
            } catch (Exception e) {
                // After a cancellation no error callback fires, even if the failure came from a
                // later step.
                if (pendingCode != null && pendingCode.isCancelled()) return;
                String msg = e instanceof java.util.concurrent.ExecutionException && e.getCause() != null
                        ? e.getCause().getMessage() : e.getMessage();
                Platform.runLater(() -> onError.accept("Logowanie Microsoft nieudane: " + msg));
            } finally {
                // Runs on every exit, including the early return and timeouts, so the port is
                // released.
                if (server != null) server.stop(0);
            }
        }, "Luma-MsLogin").start();
    }

    public void cancelLogin() {
        CompletableFuture<String> c = pendingCode;
        // CompletableFuture ignores the interrupt flag, but the waiting get in loginMicrosoft
        // throws a CancellationException at once.
        if (c != null) c.cancel(true);
    }

    /** Sesja ważna trafia od razu do callbacku; wygasła jest odświeżana refresh tokenem. */
    public void ensureValidSession(PlayerSession s, Consumer<PlayerSession> onSuccess, Consumer<String> onError) {
        // A valid session goes to the callback synchronously on the caller's thread; only the
        // refresh path goes to a background thread and then the JavaFX thread.
        if (!s.isExpired()) { onSuccess.accept(s); return; }
        new Thread(() -> {
            try {
                // An expired session without a refresh token fails with "Brak refresh tokena"
                // instead of contacting the server.
                if (s.refreshToken == null || s.refreshToken.isBlank())
                    throw new IllegalStateException("Brak refresh tokena");
                JsonObject tokens = postForm(TOKEN_URL, "client_id=" + enc(CLIENT_ID)
                        + "&refresh_token=" + enc(s.refreshToken) + "&grant_type=refresh_token&scope=" + enc(SCOPE));
                PlayerSession fresh = minecraftSession(tokens);
                Platform.runLater(() -> onSuccess.accept(fresh));
            } catch (Exception e) {
                Platform.runLater(() -> onError.accept(e.getMessage()));
            }
        }, "Luma-MsRefresh").start();
    }

    /** Tokeny Microsoft → Xbox Live → XSTS → token Minecraft → profil. */
    private PlayerSession minecraftSession(JsonObject msTokens) throws Exception {
        String msAccess = msTokens.get("access_token").getAsString();
        // The refresh token is optional in the response; if it is absent, the session stores an
        // empty string and cannot be refreshed later.
        String refresh = msTokens.has("refresh_token") ? msTokens.get("refresh_token").getAsString() : "";

        JsonObject xblProps = new JsonObject();
        xblProps.addProperty("AuthMethod", "RPS");
        xblProps.addProperty("SiteName", "user.auth.xboxlive.com");
        // Xbox Live expects the Microsoft access token prefixed with "d=" in the RpsTicket field.
        xblProps.addProperty("RpsTicket", "d=" + msAccess);
        JsonObject xbl = postJson(XBL_URL, request(xblProps, "http://auth.xboxlive.com"));
        String xblToken = xbl.get("Token").getAsString();
        // The user hash (uhs) from the first xui claim is needed again to build the Minecraft
        // identity token.
        String uhs = xbl.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();

        JsonObject xstsProps = new JsonObject();
        xstsProps.addProperty("SandboxId", "RETAIL");
        JsonArray userTokens = new JsonArray();
        userTokens.add(xblToken);
        xstsProps.add("UserTokens", userTokens);
        JsonObject xsts = postJson(XSTS_URL, request(xstsProps, "rp://api.minecraftservices.com/"));

        JsonObject login = new JsonObject();
        // Builds the identity token as "XBL3.0 x=<uhs>;<XSTS token>".
        login.addProperty("identityToken", "XBL3.0 x=" + uhs + ";" + xsts.get("Token").getAsString());
        JsonObject mc = postJson(MC_LOGIN_URL, login);
        String mcToken = mc.get("access_token").getAsString();
        // expires_in is in seconds; 86400 gives now + 86,400,000 ms.
        long expiresAt = System.currentTimeMillis() + mc.get("expires_in").getAsLong() * 1000L;

        JsonObject profile = send(HttpRequest.newBuilder(URI.create(MC_PROFILE_URL))
                .header("Authorization", "Bearer " + mcToken).GET(), "profil Minecraft");
        String id = profile.get("id").getAsString().replace("-", "");
        // Reinserts dashes in the 8-4-4-4-12 layout: "00112233445566778899aabbccddeeff" becomes
        // "00112233-4455-6677-8899-aabbccddeeff". An id that does not match is kept unchanged.
        String uuid = id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
        return new PlayerSession(profile.get("name").getAsString(), uuid, mcToken, refresh, AuthMode.MICROSOFT, expiresAt);
    }

    /**
     * The envelope shared by the Xbox Live and XSTS requests: only the properties and the relying
     * party differ.
     */
    private static JsonObject request(JsonObject props, String relyingParty) {
        JsonObject o = new JsonObject();
        o.add("Properties", props);
        o.addProperty("RelyingParty", relyingParty);
        o.addProperty("TokenType", "JWT");
        return o;
    }

    /**
     * Used for both the code exchange and the refresh, so errors from either are labelled "token
     * Microsoft".
     */
    private JsonObject postForm(String url, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)), "token Microsoft");
    }

    /**
     * Errors are labelled with the host, for example "xsts.auth.xboxlive.com: HTTP 401".
     */
    private JsonObject postJson(String url, JsonObject body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())), URI.create(url).getHost());
    }

    private JsonObject send(HttpRequest.Builder b, String step) throws Exception {
        HttpResponse<String> res = http.send(b.timeout(Duration.ofSeconds(30)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Any 2xx status is accepted. A body that is not a JSON object makes Gson throw.
        if (res.statusCode() / 100 != 2)
            throw new IllegalStateException(step + ": HTTP " + res.statusCode());
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    private static void openBrowser(String url) throws Exception {
        String browser = System.getenv("BROWSER");
        // When BROWSER is set, that program is started with the URL as its only argument and is
        // not waited for; otherwise the desktop default browser is used.
        if (browser != null && !browser.isBlank()) new ProcessBuilder(browser, url).inheritIO().start();
        else Desktop.getDesktop().browse(URI.create(url));
    }

    /**
     * Form encoding turns spaces into "+", so SCOPE becomes "XboxLive.signin+offline_access".
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Scans the raw query for the first exact key match and URL-decodes its value. Pairs without
     * '=' or with an empty key are skipped. "code=" yields "" rather than null, so the handler
     * treats it as a received code.
     */
    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name))
                return java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
