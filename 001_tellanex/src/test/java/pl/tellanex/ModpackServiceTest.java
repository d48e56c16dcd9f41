/*
 * Builds .mrpack archives on the fly and installs them with ModpackService.installMrpack against
 * the StandIns services. The checks cover the installation's name, version and engine taken from
 * the dependencies, files downloaded and verified by SHA-1, server-only files skipped, and
 * overrides copied into the instance directory. A file whose hash does not match makes the install
 * fail and leaves no file behind.
 */
package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.services.StandIns;

/** Instalacja .mrpack przez ModpackService: pliki z sumą sha1, overrides, silnik z zależności. */
class ModpackServiceTest {
    /**
     * Download URL and real SHA-1 of the latest sodium file, shared by every pack built here.
     */
    static String url, sha1;

    @BeforeAll
    static void file() throws Exception {
        StandIns.start();
        // Fetches the file once and hashes its bytes, so packs can carry a matching lower-case hex
        // sha1.
        url = new ModrinthService().getLatestFileInfo("sodium").url();
        byte[] b = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
    }

    static Path pack(String name, String deps, String fileSha1) throws IOException {
        // The index lists two files: a client file carrying the given sha1, and one marked client
        // unsupported and server required with sha1 x. If the second were downloaded, its hash
        // could not match and the install would fail.
        String index = "{\"formatVersion\":1,\"game\":\"minecraft\",\"name\":\"" + name + "\",\"files\":["
                + "{\"path\":\"mods/sodium.jar\",\"hashes\":{\"sha1\":\"" + fileSha1 + "\"},\"downloads\":[\"" + url + "\"]},"
                + "{\"path\":\"mods/server-only.jar\",\"hashes\":{\"sha1\":\"x\"},\"env\":{\"client\":\"unsupported\",\"server\":\"required\"},"
                + "\"downloads\":[\"" + url + "\"]}],\"dependencies\":" + deps + "}";
        Path p = Files.createTempFile("pack", ".mrpack");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(p))) {
            z.putNextEntry(new ZipEntry("modrinth.index.json"));
            z.write(index.getBytes(StandardCharsets.UTF_8));
            // Entries under overrides/ are expected in the instance directory without that prefix:
            // overrides/config/luma.txt ends up as config/luma.txt.
            z.putNextEntry(new ZipEntry("overrides/config/luma.txt"));
            z.write("ok".getBytes(StandardCharsets.UTF_8));
        }
        return p;
    }

    @Test
    void mrpackBecomesAnIsolatedInstallationWithItsFilesAndOverrides() throws Exception {
        List<String> progress = new CopyOnWriteArrayList<>();
        // The fabric-loader key in the dependencies yields engine FABRIC; progress messages are
        // collected to check that at least one is reported.
        Models.Installation inst = ModpackService.installMrpack(
                pack("Paczka Testowa", "{\"minecraft\":\"1.20.1\",\"fabric-loader\":\"0.16.10\"}", sha1),
                "Paczka Testowa", (p, msg) -> progress.add(msg));
        assertEquals("Paczka Testowa", inst.name);
        assertEquals("1.20.1", inst.version);
        assertEquals(Models.Engine.FABRIC, inst.engine);
        Path dir = inst.resolveGameDir();
        // The space in the pack name becomes an underscore: Paczka Testowa ends up in
        // instances/Paczka_Testowa.
        assertEquals(Models.GAME_DIR.resolve("instances/Paczka_Testowa"), dir);
        assertTrue(Files.exists(dir.resolve("mods/sodium.jar")));
        assertFalse(Files.exists(dir.resolve("mods/server-only.jar")), "pliki tylko dla serwera są pomijane");
        assertEquals("ok", Files.readString(dir.resolve("config/luma.txt")));
        assertFalse(progress.isEmpty());
    }

    @Test
    void engineComesFromTheLoaderDependency() {
        // A neoforge or forge key picks that engine, and minecraft alone gives VANILLA.
        assertEquals(Models.Engine.NEOFORGE, ModpackService.engineOf(deps("{\"minecraft\":\"1.21.1\",\"neoforge\":\"21.1.77\"}")));
        assertEquals(Models.Engine.FORGE, ModpackService.engineOf(deps("{\"minecraft\":\"1.20.1\",\"forge\":\"47.3.0\"}")));
        assertEquals(Models.Engine.VANILLA, ModpackService.engineOf(deps("{\"minecraft\":\"1.21.4\"}")));
    }

    @Test
    void aFileWhoseSha1DiffersIsRefusedAndRemoved() throws Exception {
        // Same pack, except the client file carries a checksum that the downloaded bytes do not
        // match.
        Path mrpack = pack("Zla Paczka", "{\"minecraft\":\"1.21.4\"}", "0".repeat(40));
        assertThrows(IOException.class, () -> ModpackService.installMrpack(mrpack, "Zla Paczka", (p, m) -> {}));
        // The mismatching download must be deleted, not left in the mods folder.
        assertFalse(Files.exists(Models.GAME_DIR.resolve("instances/Zla_Paczka/mods/sodium.jar")));
    }

    private static JsonObject deps(String json) { return JsonParser.parseString(json).getAsJsonObject(); }
}
