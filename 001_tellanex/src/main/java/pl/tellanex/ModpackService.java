package pl.tellanex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Instalacja modpacków Modrinth (.mrpack) jako osobnych instalacji. */
public class ModpackService {

    /**
     * Instaluje paczkę .mrpack: instalacja o nazwie {@code title}, z wersją gry i silnikiem z
     * {@code dependencies} indeksu i z własnym folderem gry; pobiera pliki klienta (SHA-1 sprawdzana) do ich
     * ścieżek w tym folderze, potem kopiuje {@code overrides/} i {@code client-overrides/}. Postęp (0..1, opis)
     * idzie do {@code progress} z wątku wywołującego. Instalacji nie dodaje do konfiguracji: to robi wołający.
     */
    public static Models.Installation installMrpack(Path mrpack, String title,
                                                    BiConsumer<Double, String> progress) throws Exception {
        try (ZipFile zip = new ZipFile(mrpack.toFile())) {
            ZipEntry indexEntry = zip.getEntry("modrinth.index.json");
            if (indexEntry == null) throw new IllegalArgumentException("Brak modrinth.index.json w paczce");
            JsonObject index;
            try (InputStreamReader r = new InputStreamReader(zip.getInputStream(indexEntry), StandardCharsets.UTF_8)) {
                index = JsonParser.parseReader(r).getAsJsonObject();
            }
            JsonObject deps = index.getAsJsonObject("dependencies");
            if (deps == null || !deps.has("minecraft"))
                throw new IllegalArgumentException("Brak dependencies.minecraft w modrinth.index.json");
            Models.Installation inst = new Models.Installation(title, deps.get("minecraft").getAsString(),
                    engineOf(deps), title, true);
            Path gameDir = inst.resolveGameDir().toAbsolutePath().normalize();

            List<JsonObject> files = new ArrayList<>();
            if (index.has("files"))
                for (JsonElement el : index.getAsJsonArray("files")) {
                    JsonObject f = el.getAsJsonObject();
                    boolean clientUnsupported = f.has("env")
                            && "unsupported".equals(f.getAsJsonObject("env").get("client").getAsString());
                    if (!clientUnsupported) files.add(f);
                }
            int done = 0;
            for (JsonObject f : files) {
                Path target = inside(gameDir, f.get("path").getAsString());
                Files.createDirectories(target.getParent());
                progress.accept((double) done / files.size(), "Pobieranie " + target.getFileName() + " (" + (done + 1) + "/" + files.size() + ")");
                download(f, target);
                done++;
            }

            progress.accept(1.0, "Kopiowanie plików overrides...");
            for (String dir : List.of("overrides/", "client-overrides/")) { // client-overrides nadpisują overrides
                var entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    if (e.isDirectory() || !e.getName().startsWith(dir)) continue;
                    Path target = inside(gameDir, e.getName().substring(dir.length()));
                    Files.createDirectories(target.getParent());
                    Files.copy(zip.getInputStream(e), target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return inst;
        }
    }

    /** Pobiera plik z pierwszego działającego adresu z {@code downloads}; zła suma SHA-1 lub rozmiar to błąd. */
    private static void download(JsonObject f, Path target) throws IOException {
        long size = f.has("fileSize") ? f.get("fileSize").getAsLong() : -1L;
        String sha1 = f.getAsJsonObject("hashes").get("sha1").getAsString();
        IOException last = new IOException("Brak adresu pobierania dla " + target.getFileName());
        for (JsonElement url : f.getAsJsonArray("downloads")) {
            try {
                LauncherEngine.download(url.getAsString(), target, size, sha1);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /** Ścieżka z paczki rozwiązana w folderze gry; taka, która z niego wychodzi, jest odrzucana. */
    static Path inside(Path gameDir, String path) {
        Path p = gameDir.resolve(path).normalize();
        if (!p.startsWith(gameDir) || p.equals(gameDir))
            throw new IllegalArgumentException("Niedozwolona ścieżka w paczce: " + path);
        return p;
    }

    static Models.Engine engineOf(JsonObject deps) {
        if (deps.has("fabric-loader")) return Models.Engine.FABRIC;
        if (deps.has("neoforge")) return Models.Engine.NEOFORGE;
        if (deps.has("forge")) return Models.Engine.FORGE;
        return Models.Engine.VANILLA;
    }
}
