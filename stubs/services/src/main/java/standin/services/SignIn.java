// Stand-in for the Microsoft → Xbox Live → Minecraft sign-in: login.live.com (authorize page redirecting at once with a
// code, token endpoint for authorization_code and refresh_token), user.auth.xboxlive.com, xsts.auth.xboxlive.com,
// api.minecraftservices.com (login_with_xbox, profile). Tokens are derived from what was sent and signed, so each step
// checks the previous one's; the profile comes from signin.txt. -Dstandin.revokedTokens=t1,t2 (or *) refuses those
// refresh tokens; -Dstandin.expiresIn=seconds sets the Minecraft token's lifetime (default 86400).
package standin.services;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.*;

/**
 * Imitates the Microsoft, Xbox Live and Minecraft sign-in chain with readable tokens rather than
 * opaque ones. Each token is kind.hash.signature, where the hash comes from the previous step's
 * token or from the client and redirect URI, and each endpoint rejects a token whose kind or
 * signature does not match. The same inputs therefore give the same tokens on every run, and the
 * Xbox user hash always comes from the one profile.
 */
final class SignIn extends Service {

    /** name, uuid without dashes. */
    static final String[] PROFILE = table("signin.txt").get(0);

    @Override
    Object serve(Req r) throws Exception {
        switch (r.host() + r.path()) {
            case "login.live.com/oauth20_authorize.srf": return authorize(r);
            case "login.live.com/oauth20_token.srf": return token(form(r));
            case "user.auth.xboxlive.com/user/authenticate": {
                Object b = body(r, "http://auth.xboxlive.com");
                String t = Json.str(b, "Properties", "RpsTicket");
                if (!"RPS".equals(Json.str(b, "Properties", "AuthMethod")) || t == null || !t.startsWith("d="))
                    throw new Fail(400, "Properties.AuthMethod RPS and RpsTicket d=<access token> expected");
                return xbox("xbl", check("msa", t.substring(2)));
            }
            case "xsts.auth.xboxlive.com/xsts/authorize": {
                Object b = body(r, "rp://api.minecraftservices.com/");
                if (!"RETAIL".equals(Json.str(b, "Properties", "SandboxId"))) throw new Fail(400, "Properties.SandboxId RETAIL expected");
                return xbox("xsts", check("xbl", Json.str(b, "Properties", "UserTokens", 0)));
            }
            case "api.minecraftservices.com/authentication/login_with_xbox": {
                String id = Json.str(body(r, null), "identityToken"), prefix = "XBL3.0 x=" + uhs() + ";";
                if (id == null || !id.startsWith(prefix)) throw new Fail(401, "identityToken XBL3.0 x=<uhs>;<xsts token> expected");
                return obj("username", UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString(), "roles", List.of(),
                        "access_token", issue("mc", check("xsts", id.substring(prefix.length()))), "token_type", "Bearer",
                        "expires_in", Long.getLong("standin.expiresIn", 86400));
            }
            // Any valid mc token gets the single profile from signin.txt, whoever signed in,
            // whereas the real service answers with the profile of the account that owns the
            // token.
            case "api.minecraftservices.com/minecraft/profile": {
                String a = r.ex().getRequestHeaders().getFirst("Authorization");
                check("mc", a != null && a.startsWith("Bearer ") ? a.substring(7) : null);
                return obj("id", PROFILE[1], "name", PROFILE[0], "skins", List.of(), "capes", List.of());
            }
            default: return null;
        }
    }

