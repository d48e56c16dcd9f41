/*
 * Chooses a Java major version for a game version string, finds a java.exe under runtime/java{N},
 * and when none exists downloads the latest Windows x64 JRE zip from the Adoptium API, extracts it
 * and deletes the archive. getJavaExeForMinecraft chains these steps: map, check, download if
 * needed, then search again. Progress reaches the caller as a fraction: 0 to 0.05 for metadata,
 * 0.05 to 0.75 for the download, 0.75 to 0.99 for extraction and 1.0 when done. All members are
 * static and blocking, and they share state only through the runtime directory on disk.
 */
package pl.tellanex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Pobiera i zarządza wbudowanymi środowiskami JRE przez Adoptium API.
 *
 * Mapowanie MC version → Java version:
 *   do 1.16.x      → Java 8
 *   1.17+          → Java 17 (1.17 wymaga Javy 16+)
 *   1.20.5+/1.20.6 → Java 21
 *   1.21.x         → Java 21
 *
 * JRE pobierane do: runtime/java{N}/ w katalogu gry
 */
public class JavaRuntimeManager {

    private static final Path   RUNTIME_DIR = Models.GAME_DIR.resolve("runtime");
    /**
     * The major version fills %d. The OS and architecture are fixed, so any JRE fetched here has a
     * bin/java.exe.
     */
    private static final String ADOPTIUM_API =
            "https://api.adoptium.net/v3/assets/latest/%d/hotspot" +
            "?architecture=x64&image_type=jre&os=windows&vendor=eclipse";

    // ── Mapowanie MC → Java ───────────────────────────────────────

    public static int mapRequiredJava(String mcVersion) {
        // Only minor and patch decide the result. "1.16.5" gives 8, "1.20.4" gives 17, "1.20.6"
        // gives 21 and "1.21" gives 21. Any parse failure gives 21, for example a non-numeric part
        // such as "5-pre1" or a null input.
        try {
            int[] parts = parseMcVersion(mcVersion);
            int major = parts[0], minor = parts[1], patch = parts[2];
            if (minor > 20)                      return 21;
            if (minor == 20 && patch >= 5)       return 21;
            if (minor < 17)                      return 8;
            return 17;
        } catch (Exception e) {
            return 21;
        }
    }

    private static int[] parseMcVersion(String v) {
        // Missing parts default to 1, 0 and 0, so "1.18" parses as 1.18.0.
        String[] parts = v.split("\\.");
        int major = parts.length > 0 ? Integer.parseInt(parts[0]) : 1;
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        return new int[]{major, minor, patch};
    }

    // ── Szukanie lokalnego JRE ────────────────────────────────────

