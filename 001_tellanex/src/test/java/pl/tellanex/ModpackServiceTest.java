package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.services.StandIns;

/** Instalacja modpacków .mrpack (ModpackService) na paczkach z usługi zastępczej Modrinth i na paczkach zrobionych tu. */
class ModpackServiceTest {

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
    }

    /** Pobiera .mrpack najnowszej wersji modpacka z usługi zastępczej. */
    static Path standInMrpack(String slug) throws Exception {
        Path p = Files.createTempFile("pack-", ".mrpack");
        LauncherEngine.download(new ModrinthService().getLatestModpackMrpackUrl(slug), p, -1, null);
        return p;
    }

    static String sha1(Path p) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(p)));
    }

    /** Paczka .mrpack z podanym indeksem i wpisami (ścieżka → treść). */
    static Path mrpack(String index, Map<String, String> entries) throws IOException {
        Path p = Files.createTempFile("made-", ".mrpack");
        try (OutputStream o = Files.newOutputStream(p); ZipOutputStream z = new ZipOutputStream(o)) {
            if (index != null) {
                z.putNextEntry(new ZipEntry("modrinth.index.json"));
                z.write(index.getBytes(StandardCharsets.UTF_8));
            }
            for (var e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static String file(String path, String sha1, String env, String... urls) {
        return "{\"path\":\"" + path + "\",\"hashes\":{\"sha1\":\"" + sha1 + "\"}," + (env == null ? "" : "\"env\":{\"client\":\"" + env + "\",\"server\":\"required\"},")
                + "\"downloads\":[\"" + String.join("\",\"", urls) + "\"]}";
    }

    static String index(String deps, String... files) {
        return "{\"formatVersion\":1,\"game\":\"minecraft\",\"versionId\":\"1\",\"name\":\"x\",\"files\":[" + String.join(",", files)
                + "],\"dependencies\":{" + deps + "}}";
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void standInModpackBecomesItsOwnInstallation() throws Exception {
        Path pack = standInMrpack("fabulously-optimized");
        deleteTree(Models.GAME_DIR.resolve("instances/FO_Test"));
        List<Double> progress = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        Models.Installation inst = ModpackService.installMrpack(pack, "FO Test", (p, m) -> { progress.add(p); messages.add(m); });

        assertEquals("FO Test", inst.name);
        assertEquals("1.21.4", inst.version);
        assertEquals(Models.Engine.FABRIC, inst.engine);
        assertTrue(inst.isolateGameDir);
        Path gameDir = Models.GAME_DIR.resolve("instances/FO_Test");
        assertEquals(gameDir, inst.resolveGameDir());
        assertEquals(gameDir.resolve("mods"), LauncherEngine.getModsDir(inst));

        // każdy plik klienta z indeksu leży pod swoją ścieżką, z sumą SHA-1 z indeksu
        Map<String, String> expected = new TreeMap<>();
        try (ZipFile z = new ZipFile(pack.toFile())) {
            JsonObject idx = JsonParser.parseString(new String(z.getInputStream(z.getEntry("modrinth.index.json")).readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement f : idx.getAsJsonArray("files"))
                expected.put(f.getAsJsonObject().get("path").getAsString(),
                        f.getAsJsonObject().getAsJsonObject("hashes").get("sha1").getAsString());
        }
        assertEquals(7, expected.size());
        for (var e : expected.entrySet()) assertEquals(e.getValue(), sha1(gameDir.resolve(e.getKey())), e.getKey());
        try (Stream<Path> mods = Files.list(gameDir.resolve("mods"))) {
            assertEquals(7, mods.count());
        }
        // overrides/ skopiowane do folderu gry
        assertEquals("Fabulously Optimized 6.4.0+1.21.4 for Minecraft 1.21.4\n",
                Files.readString(gameDir.resolve("config/fabulously-optimized.txt")));
        // postęp: rośnie do 1.0, z opisem każdego pliku
        assertEquals(8, progress.size());
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1), progress.toString());
        assertEquals(1.0, progress.get(progress.size() - 1));
        assertTrue(messages.get(0).startsWith("Pobieranie ") && messages.get(0).endsWith("(1/7)"), messages.get(0));
    }

    @Test
    void engineAndVersionComeFromDependencies() throws Exception {
        Models.Installation neo = ModpackService.installMrpack(standInMrpack("neo-essentials"), "Neo Test", (p, m) -> {});
        assertEquals(Models.Engine.NEOFORGE, neo.engine);
        assertEquals("1.21.4", neo.version);
        Models.Installation forge = ModpackService.installMrpack(standInMrpack("forge-basics"), "Forge Test", (p, m) -> {});
        assertEquals(Models.Engine.FORGE, forge.engine);
        assertEquals("1.20.1", forge.version);
        assertTrue(Files.exists(forge.resolveGameDir().resolve("mods/modernfix-5.20.2+1.20.1.jar")));

        Models.Installation vanilla = ModpackService.installMrpack(
                mrpack(index("\"minecraft\":\"1.20.1\""), Map.of("overrides/options.txt", "fov:90\n")), "Vanilla Pack", (p, m) -> {});
        assertEquals(Models.Engine.VANILLA, vanilla.engine);
        assertEquals("1.20.1", vanilla.version);
        assertEquals("fov:90\n", Files.readString(vanilla.resolveGameDir().resolve("options.txt")));

        assertEquals(Models.Engine.FABRIC, ModpackService.engineOf(JsonParser.parseString(
                "{\"minecraft\":\"1.21.4\",\"fabric-loader\":\"0.16.9\"}").getAsJsonObject()));
        assertEquals(Models.Engine.NEOFORGE, ModpackService.engineOf(JsonParser.parseString(
                "{\"minecraft\":\"1.21.4\",\"neoforge\":\"21.4.135\"}").getAsJsonObject()));
        assertEquals(Models.Engine.FORGE, ModpackService.engineOf(JsonParser.parseString(
                "{\"minecraft\":\"1.20.1\",\"forge\":\"47.3.0\"}").getAsJsonObject()));
        assertEquals(Models.Engine.VANILLA, ModpackService.engineOf(JsonParser.parseString(
                "{\"minecraft\":\"1.20.1\",\"quilt-loader\":\"0.27.0\"}").getAsJsonObject()));
    }

    @Test
    void indexRulesClientFilesMirrorsAndOverrides() throws Exception {
        ModrinthService.VersionFileInfo sodium = new ModrinthService().getLatestFileInfo("sodium", "fabric", "1.21.4");
        ModrinthService.VersionFileInfo lithium = new ModrinthService().getLatestFileInfo("lithium", "fabric", "1.21.4");
        String dead = "https://cdn.modrinth.com/data/none/versions/none/missing.jar";
        Path pack = mrpack(index("\"minecraft\":\"1.21.4\",\"fabric-loader\":\"0.16.9\"",
                        file("mods/sodium.jar", sodium.sha1(), "required", dead, sodium.url()), // pierwszy adres nie działa
                        file("mods/server-only.jar", lithium.sha1(), "unsupported", lithium.url()),
                        file("mods/lithium.jar", lithium.sha1(), null, lithium.url())),
                Map.of("overrides/config/a.txt", "overrides\n", "client-overrides/config/a.txt", "client\n",
                        "overrides/config/b.txt", "b\n"));
        Models.Installation inst = ModpackService.installMrpack(pack, "Rules Pack", (p, m) -> {});
        Path dir = inst.resolveGameDir();
        assertEquals(sodium.sha1(), sha1(dir.resolve("mods/sodium.jar")));
        assertEquals(lithium.sha1(), sha1(dir.resolve("mods/lithium.jar")));
        assertFalse(Files.exists(dir.resolve("mods/server-only.jar")), "plik z env.client=unsupported pominięty");
        assertEquals("client\n", Files.readString(dir.resolve("config/a.txt")), "client-overrides nadpisują overrides");
        assertEquals("b\n", Files.readString(dir.resolve("config/b.txt")));
    }

    @Test
    void fileWhoseSha1DiffersIsRefusedAndRemoved() throws Exception {
        ModrinthService.VersionFileInfo sodium = new ModrinthService().getLatestFileInfo("sodium", "fabric", "1.21.4");
        Path pack = mrpack(index("\"minecraft\":\"1.21.4\",\"fabric-loader\":\"0.16.9\"",
                file("mods/sodium.jar", "0".repeat(40), null, sodium.url())), Map.of());
        IOException e = assertThrows(IOException.class, () -> ModpackService.installMrpack(pack, "Bad Sum", (p, m) -> {}));
        assertEquals("Nieprawidłowa suma kontrolna pliku: sodium.jar", e.getMessage());
        assertFalse(Files.exists(Models.GAME_DIR.resolve("instances/Bad_Sum/mods/sodium.jar")));
    }

    @Test
    void malformedPacksAreRefused() throws Exception {
        assertEquals("Brak modrinth.index.json w paczce", assertThrows(IllegalArgumentException.class,
                () -> ModpackService.installMrpack(mrpack(null, Map.of("overrides/a.txt", "a")), "No Index", (p, m) -> {})).getMessage());
        assertEquals("Brak dependencies.minecraft w modrinth.index.json", assertThrows(IllegalArgumentException.class,
                () -> ModpackService.installMrpack(mrpack(index("\"fabric-loader\":\"0.16.9\""), Map.of()), "No Game", (p, m) -> {})).getMessage());

        ModrinthService.VersionFileInfo sodium = new ModrinthService().getLatestFileInfo("sodium", "fabric", "1.21.4");
        Path escaping = mrpack(index("\"minecraft\":\"1.21.4\"", file("../../escaped.jar", sodium.sha1(), null, sodium.url())), Map.of());
        assertEquals("Niedozwolona ścieżka w paczce: ../../escaped.jar", assertThrows(IllegalArgumentException.class,
                () -> ModpackService.installMrpack(escaping, "Escape", (p, m) -> {})).getMessage());
        assertFalse(Files.exists(Models.GAME_DIR.resolve("escaped.jar")));
        Path escapingOverride = mrpack(index("\"minecraft\":\"1.21.4\""), Map.of("overrides/../../escaped.txt", "x"));
        assertThrows(IllegalArgumentException.class, () -> ModpackService.installMrpack(escapingOverride, "Escape", (p, m) -> {}));
        assertFalse(Files.exists(Models.GAME_DIR.resolve("escaped.txt")));
    }
}
