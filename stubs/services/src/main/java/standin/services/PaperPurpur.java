// Stand-in for the Paper and Purpur server downloads: fill.papermc.io (/v3/projects/paper/versions/{v} with its builds,
// /v3/projects/paper/versions/{v}/builds/{b} with downloads."server:default"), fill-data.papermc.io (the build's jar)
// and api.purpurmc.org (/v2/purpur/{v}/latest/download). Built from servers.txt; every jar is the stand-in server,
// its sha256 and size computed from the bytes.
package standin.services;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PaperPurpur extends Service {

    private static final Pattern PAPER = Pattern.compile("/v3/projects/paper/versions/([^/]+)(?:/builds/(\\d+))?/?");
    private static final Pattern PURPUR = Pattern.compile("/v2/purpur/([^/]+)/latest/download");
    private static final Pattern OBJECT = Pattern.compile("/v1/objects/([0-9a-f]{64})/paper-[^/]+\\.jar");

    static String[] row(String project, String version) {
        for (String[] l : table("servers.txt")) if (l[0].equals(project) && l[1].equals(version)) return l;
        return null;
    }

    static byte[] jar() throws Exception {
        Object[] s = Mojang.server();
        if (s == null) throw new Fail(503, "stand-in server jar not built: " + StandIns.serverJar());
        return (byte[]) s[0];
    }

    @Override
    Object serve(Req r) throws Exception {
        Matcher m;
        if (r.host().equals("api.purpurmc.org"))
            return (m = PURPUR.matcher(r.path())).matches() && row("purpur", m.group(1)) != null ? jar() : null;
        if (r.host().equals("fill-data.papermc.io")) {
            byte[] jar = jar();
            return (m = OBJECT.matcher(r.path())).matches() && m.group(1).equals(hash("SHA-256", jar)) ? jar : null;
        }
        String[] v = (m = PAPER.matcher(r.path())).matches() ? row("paper", m.group(1)) : null;
        if (v == null) return null;
        List<Object> builds = new ArrayList<>();
        if (!v[2].equals("-")) for (String b : v[2].split(",")) builds.add(Integer.valueOf(b));
        if (m.group(2) == null)
            return obj("version", obj("id", v[1], "support", obj("status", "SUPPORTED")), "builds", builds);
        Integer b = Integer.valueOf(m.group(2));
        if (!builds.contains(b)) return null;
        byte[] jar = jar();
        String sha = hash("SHA-256", jar), name = "paper-" + v[1] + "-" + b + ".jar";
        // Every build is reported on the STABLE channel, where the real API gives each build its
        // own channel.
        return obj("id", b, "channel", "STABLE", "downloads", obj("server:default", obj("name", name,
                "checksums", obj("sha256", sha), "size", jar.length, "url", "https://fill-data.papermc.io/v1/objects/" + sha + "/" + name)));
    }
}
