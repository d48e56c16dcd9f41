// Stand-in for the update check: api.github.com /repos/{repo}/releases/latest (tag, name, notes, a LumaClient.exe
// asset), github.com's asset link (302 to objects.githubusercontent.com, as GitHub does) and the asset: generated
// bytes of that tag. Built from github.txt; -Dstandin.latestTag=TAG overrides its tag for a run.
package standin.services;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class GitHub extends Service {

    @Override
    Object serve(Req r) throws Exception {
        String repo = null, tag = null, body = "";
        for (String[] l : table("github.txt"))
            switch (l[0]) {
                case "repo" -> repo = l[1];
                case "tag" -> tag = l[1];
                default -> body += (body.isEmpty() ? "" : "\n") + (l.length > 1 ? l[1] : "");
            }
        tag = System.getProperty("standin.latestTag", tag);
        String asset = "/" + repo + "/releases/download/" + tag + "/LumaClient.exe", p = r.path();
        switch (r.host()) {
            case "github.com":
                if (!p.equals(asset)) return null;
                r.ex().getResponseHeaders().set("Location", "https://objects.githubusercontent.com/release-assets" + asset);
                r.ex().sendResponseHeaders(302, -1);
                r.ex().close();
                return SENT;
            case "objects.githubusercontent.com": return p.equals("/release-assets" + asset) ? exe(tag) : null;
            default:
        }
        if (!p.equals("/repos/" + repo + "/releases/latest")) return null;
        if (r.ex().getRequestHeaders().getFirst("User-Agent") == null) throw new Fail(403, "Request forbidden: a User-Agent header is required");
        return obj("tag_name", tag, "name", "Luma Client " + tag.replaceFirst("^v", ""), "body", body, "draft", false, "prerelease", false,
                "assets", List.of(obj("name", "LumaClient.exe", "size", exe(tag).length, "browser_download_url", "https://github.com" + asset)));
    }

    /** The asset of a tag: an "MZ" header, its name and tag, then 192 KiB of bytes hashed from the tag. */
    static byte[] exe(String tag) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(("MZ stand-in LumaClient.exe " + tag + "\n").getBytes(StandardCharsets.UTF_8));
        byte[] h = tag.getBytes(StandardCharsets.UTF_8);
        while (b.size() < 196_608) b.writeBytes(h = HexFormat.of().parseHex(hash("SHA-256", h)));
        return b.toByteArray();
    }
}
