/*
 * Searches the Modrinth v2 REST API with Java's HttpClient and turns the JSON replies, parsed with
 * Gson, into small records. The five search methods each build a /search URL with a project_type
 * facet and a clamped limit, then send a GET. They throw an IllegalStateException with a shortened
 * body on a non-2xx reply, and map each hit with a non-blank title to a ModHit. The two version
 * lookups fetch a project's version list, take its first entry as the newest, and pick a download
 * from that entry's files. One HttpClient and one Gson instance per service object are reused by
 * every call.
 */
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
    /**
     * Base of every request URL. Paths and query strings are appended to it directly, so it
     * carries no trailing slash.
     */
    private static final String API = "https://api.modrinth.com/v2";

    /** Informacje o pliku najnowszej wersji danego projektu */
    public static record VersionFileInfo(String url, String filename, long size) {}

    /**
     * One search hit. Text fields are "" when the API omits them or sends JSON null, and downloads
     * is 0 when that field is missing.
     */
    public static record ModHit(String projectId, String slug, String title, String description, String iconUrl,
            long downloads) {
    }

    private final Gson gson = new Gson();
    /**
     * Shared by all requests: connecting may take at most 15 seconds, and NORMAL redirects are
     * followed except from HTTPS to HTTP. Each request also sets its own overall timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Mods and data packs go through searchProjects. Unlike the modpack, resource pack and shader
     * searches, it returns nothing for a blank query instead of listing popular projects.
     */
    public List<ModHit> searchMods(String query, int limit) throws Exception {
        return searchProjects(query, limit, "mod");
    }

    public List<ModHit> searchDatapacks(String query, int limit) throws Exception {
        return searchProjects(query, limit, "datapack");
    }

    /**
     * projectType is placed unencoded inside the facet JSON, and the whole facet string is
     * URL-encoded afterwards.
     */
    private List<ModHit> searchProjects(String query, int limit, String projectType) throws Exception {
        // Null becomes "" so the blank check needs no null test. A blank query returns an empty
        // immutable list without sending any request.
        query = query == null ? "" : query.trim();
        if (query.isBlank()) {
            return List.of();
        }
        // Limit rule: 0 or a negative value becomes 20, and anything above 50 is cut to 50. So 0
        // gives 20, 80 gives 50 and 10 stays 10.
        if (limit <= 0) {
            limit = 20;
        }
        limit = Math.min(limit, 50);

        // Facets: only mods (or data packs)
        String facets = "[[\"project_type:" + projectType + "\"]]";

        // enc form-encodes both parts, so "create mod" is sent as query=create+mod, and the
        // facet's brackets and quotes are percent-escaped.
        String url = API + "/search?query=" + enc(query) + "&limit=" + limit + "&index=relevance"
                + "&facets=" + enc(facets);

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "LumaDev/LumaClient/5.0.0 (https://updates.example)")
                .GET()
                .build();

        // Blocks the calling thread until the whole body has been read as UTF-8, or until the
        // 30-second request timeout ends the call with an exception.
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Replacing null with "" keeps the error message and the parser below from ever seeing
        // null.
        String body = res.body() == null ? "" : res.body();
        // Any status outside 200–299 fails. The message keeps at most the first 240 characters of
        // the body plus an ellipsis, so a 1000-character error page becomes "HTTP 500: " followed
        // by 240 characters and "…".
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            String details = body.length() > 240 ? body.substring(0, 240) + "…" : body;
            throw new IllegalStateException("HTTP " + res.statusCode() + (details.isBlank() ? "" : (": " + details)));
        }

        // Gson returns null for an empty body, so an empty 2xx reply ends as an empty list rather
        // than an error.
        JsonObject root = gson.fromJson(body, JsonObject.class);
        if (root == null || !root.has("hits")) {
            return List.of();
        }

        JsonArray hits = root.getAsJsonArray("hits");
        List<ModHit> out = new ArrayList<>(hits.size());
        for (JsonElement el : hits) {
            JsonObject h = el.getAsJsonObject();
            String id = getStr(h, "project_id");
            String slug = getStr(h, "slug");
            String title = getStr(h, "title");
            String desc = getStr(h, "description");
            String icon = getStr(h, "icon_url");
            long dl = h.has("downloads") ? h.get("downloads").getAsLong() : 0L;

            // Hits without a usable title are dropped, so the result can hold fewer entries than
            // both hits.size() and limit.
            if (title.isBlank()) {
                continue;
            }
            out.add(new ModHit(id, slug, title, desc, icon, dl));
        }
        return out;
    }

    /**
     * Unlike searchProjects, a blank query still sends a request here.
     */
    public List<ModHit> searchModpacks(String query, int limit) throws Exception {
        query = query == null ? "" : query.trim();
        if (limit <= 0) {
            limit = 20;
        }
        limit = Math.min(limit, 50);

        // Facets: only modpacks
        String facets = "[[\"project_type:modpack\"]]";

        // With no query text the index is downloads, so the most downloaded modpacks come first.
        // With text the index is relevance. For example, query "" gives index=downloads, and query
        // "sky" gives index=relevance.
        String url = API + "/search?query=" + enc(query) + "&limit=" + limit + "&index=" + (query.isBlank() ? "downloads" : "relevance")
                + "&facets=" + enc(facets);

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "LumaDev/LumaClient/5.0.0 (https://updates.example)")
                .GET()
                .build();

        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        String body = res.body() == null ? "" : res.body();
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            String details = body.length() > 240 ? body.substring(0, 240) + "…" : body;
            throw new IllegalStateException("HTTP " + res.statusCode() + (details.isBlank() ? "" : (": " + details)));
        }

        JsonObject root = gson.fromJson(body, JsonObject.class);
        if (root == null || !root.has("hits")) {
            return List.of();
        }

        JsonArray hits = root.getAsJsonArray("hits");
        List<ModHit> out = new ArrayList<>(hits.size());
        for (JsonElement el : hits) {
            JsonObject h = el.getAsJsonObject();
            String id = getStr(h, "project_id");
            String slug = getStr(h, "slug");
            String title = getStr(h, "title");
            String desc = getStr(h, "description");
            String icon = getStr(h, "icon_url");
            long dl = h.has("downloads") ? h.get("downloads").getAsLong() : 0L;

            if (title.isBlank()) {
                continue;
            }
            out.add(new ModHit(id, slug, title, desc, icon, dl));
        }
        return out;
    }

    /**
     * Returns the download URL of the newest version's modpack file. projectId is URL-encoded into
     * the path, so reserved characters cannot change the route.
     */
    public String getLatestModpackMrpackUrl(String projectId) throws Exception {
        String url = API + "/project/" + enc(projectId) + "/version";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "LumaDev/LumaClient/5.0.0 (https://updates.example)")
                .GET().build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // This error message holds only the status code, not the body.
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            throw new IllegalStateException("HTTP " + res.statusCode());
        }
        JsonArray versions = gson.fromJson(res.body(), JsonArray.class);
        if (versions == null || versions.isEmpty()) {
            throw new IllegalStateException("Brak opublikowanych wersji modpacka");
        }
        // The first element of the version array is taken as the latest. No dates or version
        // numbers are compared.
        JsonObject latestVersion = versions.get(0).getAsJsonObject();
        JsonArray files = latestVersion.getAsJsonArray("files");
        // A version without a files array fails here. An empty files array passes this check and
        // fails after the loop instead.
        if (files == null) {
            throw new IllegalStateException("Nie znaleziono pliku .mrpack w wersji projektu");
        }
        // The first file whose name ends with ".mrpack" and that has a url wins. A file without a
        // filename is treated as "" and never matches.
        for (var fe : files) {
            JsonObject f = fe.getAsJsonObject();
            String fn = f.has("filename") ? f.get("filename").getAsString() : "";
            if (fn.endsWith(".mrpack") && f.has("url")) {
                return f.get("url").getAsString();
            }
        }
        // No .mrpack file: fall back to the first file's URL
        if (!files.isEmpty() && files.get(0).getAsJsonObject().has("url")) {
            // In this fallback the returned URL may point to a file of any type.
            return files.get(0).getAsJsonObject().get("url").getAsString();
        }
        // Reached when files is empty or when its first file has no url.
        throw new IllegalStateException("Nie znaleziono pliku .mrpack w wersji projektu");
    }

    /**
     * Follows the same steps as searchModpacks with the resourcepack facet. A blank query
     * therefore lists the most downloaded resource packs.
     */
    public List<ModHit> searchResourcePacks(String query, int limit) throws Exception {
        query = query == null ? "" : query.trim();
        if (limit <= 0) limit = 20;
        limit = Math.min(limit, 50);

        String facets = "[[\"project_type:resourcepack\"]]";

        String url = API + "/search?query=" + enc(query) + "&limit=" + limit + "&index=" + (query.isBlank() ? "downloads" : "relevance")
                + "&facets=" + enc(facets);

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "LumaDev/LumaClient/5.0.0 (https://updates.example)")
                .GET().build();

        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        String body = res.body() == null ? "" : res.body();
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            String details = body.length() > 240 ? body.substring(0, 240) + "…" : body;
            throw new IllegalStateException("HTTP " + res.statusCode() + (details.isBlank() ? "" : (": " + details)));
        }

        JsonObject root = gson.fromJson(body, JsonObject.class);
        if (root == null || !root.has("hits")) return List.of();

        JsonArray hits = root.getAsJsonArray("hits");
        List<ModHit> out = new ArrayList<>(hits.size());
        for (JsonElement el : hits) {
            JsonObject h = el.getAsJsonObject();
            String id = getStr(h, "project_id");
            String slug = getStr(h, "slug");
            String title = getStr(h, "title");
            String desc = getStr(h, "description");
            String icon = getStr(h, "icon_url");
            long dl = h.has("downloads") ? h.get("downloads").getAsLong() : 0L;
            if (title.isBlank()) continue;
            out.add(new ModHit(id, slug, title, desc, icon, dl));
        }
        return out;
    }

    /**
     * Same steps as searchResourcePacks, filtered by the shader project type.
     */
    public List<ModHit> searchShaderPacks(String query, int limit) throws Exception {
        query = query == null ? "" : query.trim();
        if (limit <= 0) limit = 20;
        limit = Math.min(limit, 50);

        String facets = "[[\"project_type:shader\"]]";

        String url = API + "/search?query=" + enc(query) + "&limit=" + limit + "&index=" + (query.isBlank() ? "downloads" : "relevance")
                + "&facets=" + enc(facets);

        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "LumaDev/LumaClient/5.0.0 (https://updates.example)")
                .GET().build();

        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        String body = res.body() == null ? "" : res.body();
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            String details = body.length() > 240 ? body.substring(0, 240) + "…" : body;
            throw new IllegalStateException("HTTP " + res.statusCode() + (details.isBlank() ? "" : (": " + details)));
        }

        JsonObject root = gson.fromJson(body, JsonObject.class);
        if (root == null || !root.has("hits")) return List.of();

        JsonArray hits = root.getAsJsonArray("hits");
        List<ModHit> out = new ArrayList<>(hits.size());
        for (JsonElement el : hits) {
            JsonObject h = el.getAsJsonObject();
            String id = getStr(h, "project_id");
            String slug = getStr(h, "slug");
            String title = getStr(h, "title");
            String desc = getStr(h, "description");
            String icon = getStr(h, "icon_url");
            long dl = h.has("downloads") ? h.get("downloads").getAsLong() : 0L;
            if (title.isBlank()) continue;
            out.add(new ModHit(id, slug, title, desc, icon, dl));
        }
        return out;
    }

    /** Pobiera informacje o pliku najnowszej opublikowanej wersji danego projektu */
    public VersionFileInfo getLatestFileInfo(String projectId) throws Exception {
        // Uses the same version-list request as getLatestModpackMrpackUrl, but fails on an empty
        // files array instead of falling back.
        String url = API + "/project/" + enc(projectId) + "/version";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "LumaDev/LumaClient/5.0.0 (https://updates.example)")
                .GET().build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (res.statusCode() < 200 || res.statusCode() >= 300) {
            throw new IllegalStateException("HTTP " + res.statusCode());
        }
        JsonArray versions = gson.fromJson(res.body(), JsonArray.class);
        if (versions == null || versions.isEmpty()) {
            throw new IllegalStateException("Brak opublikowanych wersji projektu");
        }
        // Najnowsza wersja = pierwsza w tablicy
        JsonObject latestVersion = versions.get(0).getAsJsonObject();
        JsonArray files = latestVersion.getAsJsonArray("files");
        if (files == null || files.isEmpty()) {
            throw new IllegalStateException("Brak plików w wersji projektu");
        }
        // Only the first file of the newest version is used, whatever its type or name.
        JsonObject f = files.get(0).getAsJsonObject();
        // Fallbacks: a missing filename becomes projectId plus ".zip", so "abc123" gives
        // "abc123.zip". A missing url becomes "" and a missing size becomes 0, so callers must
        // check the url before downloading.
        String fn = f.has("filename") ? f.get("filename").getAsString() : projectId + ".zip";
        String dlUrl = f.has("url") ? f.get("url").getAsString() : "";
        long size = f.has("size") ? f.get("size").getAsLong() : 0L;
        return new VersionFileInfo(dlUrl, fn, size);
    }

    /**
     * Returns "" for a missing key, a JSON null or a null object. This lets the search loops test
     * titles with isBlank alone.
     */
    private static String getStr(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * Form encoding in UTF-8: spaces become "+" and other reserved characters become percent
     * escapes. It is used for query values and for project ids placed in paths.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
