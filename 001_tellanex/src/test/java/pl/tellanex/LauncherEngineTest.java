/*
 * Runs LauncherEngine end to end against the StandIns services and asserts on the log lines it
 * collects. The checks cover game arguments, output specific to each loader, cached manifests,
 * downloads refused for a bad checksum or a cut connection, cleanup of asset markers and natives,
 * and the Java version chosen for each game version. @BeforeAll empties the versions directory, so
 * a manifest has to be fetched before a later launch can report the cache. Every launch goes
 * through the launch helper, which blocks until the game exits and requires exit code 0.
 */
package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.services.StandIns;

/** Ścieżki uruchamiania gry przez LauncherEngine na usługach zastępczych (stubs/services). */
class LauncherEngineTest {

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
        // świeży stan: bez profili i manifestów z poprzednich uruchomień
        Path versions = Models.GAME_DIR.resolve("versions");
        // Deletes the deepest paths first, because File.delete fails on a non-empty directory;
        // failed deletes are ignored.
        if (Files.exists(versions))
            try (Stream<Path> s = Files.walk(versions)) {
                s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    /** Uruchamia instalację i zwraca log gry (stand-in gry wypisuje argumenty JVM i uruchomienia). */
    static String launch(Models.Installation inst, boolean lumaClient) throws Exception {
        // Delegates with no extra JVM arguments.
        return launch(inst, lumaClient, "");
    }

    static String launch(Models.Installation inst, boolean lumaClient, String jvmArgs) throws Exception {
        // The Luma flag and the accent colour set here show up later as --add-opens and
        // -Dlumaclient.accent=#ff5500 on the JVM command line.
        Models.Config cfg = new Models.Config();
        cfg.lumaClientEnabled = lumaClient;
        cfg.accentColor = "#ff5500";
        // The engine writes lines through log::add while this thread waits on the latch, so the
        // list must tolerate concurrent adds.
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch exited = new CountDownLatch(1);
        // The first two callbacks do nothing; only the log lines are kept.
        LauncherEngine eng = new LauncherEngine(s -> {}, (p, b) -> {}, log::add);
        eng.setConfig(cfg);
        eng.setWindowSize(1280, 720);
        // The extra arguments always begin with -Dstandin.frames=2, which assertCommonArgs
        // expects, and the caller's flags follow after a space.
        eng.setExtraJvmArgs("-Dstandin.frames=2 " + jvmArgs);
        eng.setOnGameExit(exited::countDown);
        // The offline login for Tester and the value 1536 supply the --username, --uuid and
        // -Xmx1536m values that assertCommonArgs checks. An IOException thrown here reaches the
        // caller before any wait, and the refusal test relies on that.
        eng.launchGame(AuthService.loginOffline("Tester"), inst, 1536);
        // Waits up to 120 s for the exit callback.
        assertTrue(exited.await(120, TimeUnit.SECONDS), "gra się nie zakończyła");
        String all = String.join("\n", log);
        // Only a clean exit passes, and the whole log becomes the failure message.
        assertTrue(all.contains("[GAME] Exit code: 0"), all);
        return all;
    }

    private static void assertCommonArgs(String log) {
        assertTrue(log.contains("--username Tester"));
        assertTrue(log.contains("--uuid " + AuthService.loginOffline("Tester").getUuidNoDashes()));
        // Both directories are expected as absolute paths under GAME_DIR.
        assertTrue(log.contains("--gameDir " + Models.GAME_DIR.toAbsolutePath()));
        assertTrue(log.contains("--assetsDir " + Models.GAME_DIR.resolve("assets").toAbsolutePath()));
        assertTrue(log.contains("--width 1280") && log.contains("--height 720"));
        assertTrue(log.contains("-Xmx1536m") && log.contains("-Dstandin.frames=2"));
    }

    @Test
    void fabricLaunchWithLumaClient() throws Exception {
        String log = launch(new Models.Installation("Fabric", "1.21.4", Models.Engine.VANILLA), true);
        assertCommonArgs(log);
        assertTrue(log.contains("--assetIndex 19"));
        assertTrue(log.contains("[Knot] Fabric Loader stand-in"), "główna klasa Fabric (KnotClient)");
        // With the Luma client on, the JVM gets --add-opens and the accent property taken from the
        // config.
        assertTrue(log.contains("--add-opens") && log.contains("-Dlumaclient.accent=#ff5500"));
        // Fabric API is expected in the mods folder that getModsDir resolves for this
        // installation.
        try (Stream<Path> mods = Files.list(LauncherEngine.getModsDir(new Models.Installation("Fabric", "1.21.4", Models.Engine.VANILLA)))) {
            assertTrue(mods.anyMatch(p -> p.getFileName().toString().startsWith("fabric-api")), "Fabric API w folderze modów");
        }
        // Any .so file in the shared natives directory shows that native libraries were extracted.
        try (Stream<Path> natives = Files.list(Models.GAME_DIR.resolve("natives"))) {
            assertTrue(natives.anyMatch(p -> p.getFileName().toString().endsWith(".so")), "rozpakowane natywne biblioteki Linuksa");
        }
        // drugie uruchomienie korzysta z manifestu w cache
        assertTrue(launch(new Models.Installation("Fabric", "1.21.4", Models.Engine.VANILLA), true)
                .contains("Wczytano manifest wersji z cache"));
    }

    @Test
    void vanillaLaunchWithoutFabric() throws Exception {
        String log = launch(new Models.Installation("Vanilla", "1.21.1", Models.Engine.VANILLA), false);
        assertCommonArgs(log);
        assertTrue(log.contains("[Minecraft] stand-in client 1.21.1"));
        // With the Luma client off and the VANILLA engine, neither the Knot output nor the accent
        // property may appear.
        assertFalse(log.contains("[Knot]") || log.contains("-Dlumaclient.accent"), "bez Fabric");
    }

    @Test
    void zgcPresetReplacesBuiltInCollector() throws Exception {
        // The preset must replace the built-in G1 flag rather than sit beside it, because the JVM
        // refuses to start with two collectors selected.
        String log = launch(new Models.Installation("ZGC", "1.21.4", Models.Engine.VANILLA), false,
                "-XX:+UseZGC -XX:+ZUncommit -XX:ZUncommitDelay=30");
        assertTrue(log.contains("-XX:+UseZGC") && !log.contains("-XX:+UseG1GC"), log);
    }

    @Test
    void java8LaunchLeavesOutDoubleDashOptions() throws Exception {
        // Version 1.16.5 maps to Java 8 (see the last test), which does not accept options that
        // begin with --. Only the JVM arguments line is checked, because the game arguments
        // legitimately use --.
        String jvm = launch(new Models.Installation("Stara Fabric", "1.16.5", Models.Engine.VANILLA), true)
                .lines().filter(l -> l.contains("JVM arguments:")).findFirst().orElseThrow();
        assertFalse(jvm.contains("--enable-native-access") || jvm.contains("--add-opens"), jvm);
        assertTrue(jvm.contains("-XX:+UseG1GC"), jvm);
    }

    @Test
    void forgeLaunchRunsInstallerHeadless() throws Exception {
        // The Forge installer must run before launch and exit with code 0; --launchTarget is
        // expected while Knot output is not.
        String log = launch(new Models.Installation("Forge", "1.20.1", Models.Engine.FORGE), true);
        assertCommonArgs(log);
        assertTrue(log.contains("[FORGE] Wybrana wersja Forge: 47.3.0"), "wersja rekomendowana z promotions");
        assertTrue(log.contains("[INSTALLER] Kod wyjścia: 0"));
        assertTrue(log.contains("--launchTarget") && !log.contains("[Knot]"), "własny loader, nie Fabric");
    }

    @Test
    void neoForgeLaunchRunsInstallerHeadless() throws Exception {
        // Same path as Forge; the version checked is the newest stable NeoForge build that the
        // services offer for 1.21.4.
        String log = launch(new Models.Installation("NeoForge", "1.21.4", Models.Engine.NEOFORGE), true);
        assertCommonArgs(log);
        assertTrue(log.contains("[NEOFORGE] Wybrana wersja NeoForge: 21.4.135"), "najnowsza stabilna dla 1.21.4");
        assertTrue(log.contains("--launchTarget") && !log.contains("[Knot]"), "własny loader, nie Fabric");
    }

    @Test
    void unknownVersionAndBadChecksumAreRefused() throws Exception {
        // An unknown version makes launchGame throw an IOException whose message names that
        // version, before any game starts.
        IOException e = assertThrows(IOException.class,
                () -> launch(new Models.Installation("Zła", "1.99", Models.Engine.VANILLA), false));
        assertEquals("Nie znaleziono wersji: 1.99", e.getMessage());

        // The target already exists, so the assertion below proves that download deletes it after
        // the checksum mismatch.
        Path target = Files.createTempFile("manifest", ".json");
        // Passes a 40-character checksum that the fetched manifest is expected not to match.
        assertThrows(IOException.class, () -> LauncherEngine.download(
                "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", target, -1, "0".repeat(40)));
        assertFalse(Files.exists(target), "plik z błędną sumą jest usuwany");

        // połączenie zerwane w trakcie pobierania biblioteki: urwany plik nie zostaje
        HttpServer cut = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cut.createContext("/", x -> { x.sendResponseHeaders(200, 1000); x.getResponseBody().write(new byte[10]); x.close(); });
        cut.start();
        try {
            Path lib = Files.createTempFile("lib", ".jar");
            // No checksum is given (null), so the failure has to come from the short body itself.
            assertThrows(IOException.class, () -> LauncherEngine.download(
                    "http://localhost:" + cut.getAddress().getPort() + "/lib.jar", lib, -1, null));
            assertFalse(Files.exists(lib));
        } finally {
            // Stops at once, so the port is freed even when an assertion fails.
            cut.stop(0);
        }
    }

    @Test
    void assetThatFailsLeavesNoMarkerAndStaleNativesAreCleared() throws Exception {
        // Deleting the marker first means its absence afterwards shows this launch did not write
        // it. The index lists one object the asset server is expected not to have.
        Path indexes = Files.createDirectories(Models.GAME_DIR.resolve("assets/indexes"));
        Files.deleteIfExists(indexes.resolve("1.16.complete"));
        Files.writeString(indexes.resolve("1.16.json"), "{\"objects\":{\"brak.ogg\":{\"hash\":\"" + "ab".repeat(20) + "\",\"size\":1}}}");
        // A native library from another version, left in the shared natives directory.
        Path stale = Files.createDirectories(Models.GAME_DIR.resolve("natives")).resolve("libinna-wersja.so");
        Files.writeString(stale, "stara natywna biblioteka");
        // The launch must still exit with code 0 even though one asset could not be fetched.
        launch(new Models.Installation("Stara", "1.16.5", Models.Engine.VANILLA), false);
        assertFalse(Files.exists(indexes.resolve("1.16.complete")), "brakujący asset dociągnie następne uruchomienie");
        assertFalse(Files.exists(stale), "natywne biblioteki innej wersji usunięte przed rozpakowaniem");
    }

    @Test
    void requiredJavaFollowsMinecraftVersion() {
        // 1.16.5 maps to 8; 1.17.1 and 1.20.4 map to 17; 1.20.5 and 1.21.4 map to 21; the snapshot
        // id 24w14a also maps to 21.
        assertEquals(8, JavaRuntimeManager.mapRequiredJava("1.16.5"));
        assertEquals(17, JavaRuntimeManager.mapRequiredJava("1.17.1"));
        assertEquals(17, JavaRuntimeManager.mapRequiredJava("1.20.4"));
        assertEquals(21, JavaRuntimeManager.mapRequiredJava("1.20.5"));
        assertEquals(21, JavaRuntimeManager.mapRequiredJava("1.21.4"));
        assertEquals(21, JavaRuntimeManager.mapRequiredJava("24w14a"));
    }
}
