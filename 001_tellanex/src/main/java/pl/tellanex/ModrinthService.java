package pl.tellanex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ModrinthService {
    private static final String API = "https://api.modrinth.com/v2";
    private static final String USER_AGENT = "LumaDev/LumaClient/5.0.0 (https://updates.example)";

    /** Informacje o pliku wersji projektu (plik główny, z sumą SHA-1, jeśli Modrinth ją podaje). */
    public static record VersionFileInfo(String url, String filename, long size, String sha1) {}

    public static record ModHit(String projectId, String slug, String title, String description, String iconUrl,
            long downloads) {
    }

    private final Gson gson = new Gson();
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Mody; puste zapytanie nic nie szuka (widok modów pokazuje wtedy swoją listę domyślną). */
    public List<ModHit> searchMods(String query, int limit) throws Exception {
        if (query == null || query.isBlank()) return List.of();
        return search("mod", query, limit);
    }

    public List<ModHit> searchModpacks(String query, int limit) throws Exception {
        return search("modpack", query, limit);
    }

    public List<ModHit> searchResourcePacks(String query, int limit) throws Exception {
        return search("resourcepack", query, limit);
    }

    public List<ModHit> searchShaderPacks(String query, int limit) throws Exception {
        return search("shader", query, limit);
    }

    public List<ModHit> searchDatapacks(String query, int limit) throws Exception {
        return search("datapack", query, limit);
    }

    /**
     * /v2/search z facetą project_type; limit 1..50 (domyślnie 20). Z zapytaniem sortuje według trafności,
     * bez niego według liczby pobrań.
     */
    private List<ModHit> search(String projectType, String query, int limit) throws Exception {
        query = query == null ? "" : query.trim();
        if (limit <= 0) limit = 20;
        limit = Math.min(limit, 50);
        String facets = "[[\"project_type:" + projectType + "\"]]";
        String url = API + "/search?query=" + enc(query) + "&limit=" + limit + "&index=" + (query.isBlank() ? "downloads" : "relevance")
                + "&facets=" + enc(facets);

        JsonObject root = gson.fromJson(get(url, 30), JsonObject.class);
        if (root == null || !root.has("hits")) return List.of();

        JsonArray hits = root.getAsJsonArray("hits");
        List<ModHit> out = new ArrayList<>(hits.size());
        for (JsonElement el : hits) {
            JsonObject h = el.getAsJsonObject();
            String title = getStr(h, "title");
            if (title.isBlank()) continue;
            long dl = h.has("downloads") ? h.get("downloads").getAsLong() : 0L;
            out.add(new ModHit(getStr(h, "project_id"), getStr(h, "slug"), title, getStr(h, "description"),
                    getStr(h, "icon_url"), dl));
        }
        return out;
    }

    public String getLatestModpackMrpackUrl(String projectId) throws Exception {
        JsonArray versions = versions(projectId, null, null);
        if (versions.isEmpty()) {
            throw new IllegalStateException("Brak opublikowanych wersji modpacka");
        }
        JsonArray files = versions.get(0).getAsJsonObject().getAsJsonArray("files");
        if (files == null) {
            throw new IllegalStateException("Nie znaleziono pliku .mrpack w wersji projektu");
        }
        for (var fe : files) {
            JsonObject f = fe.getAsJsonObject();
            String fn = f.has("filename") ? f.get("filename").getAsString() : "";
            if (fn.endsWith(".mrpack") && f.has("url")) {
                return f.get("url").getAsString();
            }
        }
        // No .mrpack file: fall back to the first file's URL
        if (!files.isEmpty() && files.get(0).getAsJsonObject().has("url")) {
            return files.get(0).getAsJsonObject().get("url").getAsString();
        }
        throw new IllegalStateException("Nie znaleziono pliku .mrpack w wersji projektu");
    }

    /** Plik najnowszej opublikowanej wersji projektu, bez względu na wersję gry i loader. */
    public VersionFileInfo getLatestFileInfo(String projectId) throws Exception {
        VersionFileInfo f = getLatestFileInfo(projectId, null, null);
        if (f == null) throw new IllegalStateException("Brak opublikowanych wersji projektu");
        return f;
    }

    /**
     * Plik główny najnowszej wersji projektu dla danego loadera i wersji gry (null = bez tego filtra);
     * null, gdy żadna wersja nie pasuje.
     */
    public VersionFileInfo getLatestFileInfo(String projectId, String loader, String gameVersion) throws Exception {
        JsonArray versions = versions(projectId, loader, gameVersion);
        if (versions.isEmpty()) return null;
        // Najnowsza wersja = pierwsza w tablicy
        JsonArray files = versions.get(0).getAsJsonObject().getAsJsonArray("files");
        if (files == null || files.isEmpty()) {
            throw new IllegalStateException("Brak plików w wersji projektu");
        }
        JsonObject f = files.get(0).getAsJsonObject();
        for (JsonElement fe : files)
            if (fe.getAsJsonObject().has("primary") && fe.getAsJsonObject().get("primary").getAsBoolean()) {
                f = fe.getAsJsonObject();
                break;
            }
        String fn = f.has("filename") ? f.get("filename").getAsString() : projectId + ".zip";
        long size = f.has("size") ? f.get("size").getAsLong() : 0L;
        String sha1 = f.has("hashes") && f.get("hashes").isJsonObject() ? getStr(f.getAsJsonObject("hashes"), "sha1") : "";
        return new VersionFileInfo(getStr(f, "url"), fn, size, sha1);
    }

    /** /v2/project/{id}/version, najnowsze najpierw, z filtrami loaders / game_versions, gdy podane. */
    private JsonArray versions(String projectId, String loader, String gameVersion) throws Exception {
        String url = API + "/project/" + enc(projectId) + "/version";
        List<String> filters = new ArrayList<>();
        if (loader != null) filters.add("loaders=" + enc("[\"" + loader + "\"]"));
        if (gameVersion != null) filters.add("game_versions=" + enc("[\"" + gameVersion + "\"]"));
        if (!filters.isEmpty()) url += "?" + String.join("&", filters);
        JsonArray versions = gson.fromJson(get(url, 20), JsonArray.class);
        return versions == null ? new JsonArray() : versions;
    }

    private String get(String url, int timeoutSeconds) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("User-Agent", USER_AGENT)
                .GET().build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        String body = res.body() == null ? "" : res.body();
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            String details = body.length() > 240 ? body.substring(0, 240) + "…" : body;
            throw new IllegalStateException("HTTP " + res.statusCode() + (details.isBlank() ? "" : (": " + details)));
        }
        return body;
    }

    private static String getStr(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
