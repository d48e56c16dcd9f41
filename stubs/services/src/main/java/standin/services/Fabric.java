// Stand-in for Fabric's hosts: meta.fabricmc.net (loader versions of a game version, the launch profile JSON, the
// server launcher jar = the stand-in server) and maven.fabricmc.net (the profile's libraries, from the local Maven
// repository). Built from loaders.txt and libraries.txt; sha1 and size computed from the served bytes.
package standin.services;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Fabric extends Service {

    static final String MAVEN = "https://maven.fabricmc.net/";
    private static final Pattern LOADER = Pattern.compile("/v2/versions/loader/([^/]+)(?:/([^/]+)/(profile/json|[^/]+/server/jar))?/?");

    /** Fabric loader versions and their stable flag, newest first. */
    static List<String[]> loaders() {
        List<String[]> out = new ArrayList<>();
        for (String[] l : table("loaders.txt")) if (l[0].equals("fabric")) out.add(new String[]{l[1], l[2]});
        return out;
    }

    static String latestLoader() {
        for (String[] l : loaders()) if (l[1].equals("true")) return l[0];
        return loaders().get(0)[0];
    }

    @Override
    Object serve(Req r) throws Exception {
        if (r.host().equals("maven.fabricmc.net")) { Object[] f = maven(r.path()); return f == null ? null : f[0]; }
        Matcher m = LOADER.matcher(r.path());
        if (!m.matches()) return null;
        String mc = m.group(1), loader = m.group(2);
        boolean known = Mojang.version(mc) != null;
        if (loader == null) {
            List<Object> list = new ArrayList<>();
            if (known)
                for (String[] l : loaders())
                    list.add(obj("loader", obj("version", l[0], "stable", Boolean.valueOf(l[1])), "intermediary", obj("version", mc, "stable", true)));
            return list;
        }
        if (!known || loaders().stream().noneMatch(l -> l[0].equals(loader))) throw new Fail(400, "no loader " + loader + " for " + mc);
        if (m.group(3).endsWith("server/jar")) {
            Object[] s = Mojang.server();
            if (s == null) throw new Fail(503, "stand-in server jar not built: " + StandIns.serverJar());
            return s[0];
        }
        List<Object> libs = new ArrayList<>();
        for (String[] l : Mojang.LIBS) {
            if (!l[0].equals("fabric")) continue;
            var a = Mojang.artifact(l[1]);
            libs.add(obj("name", l[1], "url", MAVEN, "sha1", a.get("sha1"), "size", a.get("size")));
        }
        return obj("id", "fabric-loader-" + loader + "-" + mc, "inheritsFrom", mc, "type", "release",
                "mainClass", "net.fabricmc.loader.impl.launch.knot.KnotClient",
                "arguments", obj("game", List.of(), "jvm", List.of()), "libraries", libs);
    }
}
