// Stand-in for Modrinth: api.modrinth.com (/v2/search: query, project_type/versions/categories facets, index, limit;
// /v2/project/{id|slug}/version filtered by loaders and game_versions) and cdn.modrinth.com (files generated on request:
// a mod jar with its fabric.mod.json, a .mrpack whose files point back here, resource/shader/data pack zips; icons as
// PNGs). Built from modrinth.txt: one version per listed game version; a data pack's version is published twice, as on Modrinth:
// for the datapack loader (a zip) and for the mod loaders after it (a mod jar).
package standin.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Modrinth extends Service {

    static final int SLUG = 0, TYPE = 1, LOADERS = 2, GVS = 3, VER = 4, DLS = 5, FILE = 6, MODS = 7, TITLE = 8, DESC = 9;
    static final String CDN = "https://cdn.modrinth.com/data/";
    static final List<String[]> CATALOG = table("modrinth.txt");

    record Ver(String id, String[] p, String gv, String number, String filename, String loaders) {}

    /** version id → version, in catalog order (newest game version first within a project). */
    static final Map<String, Ver> VERS = new LinkedHashMap<>();
    static {
        for (String[] p : CATALOG)
            for (String gv : p[GVS].split(","))
                for (String loaders : p[TYPE].equals("datapack") ? p[LOADERS].split(",", 2) : new String[] {p[LOADERS]}) {
                    String number = p[VER] + "+" + gv;
                    String type = p[TYPE].equals("datapack") && !loaders.equals("datapack") ? "mod" : p[TYPE];
                    String ext = switch (type) { case "mod" -> ".jar"; case "modpack" -> ".mrpack"; default -> ".zip"; };
                    String key = loaders.equals(p[LOADERS]) ? "" : "/" + loaders;
                    Ver v = new Ver(id(p[SLUG] + "/" + gv + key), p, gv, number, p[FILE] + "-" + number + ext, loaders);
                    VERS.put(v.id(), v);
                }
    }

    static String id(String s) { return sha1(s.getBytes(StandardCharsets.UTF_8)).substring(0, 8); }

    static String[] project(String idOrSlug) {
        for (String[] p : CATALOG) if (p[SLUG].equals(idOrSlug) || id(p[SLUG]).equals(idOrSlug)) return p;
        return null;
    }

    private static final Pattern VERSIONS = Pattern.compile("/v2/project/([^/]+)/version/?");
    private static final Pattern FILE_PATH = Pattern.compile("/data/([^/]+)/(?:icon\\.png|versions/([^/]+)/(.+))");

    @Override
    Object serve(Req r) throws Exception {
        if (r.host().equals("cdn.modrinth.com")) {
            Matcher m = FILE_PATH.matcher(r.path());
            String[] p = m.matches() ? project(m.group(1)) : null;
            if (p == null) return null;
            if (m.group(2) == null) return png(p[SLUG], 64);
            Ver v = VERS.get(m.group(2));
            return v != null && v.p() == p && v.filename().equals(m.group(3)) ? bytes(v) : null;
        }
        if (r.path().equals("/v2/search")) return search(r.query());
        Matcher m = VERSIONS.matcher(r.path());
        String[] p = m.matches() ? project(m.group(1)) : null;
        return p == null ? null : versions(p, r.query().get("loaders"), r.query().get("game_versions"));
    }

    private static final Pattern GROUP = Pattern.compile("\\[([^\\[\\]]*)]");

    static Map<String, Object> search(Map<String, String> q) {
        String query = q.getOrDefault("query", "").toLowerCase().trim();
        String[] words = query.isEmpty() ? new String[0] : query.split("\\s+");
        String index = q.getOrDefault("index", "relevance");
        if (!index.equals("relevance") && !index.equals("downloads")) throw new Fail(400, "index not served by the stand-in: " + index);
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        if (limit < 0 || limit > 100) throw new Fail(400, "limit must be 0..100");
        List<List<String>> facets = new ArrayList<>();
        Matcher g = GROUP.matcher(q.getOrDefault("facets", ""));
        while (g.find()) facets.add(strings(g.group(1)));

        List<String[]> found = new ArrayList<>();
        Map<String[], Integer> score = new HashMap<>();
        for (String[] p : CATALOG) {
            String title = (p[TITLE] + " " + p[SLUG]).toLowerCase(), text = title + " " + p[DESC].toLowerCase();
            int s = 0;
            for (String w : words) s += title.contains(w) ? 2 : text.contains(w) ? 1 : -1000;
            if (s < 0 || !facets.stream().allMatch(any -> any.stream().anyMatch(f -> facet(p, f)))) continue;
            found.add(p);
            score.put(p, s);
        }
        Comparator<String[]> byDownloads = Comparator.comparingLong(p -> -Long.parseLong(p[DLS]));
        found.sort(index.equals("downloads") ? byDownloads : Comparator.<String[]>comparingInt(p -> -score.get(p)).thenComparing(byDownloads));
        List<Object> hits = new ArrayList<>();
        // Each hit carries only some of the real fields; for example, author and dates are absent.
        for (String[] p : found.subList(0, Math.min(limit, found.size())))
            hits.add(obj("project_id", id(p[SLUG]), "project_type", p[TYPE], "slug", p[SLUG], "title", p[TITLE],
                    "description", p[DESC], "categories", List.of(p[LOADERS].split(",")), "versions", List.of(p[GVS].split(",")),
                    "downloads", Long.parseLong(p[DLS]), "icon_url", CDN + id(p[SLUG]) + "/icon.png"));
        // Offset is always 0 and an offset query is ignored, unlike Modrinth, which pages results
        // by it.
        return obj("hits", hits, "offset", 0, "limit", limit, "total_hits", found.size());
    }

    private static boolean facet(String[] p, String f) {
        int i = f.indexOf(':');
        String key = i < 0 ? f : f.substring(0, i), value = i < 0 ? "" : f.substring(i + 1);
        return switch (key) {
            case "project_type" -> p[TYPE].equals(value);
            case "versions" -> List.of(p[GVS].split(",")).contains(value);
            case "categories" -> List.of(p[LOADERS].split(",")).contains(value);
            // Any other facet key matches nothing here, though Modrinth accepts more keys, such as
            // project_id and license.
            default -> false;
        };
    }

    /** The project's versions, newest first, keeping those with one of the loaders and one of the game versions asked. */
    List<Object> versions(String[] p, String loaders, String gameVersions) throws IOException {
        List<String> ls = strings(loaders), gvs = strings(gameVersions);
        List<Object> out = new ArrayList<>();
        for (Ver v : VERS.values()) {
            if (v.p() != p || loaders != null && Collections.disjoint(ls, List.of(v.loaders().split(",")))
                    || gameVersions != null && !gvs.contains(v.gv())) continue;
            byte[] b = bytes(v);
            // The version type is fixed at release, while real Modrinth versions can also be beta
            // or alpha.
            out.add(obj("id", v.id(), "project_id", id(p[SLUG]), "name", p[TITLE] + " " + v.number(), "version_number", v.number(),
                    "game_versions", List.of(v.gv()), "loaders", List.of(v.loaders().split(",")), "version_type", "release",
                    "files", List.of(obj("hashes", obj("sha1", sha1(b), "sha512", hash("SHA-512", b)), "url", url(v),
                            "filename", v.filename(), "primary", true, "size", b.length))));
        }
        return out;
    }

    static String url(Ver v) { return CDN + id(v.p()[SLUG]) + "/versions/" + v.id() + "/" + v.filename(); }

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** The version's file, generated once from its catalog line and game version. */
    byte[] bytes(Ver v) throws IOException {
        byte[] b = files.get(v.id());
        if (b != null) return b;
        String[] p = v.p();
        String slug = p[SLUG], title = p[TITLE];
        String[] mc = Mojang.version(v.gv());
        String meta = json(obj("pack", obj("pack_format", mc == null ? 1 : Integer.parseInt(mc[5]), "description", title)));
        b = switch (v.filename().endsWith(".jar") ? "mod" : p[TYPE]) {
            case "mod" -> zip("fabric.mod.json", json(obj("schemaVersion", 1, "id", slug, "version", v.number(), "name", title,
                    "description", p[DESC], "icon", "assets/" + slug + "/icon.png", "environment", "*")),
                    "assets/" + slug + "/icon.png", png(slug, 64));
            case "modpack" -> mrpack(v);
            case "shader" -> zip("shaders/shaders.properties", "# " + title + " " + v.number() + " (stand-in shader pack)\n");
            case "datapack" -> zip("pack.mcmeta", meta, "data/" + slug + "/function/load.mcfunction", "say " + title + " loaded\n");
            default -> zip("pack.mcmeta", meta, "pack.png", png(slug, 64));
        };
        files.put(v.id(), b);
        return b;
    }

    private byte[] mrpack(Ver v) throws IOException {
        String[] p = v.p();
        String loader = p[LOADERS].split(",")[0];
        List<Object> list = new ArrayList<>();
        for (String slug : p[MODS].split(",")) {
            String[] mod = project(slug);
            for (Ver mv : VERS.values()) {
                if (mv.p() != mod || !mv.gv().equals(v.gv()) || !List.of(mod[LOADERS].split(",")).contains(loader)) continue;
                byte[] b = bytes(mv);
                list.add(obj("path", "mods/" + mv.filename(), "hashes", obj("sha1", sha1(b), "sha512", hash("SHA-512", b)),
                        "env", obj("client", "required", "server", "required"), "downloads", List.of(url(mv)), "fileSize", b.length));
            }
        }
        Map<String, Object> deps = obj("minecraft", v.gv());
        String lv = switch (loader) {
            case "fabric" -> Fabric.latestLoader();
            case "forge" -> Forge.forge(v.gv());
            case "neoforge" -> Forge.neoforge(v.gv());
            default -> null;
        };
        if (lv != null) deps.put(loader.equals("fabric") ? "fabric-loader" : loader, lv);
        return zip("modrinth.index.json", json(obj("formatVersion", 1, "game", "minecraft", "versionId", v.number(), "name", p[TITLE],
                        "summary", p[DESC], "files", list, "dependencies", deps)),
                "overrides/config/" + p[SLUG] + ".txt", p[TITLE] + " " + v.number() + " for Minecraft " + v.gv() + "\n");
    }
}
