/*
 * Holds the client's version constants and a fixed list of performance mods, and installs those
 * mods from Modrinth into a mods directory. installFpsBoosterSuite does its work on a separate
 * named thread, so it returns at once, and both callbacks are invoked from that thread rather than
 * the caller's. For each mod in list order it checks for an existing jar, queries the project's
 * versions filtered by game version and loader, downloads the first file of the first returned
 * version, and logs each outcome. It ends with a success or failure summary and a progress report.
 */
package pl.tellanex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class LumaClientSuite {

    public static final String CLIENT_VERSION = "5.0.0";
    public static final String MOD_JAR_NAME = "luma-mod-1.0.0.jar";

    /**
     * slug is the Modrinth project identifier placed in the API path; with hyphens removed it also
     * drives the already-installed filename check, while name and description appear only in log
     * messages.
     */
    public record FpsMod(String slug, String name, String description) {}

    /**
     * Mods are installed in this order, and progress is position over list size, so with these
     * seven entries each mod advances progress by one seventh.
     */
    public static final List<FpsMod> FPS_STACK = List.of(
        new FpsMod("sodium", "Sodium", "Kompletna przebudowa silnika renderowania (OpenGL multidraw, frustum culling) — nawet 3-5x więcej FPS"),
        new FpsMod("lithium", "Lithium", "Optymalizacja silnika fizyki, ticków chunków, AI mobów i bloków bez zmian w mechanice gry"),
        new FpsMod("ferrite-core", "FerriteCore", "Głęboka deduplikacja obiektów w pamięci RAM — redukcja zużycia RAM o 40-50% i eliminacja lagów GC"),
        new FpsMod("immediatelyfast", "ImmediatelyFast", "Błyskawiczne renderowanie trybu natychmiastowego (HUD, napisy, nametagi, GUI, cząsteczki)"),
        new FpsMod("entityculling", "Entity Culling", "Asynchroniczne wycinanie renderowania mobów i skrzyń za ścianami i w jaskiniach (raytracing)"),
        new FpsMod("krypton", "Krypton", "Optymalizacja pipeline'u sieciowego Netty — niższy ping, mniejsze zużycie CPU przy pakietach"),
        new FpsMod("modernfix", "ModernFix", "Dynamiczne ładowanie zasobów, naprawa wycieków pamięci i 2x szybsze uruchamianie gry")
    );

    /**
     * One client is shared by every request, with a 12 second connect timeout; per-request
     * timeouts are set separately, and the NORMAL redirect policy follows redirects except HTTPS
     * to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(12)).followRedirects(HttpClient.Redirect.NORMAL).build();
    private static final Gson GSON = new Gson();

    /**
     * Deployment is currently disabled; nothing is installed.
     */
    public static void deployLumaMod(Models.Installation inst, Models.Config cfg, Path modsDir, Consumer<String> onLog) {
        try {
            if (modsDir != null) return;
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Instaluje luksusowy pakiet optymalizacji wydajności FPS (Sodium, Lithium, FerriteCore, itd.) z Modrinth.
     */
    public static void installFpsBoosterSuite(
            Path modsDir,
            String mcVersion,
            String engine,
            Consumer<String> onLog,
            Consumer<Double> onProgress) {
        // Any exception thrown outside the per-mod try block, such as a failure creating the
        // directory, is caught by the outer handler and becomes a single log line that ends the
        // run.
        new Thread(() -> {
            try {
                // A null directory ends the thread silently, with no log or progress callback.
                if (modsDir == null) return;
                Files.createDirectories(modsDir);
                // Example: with a null version and engine FABRIC, the run uses 1.21.4 and fabric;
                // lowercasing turns an upper-case engine name into the loader filter value.
                String gameVersion = (mcVersion == null || mcVersion.isBlank()) ? "1.21.4" : mcVersion;
                String loader = (engine == null || engine.isBlank()) ? "fabric" : engine.toLowerCase();

                if (onLog != null) onLog.accept("[FPS Booster] Inicjalizacja instalacji elitarnego pakietu optymalizacyjnego dla " + gameVersion + " (" + loader + ")...");

                int total = FPS_STACK.size();
                int current = 0, failed = 0;
                for (FpsMod m : FPS_STACK) {
                    current++;
                    // Progress is reported before the mod is handled, so the first of seven
                    // reports about 0.14 and the last reports 1.0 while still downloading; skipped
                    // and failed mods advance it too.
                    double prog = (double) current / total;
                    if (onProgress != null) onProgress.accept(prog);

                    boolean alreadyInstalled = false;
                    // Matching is by substring: ferrite-core becomes ferritecore, and any jar
                    // whose lowercased name contains it counts as installed. If listing the
                    // directory fails, the flag stays false and the mod is downloaded.
                    try (Stream<Path> s = Files.list(modsDir)) {
                        alreadyInstalled = s.anyMatch(p -> {
                            String fn = p.getFileName().toString().toLowerCase();
                            return fn.contains(m.slug.replace("-", "")) && fn.endsWith(".jar");
                        });
                    } catch (Exception ignored) {}

                    if (alreadyInstalled) {
                        if (onLog != null) onLog.accept("[FPS Booster] ✓ " + m.name + " jest już zainstalowany.");
                        continue;
                    }

                    if (onLog != null) onLog.accept("[FPS Booster] Pobieranie " + m.name + "... (" + m.description + ")");

                    try { // błąd jednego modu nie przerywa instalacji pozostałych
                        // The slug, version and loader are each URL-encoded, and the latter two
                        // are sent as one-element game_versions and loaders filters.
                        String apiUrl = "https://api.modrinth.com/v2/project/" + URLEncoder.encode(m.slug, StandardCharsets.UTF_8) + "/version?game_versions=%5B%22" + URLEncoder.encode(gameVersion, StandardCharsets.UTF_8) + "%22%5D&loaders=%5B%22" + URLEncoder.encode(loader, StandardCharsets.UTF_8) + "%22%5D";
                        HttpRequest req = HttpRequest.newBuilder(URI.create(apiUrl)).header("User-Agent", "ExampleDev/LumaClient/" + CLIENT_VERSION + " (https://luma-updates.example)").timeout(Duration.ofSeconds(15)).GET().build();
                        HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

                        if (res.statusCode() >= 200 && res.statusCode() < 300) {
                            JsonArray versions = GSON.fromJson(res.body(), JsonArray.class);
                            if (versions != null && !versions.isEmpty()) {
                                // No ordering or primary-file flag is checked: whichever version
                                // and file come first in the response are installed.
                                JsonObject ver = versions.get(0).getAsJsonObject();
                                var files = ver.getAsJsonArray("files");
                                if (files != null && !files.isEmpty()) {
                                    JsonObject f = files.get(0).getAsJsonObject();
                                    String downloadUrl = f.get("url").getAsString();
                                    String filename = f.get("filename").getAsString();
                                    Path target = modsDir.resolve(filename);

                                    HttpRequest dlReq = HttpRequest.newBuilder(URI.create(downloadUrl)).header("User-Agent", "ExampleDev/LumaClient/" + CLIENT_VERSION + " (https://luma-updates.example)").timeout(Duration.ofSeconds(60)).GET().build();
                                    HttpResponse<InputStream> dlRes = HTTP.send(dlReq, HttpResponse.BodyHandlers.ofInputStream());
                                    if (dlRes.statusCode() >= 200 && dlRes.statusCode() < 300) {
                                        try (InputStream is = dlRes.body()) {
                                            // REPLACE_EXISTING lets a rerun overwrite an existing
                                            // file of the same name instead of failing.
                                            Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                                        }
                                        if (onLog != null) onLog.accept("[FPS Booster] ✓ Zainstalowano: " + filename);
                                        // This continue skips the failure count below; every other
                                        // path out of the try block without an exception falls
                                        // through to it.
                                        continue;
                                    }
                                    // A non-2xx download still carries an open stream body, which
                                    // is closed so the connection is released.
                                    dlRes.body().close();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // An exception marks only this mod as failed and logs its message. A
                        // non-2xx response, empty version list or missing files array instead
                        // reaches the generic failure line below.
                        failed++;
                        if (onLog != null) onLog.accept("[FPS Booster] ✕ Nie pobrano " + m.name + ": " + ex.getMessage());
                        continue;
                    }
                    failed++;
                    if (onLog != null) onLog.accept("[FPS Booster] ✕ Nie pobrano " + m.name + " (" + gameVersion + ", " + loader + ").");
                }
                // Already-installed mods count as successes; with two failures out of seven the
                // summary reports 2 of 7.
                if (onLog != null) onLog.accept(failed == 0
                        ? "[FPS Booster] ✓ Sukces! Kompletny pakiet optymalizacji zainstalowany."
                        : "[FPS Booster] ✕ Błąd: nie zainstalowano " + failed + " z " + total + " modów pakietu.");
                // The final 1.0 is sent even when some mods failed.
                if (onProgress != null) onProgress.accept(1.0);
            } catch (Exception ex) {
                if (onLog != null) onLog.accept("[FPS Booster] ✕ Błąd instalacji pakietu FPS: " + ex.getMessage());
            }
        }, "luma-fps-booster-worker").start();
    }

    public static void cleanLumaClient(Models.Installation inst, Path modsDir, Consumer<String> onLog) {
        deployLumaMod(inst, null, modsDir, onLog);
    }
}
