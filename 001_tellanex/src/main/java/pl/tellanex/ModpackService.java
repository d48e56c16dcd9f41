/*
 * Unpacks a .mrpack zip into a new Installation. It reads modrinth.index.json and builds the
 * installation from that file's dependencies. It then downloads each listed file that the client
 * does not mark unsupported into the game directory, and copies the overrides/ entries over the
 * result. Every target path goes through inside(), which rejects paths that leave the game
 * directory. Progress is reported as a fraction in 0..1 with a Polish message.
 */
package pl.tellanex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Instalacja modpacków Modrinth (.mrpack) jako osobnych instalacji. */
public class ModpackService {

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
            // The title serves as both the name and the mod-folder name, and the final true gives
            // the installation its own game directory. A pack declaring both fabric-loader and
            // forge gets FABRIC, because of the order in engineOf.
            Models.Installation inst = new Models.Installation(title, deps.get("minecraft").getAsString(),
                    engineOf(deps), title, true);
            Path gameDir = inst.resolveGameDir();

            var files = index.has("files") ? index.getAsJsonArray("files") : new com.google.gson.JsonArray();
            int done = 0;
            for (JsonElement el : files) {
                JsonObject f = el.getAsJsonObject();
                // The counter advances before the skip check, so skipped entries still move the
                // progress fraction; for example, the 3rd of 4 entries reports 0.75.
                done++;
                if (f.has("env") && "unsupported".equals(f.getAsJsonObject("env").get("client").getAsString())) continue;
                Path target = inside(gameDir, f.get("path").getAsString());
                Files.createDirectories(target.getParent());
                progress.accept((double) done / files.size(), "Pobieranie " + target.getFileName() + " (" + done + "/" + files.size() + ")");
                LauncherEngine.download(f.getAsJsonArray("downloads").get(0).getAsString(), target,
                        f.has("fileSize") ? f.get("fileSize").getAsLong() : -1L,
                        f.getAsJsonObject("hashes").get("sha1").getAsString());
            }

            progress.accept(1.0, "Kopiowanie plików overrides...");
            var entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (e.isDirectory() || !e.getName().startsWith("overrides/")) continue;
                // Overrides are copied after the downloads with REPLACE_EXISTING, so a file
                // present in both places ends up as the override copy.
                Path target = inside(gameDir, e.getName().substring("overrides/".length()));
                Files.createDirectories(target.getParent());
                Files.copy(zip.getInputStream(e), target, StandardCopyOption.REPLACE_EXISTING);
            }
            return inst;
        }
    }

    /** Ścieżka z paczki w katalogu gry instalacji; taka, która z niego wychodzi, jest odrzucana. */
    private static Path inside(Path gameDir, String path) {
        Path target = gameDir.resolve(path).normalize();
        // The path is resolved against gameDir and normalized before the prefix check, so a pack
        // path such as ../x ends up above gameDir and is refused.
        if (!target.startsWith(gameDir.normalize())) throw new IllegalArgumentException("Ścieżka poza katalogiem gry w paczce: " + path);
        return target;
    }

    /**
     * The keys are checked in this order, so fabric-loader wins over neoforge and forge; with none
     * of the three keys present the pack counts as VANILLA.
     */
    static Models.Engine engineOf(JsonObject deps) {
        if (deps.has("fabric-loader")) return Models.Engine.FABRIC;
        if (deps.has("neoforge")) return Models.Engine.NEOFORGE;
        if (deps.has("forge")) return Models.Engine.FORGE;
        return Models.Engine.VANILLA;
    }
}