    /** Szuka java.exe pobranego przez nas (w runtime/java{N}/ lub jego bezpośrednich podkatalogach). */
    public static Path findLocalJavaExe(int javaVersion) {
        Path javaDir = RUNTIME_DIR.resolve("java" + javaVersion);
        // Returns null when no JRE for this version was ever unpacked here.
        if (!Files.exists(javaDir)) return null;

        // Bezpośrednia ścieżka: runtime/java17/bin/java.exe
        Path direct = javaDir.resolve("bin").resolve("java.exe");
        if (Files.exists(direct)) return direct;

        // Rozpakowane JRE w podkatalogu
        try (Stream<Path> s = Files.list(javaDir)) {
            // The first subdirectory with bin/java.exe wins. Files.list gives no fixed order, and
            // any listing error yields null.
            return s.filter(Files::isDirectory)
                    .map(sub -> sub.resolve("bin").resolve("java.exe"))
                    .filter(Files::exists)
                    .findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Sprawdza czy lokalny JRE dla danej wersji jest dostępny. */
    public static boolean isJavaInstalled(int javaVersion) {
        return findLocalJavaExe(javaVersion) != null;
    }

    // ── Pobieranie JRE z Adoptium ─────────────────────────────────

    @FunctionalInterface
    public interface ProgressCallback {
        /** fraction: 0.0–1.0, msg: etykieta UI */
        void update(double fraction, String msg);
    }

    /**
     * Pobiera JRE {@code javaVersion} z Adoptium API i rozpakowuje.
     * Operacja blokująca — wywołuj w wątku tła!
     *
     * @throws Exception jeśli brak internetu lub błąd rozpakowania
     */
    public static void downloadJre(int javaVersion, ProgressCallback progress) throws Exception {
        progress.update(0.0, "Pobieranie informacji o JRE " + javaVersion + "…");

        // 1. Zapytaj Adoptium API o URL paczki
        String apiUrl = String.format(ADOPTIUM_API, javaVersion);
        String json   = httpGet(apiUrl, 10_000);

        // Only the first element of the returned array is used as the release.
        JsonArray releases  = JsonParser.parseString(json).getAsJsonArray();
        if (releases.isEmpty())
            throw new IOException("Adoptium API nie zwróciło żadnego wydania dla Java " + javaVersion);

        JsonObject release  = releases.get(0).getAsJsonObject();
        JsonObject binary   = release.getAsJsonObject("binary");
        JsonObject pkg      = binary.getAsJsonObject("package");
        String downloadUrl  = pkg.get("link").getAsString();
        String filename     = pkg.get("name").getAsString();
        // A missing size becomes -1. humanSize then prints "?" and downloadFile falls back to the
        // Content-Length header.
        long totalBytes     = pkg.has("size") ? pkg.get("size").getAsLong() : -1;

        progress.update(0.05, "Pobieranie JRE " + javaVersion + " (" +
                humanSize(totalBytes) + ")…");

        // 2. Pobierz ZIP
        Path runtimeDir = RUNTIME_DIR.resolve("java" + javaVersion);
        Files.createDirectories(runtimeDir);
        // The archive is saved inside the target directory and deleted after extraction.
        Path zipPath = runtimeDir.resolve(filename);

        downloadFile(downloadUrl, zipPath, totalBytes, (done, total) -> {
            // The download fills 70% of the bar. At half of the bytes the value is 0.05 + 0.5 ×
            // 0.70 = 0.40. With an unknown total the bar stays at 0.05 while the byte count still
            // updates.
            double frac = total > 0 ? (double) done / total : 0;
            progress.update(0.05 + frac * 0.70,
                    "Pobieranie JRE " + javaVersion + ": " +
                    humanSize(done) + (total > 0 ? " / " + humanSize(total) : ""));
        });

        progress.update(0.75, "Rozpakowywanie JRE " + javaVersion + "…");

        // 3. Rozpakuj ZIP
        unzip(zipPath, runtimeDir, progress);

        // 4. Usuń zip
        Files.deleteIfExists(zipPath);

        // The same search as findLocalJavaExe confirms the result. Its subdirectory scan covers
        // archives that wrap the JRE in one top-level folder.
        Path javaExe = findLocalJavaExe(javaVersion);
        if (javaExe == null)
            throw new IOException(
                    "Rozpakowywanie zakończone, ale java.exe nie znaleziono w " + runtimeDir);

        progress.update(1.0, "✓ JRE " + javaVersion + " gotowe: " + javaExe);
    }

    /**
     * Zwraca ścieżkę do java.exe dla danej wersji MC.
     * Jeśli lokalna wersja nie istnieje → pobiera ją najpierw.
     * Operacja blokująca!
     */
    public static Path getJavaExeForMinecraft(String mcVersion, ProgressCallback progress)
            throws Exception {
        int javaVer = mapRequiredJava(mcVersion);
        progress.update(0.0, "Sprawdzanie JRE " + javaVer + "…");

        if (!isJavaInstalled(javaVer)) {
            progress.update(0.0, "JRE " + javaVer + " nie znaleziono — pobieranie…");
            downloadJre(javaVer, progress);
        } else {
            progress.update(1.0, "JRE " + javaVer + " gotowe.");
        }

        // Searched again after a download, since downloadJre does not return the path.
        Path exe = findLocalJavaExe(javaVer);
        if (exe == null)
            throw new IOException("Nie można znaleźć java.exe po instalacji JRE " + javaVer);
        return exe;
    }

    // ── HTTP helpers ──────────────────────────────────────────────

    private static String httpGet(String urlStr, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "LumaClient/5.0.0");
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.connect();
        // Any status other than 200 throws, including redirects that the connection does not
        // follow itself.
        if (conn.getResponseCode() != 200)
            throw new IOException("HTTP " + conn.getResponseCode() + " dla " + urlStr);
        try (InputStream is = conn.getInputStream()) {
            return new String(is.readAllBytes());
        }
    }

    @FunctionalInterface
    private interface DownloadProgress {
        void update(long downloaded, long total);
    }

    private static void downloadFile(String urlStr, Path target, long expectedBytes,
                                     DownloadProgress progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestProperty("User-Agent", "LumaClient/5.0.0");
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        conn.connect();

        // A positive size from the API takes priority. Otherwise the header value is used, and
        // that can be -1 when the server does not send one.
        long total = expectedBytes > 0 ? expectedBytes
                                       : conn.getContentLengthLong();
        try (InputStream in  = conn.getInputStream();
             OutputStream out = Files.newOutputStream(target)) {
            byte[] buf = new byte[65536];
            int read;
            long downloaded = 0;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                downloaded += read;
                // The callback fires after every chunk of up to 64 KiB written.
                progress.update(downloaded, total);
            }
        } finally {
            conn.disconnect();
        }
    }

