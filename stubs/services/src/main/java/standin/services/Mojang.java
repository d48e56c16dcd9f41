// Stand-in for Mojang's launcher hosts: launchermeta / piston-meta.mojang.com (version manifests v1 and v2, version
// JSONs, asset indexes), piston-data.mojang.com (client jar = the stand-in game, server jar = the stand-in server),
// libraries.minecraft.net (libraries from the local Maven repository), resources.download.minecraft.net (asset objects).
// Built from versions.txt, libraries.txt and assets.txt; every sha1 and size is computed from the bytes served.
package standin.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Mojang extends Service {

    static final String META = "https://piston-meta.mojang.com/v1/packages/", DATA = "https://piston-data.mojang.com/v1/objects/";
    /** id, type, releaseTime, asset index id, natives layout, resource pack format; newest first. */
    static final List<String[]> VERSIONS = table("versions.txt");
    static final List<String[]> LIBS = table("libraries.txt");
    static final Map<String, byte[]> OBJECTS = new HashMap<>();
    static final byte[] INDEX;
    static final long TOTAL;
    static {
        Map<String, Object> objects = new LinkedHashMap<>();
        long total = 0;
        for (String[] a : table("assets.txt")) {
            byte[] b = ("stand-in asset " + a[0] + "\n").getBytes(StandardCharsets.UTF_8);
            OBJECTS.put(sha1(b), b);
            objects.put(a[0], obj("hash", sha1(b), "size", b.length));
            total += b.length;
        }
        INDEX = json(obj("objects", objects)).getBytes(StandardCharsets.UTF_8);
        TOTAL = total;
    }

    static final String OS = os();
    static final String NATIVES = "natives-" + (OS.equals("osx") ? "macos" : OS)
            + (System.getProperty("os.arch").matches("aarch64|arm64") ? "-arm64" : "");

    private static String os() {
        String n = System.getProperty("os.name").toLowerCase();
        return n.contains("win") ? "windows" : n.contains("mac") ? "osx" : "linux";
    }

    static String[] version(String id) {
        for (String[] v : VERSIONS) if (v[0].equals(id)) return v;
        return null;
    }

    private static final Pattern PACKAGE = Pattern.compile("/v1/packages/[0-9a-f]+/(.+)\\.json");

    @Override
    Object serve(Req r) throws Exception {
        String p = r.path();
        switch (r.host()) {
            // Only the last path segment is used, so the two-hex-digit folder that the real host
            // puts before the hash is not checked.
            case "resources.download.minecraft.net": return OBJECTS.get(p.substring(p.lastIndexOf('/') + 1));
            case "libraries.minecraft.net": { Object[] f = maven(p); return f == null ? null : f[0]; }
            case "piston-data.mojang.com":
                if (p.endsWith("/client.jar")) return game()[0];
                Object[] s = p.endsWith("/server.jar") ? server() : null;
                return s == null ? null : s[0];
            default:
        }
        if (p.equals("/mc/game/version_manifest.json")) return manifest(false);
        if (p.equals("/mc/game/version_manifest_v2.json")) return manifest(true);
        Matcher m = PACKAGE.matcher(p);
        if (!m.matches()) return null;
        // The hex folder in the path is not compared with the content's sha1, so any folder serves
        // the file, unlike the real host.
        String[] v = version(m.group(1));
        if (v != null) return versionJson(v);
        for (String[] w : VERSIONS) if (w[3].equals(m.group(1))) return INDEX;
        return null;
    }

    /** {bytes, sha1} of the stand-in game jar; 503 while it isn't built. */
    static Object[] game() throws IOException {
        Path jar = StandIns.minecraftJar();
        Object[] f = jar == null ? null : file(jar);
        if (f == null) throw new Fail(503, "stand-in game jar not built: " + jar + " (mvn -pl stubs/minecraft -am install)");
        return f;
    }

    static Object[] server() throws IOException {
        Path jar = StandIns.serverJar();
        return jar == null ? null : file(jar);
    }

    private static Map<String, Object> manifest(boolean v2) throws IOException {
        List<Object> list = new ArrayList<>();
        Map<String, Object> latest = new LinkedHashMap<>();
        for (String[] v : VERSIONS) {
            String sha = sha1(versionJson(v));
            latest.putIfAbsent(v[1], v[0]);
            // Time is set equal to releaseTime, while the real manifest's time is a separate
            // modification time.
            Map<String, Object> e = obj("id", v[0], "type", v[1], "url", META + sha + "/" + v[0] + ".json", "time", v[2], "releaseTime", v[2]);
            if (v2) e.put("sha1", sha);
            list.add(e);
        }
        return obj("latest", latest, "versions", list);
    }

    static byte[] versionJson(String[] v) throws IOException {
        Object[] client = game(), server = server();
        Map<String, Object> downloads = obj("client", download(client, DATA + client[1] + "/client.jar"));
        if (server != null) downloads.put("server", download(server, DATA + server[1] + "/server.jar"));
        String index = sha1(INDEX);
        List<Object> libs = new ArrayList<>();
        for (String[] l : LIBS) {
            if (!l[0].equals("vanilla")) continue;
            Map<String, Object> lib = obj("name", l[1], "downloads", obj("artifact", artifact(l[1])));
            libs.add(lib);
            if (l.length < 3) continue;
            Map<String, Object> natives = artifact(l[1] + ":" + NATIVES);
            if (v[4].equals("classifiers")) {
                ((Map<String, Object>) lib.get("downloads")).put("classifiers", obj("natives-" + OS, natives));
                lib.put("natives", obj(OS, "natives-" + OS));
            } else
                libs.add(obj("name", l[1] + ":" + NATIVES, "downloads", obj("artifact", natives),
                        "rules", List.of(obj("action", "allow", "os", obj("name", OS)))));
        }
        // There is no arguments, minecraftArguments or javaVersion here, though real version JSONs
        // carry them.
        return json(obj("id", v[0], "type", v[1], "mainClass", "net.minecraft.client.main.Main", "time", v[2], "releaseTime", v[2],
                "assets", v[3], "assetIndex", obj("id", v[3], "sha1", index, "size", INDEX.length, "totalSize", TOTAL, "url", META + index + "/" + v[3] + ".json"),
                "downloads", downloads, "libraries", libs)).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> download(Object[] f, String url) {
        return obj("sha1", f[1], "size", ((byte[]) f[0]).length, "url", url);
    }

    /** A library's artifact from the local Maven repository; 503 when the build hasn't put it there. */
    static Map<String, Object> artifact(String coord) throws IOException {
        String path = mavenPath(coord);
        Object[] f = maven(path);
        if (f == null) throw new Fail(503, coord + " is not in " + StandIns.mavenRepo() + " (mvn -pl stubs/services -am install puts it there)");
        return obj("path", path, "sha1", f[1], "size", ((byte[]) f[0]).length, "url", "https://libraries.minecraft.net/" + path);
    }
}