    /**
     * Redirects at once with a code, where login.live.com first shows a sign-in page. Only
     * loopback redirect URIs are accepted here, while the real endpoint takes any URI registered
     * for the client.
     */
    private static Object authorize(Req r) throws Exception {
        Map<String, String> q = r.query();
        String redirect = q.get("redirect_uri");
        if (!"code".equals(q.get("response_type")) || q.get("client_id") == null || redirect == null
                || !redirect.matches("http://(localhost|127\\.0\\.0\\.1)(:\\d+)?(/.*)?"))
            throw new Fail(400, "response_type=code, client_id and a loopback redirect_uri expected");
        String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(issue("code", q.get("client_id"), redirect))
                + (q.containsKey("state") ? "&state=" + enc(q.get("state")) : "");
        r.ex().getResponseHeaders().set("Location", to);
        r.ex().sendResponseHeaders(302, -1);
        r.ex().close();
        return SENT;
    }

    private static Map<String, Object> token(Map<String, String> f) {
        String grant = f.get("grant_type"), from;
        if (f.get("client_id") == null) throw new Fail(400, "invalid_request: client_id missing");
        if ("authorization_code".equals(grant)) {
            from = f.get("code");
            if (from == null || !from.equals(issue("code", f.get("client_id"), f.get("redirect_uri"))))
                throw new Fail(400, "invalid_grant: code not issued for this client_id and redirect_uri");
        } else if ("refresh_token".equals(grant)) {
            from = f.get("refresh_token");
            String revoked = "," + System.getProperty("standin.revokedTokens", "") + ",";
            if (!valid("msr", from) || revoked.contains(",*,") || revoked.contains("," + from + ","))
                throw new Fail(400, "invalid_grant: refresh token not issued by the stand-in, or revoked");
        } else throw new Fail(400, "unsupported_grant_type: " + grant);
        return obj("token_type", "bearer", "scope", f.getOrDefault("scope", ""), "expires_in", 3600,
                "access_token", issue("msa", from), "refresh_token", issue("msr", from));
    }

    private static Map<String, Object> xbox(String kind, String from) {
        Instant now = Instant.now();
        return obj("IssueInstant", now.toString(), "NotAfter", now.plusSeconds(16 * 3600).toString(),
                "Token", issue(kind, from), "DisplayClaims", obj("xui", List.of(obj("uhs", uhs()))));
    }

    /** A POST JSON body, with its RelyingParty and TokenType JWT checked when relyingParty is given. */
    private static Object body(Req r, String relyingParty) throws Exception {
        if (!r.method().equals("POST")) throw new Fail(405, "POST expected");
        Object b = Json.parse(new String(r.body(), StandardCharsets.UTF_8));
        if (relyingParty != null && (!relyingParty.equals(Json.str(b, "RelyingParty")) || !"JWT".equals(Json.str(b, "TokenType"))))
            throw new Fail(400, "RelyingParty " + relyingParty + " and TokenType JWT expected");
        return b;
    }

    private static Map<String, String> form(Req r) throws Exception {
        String type = String.valueOf(r.ex().getRequestHeaders().getFirst("Content-Type"));
        if (!r.method().equals("POST") || !type.startsWith("application/x-www-form-urlencoded"))
            throw new Fail(400, "form POST expected");
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(r.body(), StandardCharsets.UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return f;
    }

    /** kind.derived.signature: derived from the inputs, signed so a later step can tell it was issued here. */
    static String issue(String kind, String... from) {
        String d = hash("SHA-256", String.join("|", from).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
        return kind + "." + d + "." + sig(kind, d);
    }

    private static String sig(String kind, String d) {
        return hash("SHA-256", ("luma-standin|" + kind + "|" + d).getBytes(StandardCharsets.UTF_8)).substring(0, 12);
    }

    static boolean valid(String kind, String token) {
        String[] t = token == null ? new String[0] : token.split("\\.");
        return t.length == 3 && t[0].equals(kind) && t[2].equals(sig(kind, t[1]));
    }

    private static String check(String kind, String token) {
        if (!valid(kind, token)) throw new Fail(401, kind + " token missing or not issued by the stand-in");
        return token;
    }

    /** The user hash of the profile's Xbox account. */
    static String uhs() { return new BigInteger(sha1(PROFILE[1].getBytes(StandardCharsets.UTF_8)).substring(0, 15), 16).toString(); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