    // ── Rozpakowywanie ZIP ────────────────────────────────────────

    private static void unzip(Path zipFile, Path destDir, ProgressCallback progress)
            throws IOException {
        // processed counts uncompressed bytes written, and its estimate is compared with three
        // times the zip size.
        long zipSize = java.nio.file.Files.size(zipFile);
        long processed = 0;

        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(
                        java.nio.file.Files.newInputStream(zipFile), 131072))) {
            ZipEntry entry;
            byte[] buf = new byte[65536];
            while ((entry = zis.getNextEntry()) != null) {
                // Names such as ../x normalize outside destDir and fail startsWith, which aborts
                // extraction with an IOException.
                Path outPath = destDir.resolve(entry.getName()).normalize();
                // Ochrona przed zip slip
                if (!outPath.startsWith(destDir))
                    throw new IOException("Niebezpieczna ścieżka w archiwum: " + entry.getName());

                if (entry.isDirectory()) {
                    java.nio.file.Files.createDirectories(outPath);
                } else {
                    // Parents are created here because file entries can come before, or without,
                    // their directory entries.
                    java.nio.file.Files.createDirectories(outPath.getParent());
                    // newOutputStream truncates existing files, so extracting over an earlier
                    // install replaces them.
                    try (OutputStream out = java.nio.file.Files.newOutputStream(outPath)) {
                        int read;
                        while ((read = zis.read(buf)) != -1) {
                            out.write(buf, 0, read);
                            processed += read;
                        }
                    }
                }

                // The value is capped at 1 and scaled into 0.75 to 0.99. For example, a 40 MB zip
                // with 60 MB written gives 60/120 = 0.5, shown as 0.87.
                double frac = zipSize > 0 ? Math.min(1.0, (double) processed / (zipSize * 3)) : 0;
                progress.update(0.75 + frac * 0.24,
                        "Rozpakowywanie: " + entry.getName());
                zis.closeEntry();
            }
        }
    }

    // ── Utility ───────────────────────────────────────────────────

    private static String humanSize(long bytes) {
        // Negative sizes print "?". The steps are binary, so 1536 prints as 1.5 KB, with the
        // decimal mark from the default locale.
        if (bytes < 0) return "?";
        if (bytes < 1024)             return bytes + " B";
        if (bytes < 1024 * 1024)      return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / 1_048_576.0);
        return String.format("%.2f GB", bytes / 1_073_741_824.0);
    }

    /** Status dla UI — co się stanie przy uruchomieniu danej wersji MC. */
    public static String getRuntimeStatus(String mcVersion) {
        int v = mapRequiredJava(mcVersion);
        boolean installed = isJavaInstalled(v);
        Path exe = installed ? findLocalJavaExe(v) : null;
        if (installed && exe != null)
            return "✓ JRE " + v + " — " + exe.getParent().getParent().getFileName();
        // The ~60 MB figure is fixed text and is not computed.
        return "⚠ JRE " + v + " — do pobrania (~60 MB)";
    }
}
