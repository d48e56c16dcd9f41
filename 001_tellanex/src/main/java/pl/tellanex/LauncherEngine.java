/*
 * Prepares and starts a Minecraft client process. It loads the version manifest, caching it per
 * version, and downloads the client jar, libraries, natives and assets under GAME_DIR. For some
 * installs it adds a Fabric, Forge or NeoForge loader profile, then builds a java command line and
 * spawns it. The setters fill fields that are read only while launchGame builds the command, so
 * they must be called before launchGame. Progress flows out through the three constructor
 * callbacks. The spawned process sits in a volatile field that a watcher thread clears when the
 * game exits, just before it runs the exit callback.
 */
package pl.tellanex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds no static mutable state, so each instance keeps its own settings and its own running
 * process; the download helper is the only static member that touches the network.
 */
public class LauncherEngine {

    /**
     * Read only by resolveVersionUrl; launchGame fetches its version list from a separate URL
     * written inline.
     */
    private static final String MC_MANIFEST    = "https://launchermeta.mojang.com/mc/game/version_manifest.json";
    /**
     * Asset objects live under this base as two hex characters, a slash and the full hash; a hash
     * starting "ab" is fetched from base + "ab/" + hash.
     */
    private static final String RESOURCES_BASE = "https://resources.download.minecraft.net/";

    /**
     * Fallback main classes, used by buildCommand only when the loader profile is null or has no
     * mainClass entry; any engine missing from this map gets the vanilla class through
     * getOrDefault.
     */
    private static final Map<Models.Engine,String> ENGINE_MAIN = Map.of(
        Models.Engine.VANILLA,  "net.minecraft.client.main.Main",
        Models.Engine.FABRIC,   "net.fabricmc.loader.impl.launch.knot.KnotClient",
        Models.Engine.FORGE,    "cpw.mods.bootstraplauncher.BootstrapLauncher",
        Models.Engine.NEOFORGE, "cpw.mods.bootstraplauncher.BootstrapLauncher"
    );

    /**
     * JVM flags added to every launch after filtering in buildCommand: entries starting with "--"
     * are dropped for Java 8 targets, and -XX:+UseG1GC is dropped when the extra JVM args choose
     * another collector.
     */
    private static final String[] GC_FLAGS = {
        "-XX:+UseG1GC","-XX:+UnlockExperimentalVMOptions",
        "-XX:G1NewSizePercent=20","-XX:G1ReservePercent=20",
        "-XX:MaxGCPauseMillis=50","-XX:G1HeapRegionSize=32M",
        "-XX:+DisableExplicitGC","-XX:+AlwaysPreTouch",
        "-XX:+PerfDisableSharedMem","-XX:+ParallelRefProcEnabled",
        "-XX:+UseStringDeduplication","-Dfile.encoding=UTF-8",
        "-Dsun.stdout.encoding=UTF-8","-Dsun.stderr.encoding=UTF-8",
        "-Dstdout.encoding=UTF-8","-Dstderr.encoding=UTF-8",
        "--enable-native-access=ALL-UNNAMED",
    };

    /**
     * Flag/value pairs appended in order for Fabric launches on runtimes newer than Java 8; each
     * --add-opens must stay directly before its target, because the array is copied into the
     * command as is.
     */
    private static final String[] FABRIC_OPEN_FLAGS = {
        "--add-opens","java.base/java.lang=ALL-UNNAMED",
        "--add-opens","java.base/java.util=ALL-UNNAMED",
        "--add-opens","java.base/java.lang.invoke=ALL-UNNAMED",
        "--add-opens","java.base/java.lang.reflect=ALL-UNNAMED",
        "--add-opens","java.base/java.io=ALL-UNNAMED",
        "--add-opens","java.base/sun.nio.ch=ALL-UNNAMED",
        "--add-opens","java.base/java.util.jar=ALL-UNNAMED",
        "--add-opens","java.base/java.util.zip=ALL-UNNAMED",
    };

    /**
     * Receives short progress texts through status(), from the calling thread and also from asset
     * download threads.
     */
    private final Consumer<String>           onStatus;
    /**
     * Called with a fraction and a long; launchGame passes 1.0 and -1 just before building the
     * command.
     */
    private final BiConsumer<Double,Long>    onProgress;
    /**
     * Receives launcher diagnostics plus every output line of the Forge/NeoForge installer and of
     * the running game, from the reader threads.
     */
    private final Consumer<String>           onLog;
    /**
     * One Gson instance parses all JSON and serialises the cache files written beside each
     * version.
     */
    private final Gson gson = new Gson();

    /**
     * Used by resolveJavaExe only while the file exists; otherwise the next fallback is tried.
     */
    private Path    javaExePath        = null;
    /**
     * Passed both as the LWJGL window title property and as --versionType; setWindowTitle restores
     * this default for null or blank input.
     */
    private String  windowTitle        = "Luma Client";
    /**
     * Used for --server only when quickJoinHost is null; the port field next to it goes with it.
     */
    private String  quickConnectHost   = null;
    private int     quickConnectPort   = 25565;
    /**
     * Zero means "not set"; buildCommand adds --width/--height only when both values are positive.
     */
    private int     windowWidth        = 0;
    private int     windowHeight       = 0;
    /**
     * Runs on the Luma-GameWait thread after the game exits, not on the thread that called
     * launchGame.
     */
    private Runnable onGameExit        = null;
    /**
     * Stored trimmed or as null; buildCommand splits it on whitespace, so one argument cannot
     * contain spaces.
     */
    private String  extraJvmArgs       = null;  // dodatkowe JVM flagi
    private String  quickJoinHost      = null;  // serwer do którego dołączyć
    /**
     * Kept as text and passed verbatim to --port; it applies only when quickJoinHost is set.
     */
    private String  quickJoinPort      = "25565";
    /**
     * Read for lumaClientEnabled, which turns a VANILLA install into a Fabric launch, and for
     * accentColor; null keeps plain vanilla behaviour.
     */
    private Models.Config config       = null;
    /**
     * Volatile because startProcess writes it, the watcher thread clears it, and UI code may read
     * it from yet another thread.
     */
    private volatile Process runningProcess = null;
    public  Process getRunningProcess()     { return runningProcess; }
    /**
     * destroy() only asks the process to end; the field is cleared later by the watcher thread
     * when waitFor returns, not here. Does nothing when no game is alive.
     */
    public  void stopGame() {
        if (runningProcess != null && runningProcess.isAlive()) {
            try { runningProcess.destroy(); } catch (Exception ignored) {}
        }
    }

    /**
     * None of the callbacks is null-checked, and all three are called during launchGame, so each
     * must be non-null.
     */
    public LauncherEngine(Consumer<String> onStatus, BiConsumer<Double,Long> onProgress, Consumer<String> onLog) {
        this.onStatus   = onStatus;
        this.onProgress = onProgress;
        this.onLog      = onLog;
    }

    public void setConfig(Models.Config cfg) { this.config = cfg; }
    public void setJavaExe(Path p)         { this.javaExePath = p; }
    public void setWindowTitle(String t)   { this.windowTitle = t != null && !t.isBlank() ? t : "Luma Client"; }
    /**
     * Any value that is not positive becomes 0, so a size is sent only when both width and height
     * were given as positive numbers.
     */
    public void setWindowSize(int w, int h){ this.windowWidth = w > 0 ? w : 0; this.windowHeight = h > 0 ? h : 0; }
    /**
     * The port is stored as given, with no range check.
     */
    public void setQuickConnect(String h, int p){ this.quickConnectHost = h; this.quickConnectPort = p; }
    public void setOnGameExit(Runnable cb) { this.onGameExit = cb; }
    /**
     * Null or blank input clears the extra arguments, which also restores the default G1 flag in
     * buildCommand.
     */
    public void setExtraJvmArgs(String a)  { this.extraJvmArgs = a != null && !a.isBlank() ? a.trim() : null; }
    public void setQuickJoinHost(String h) { this.quickJoinHost = h; }
    /**
     * Blank or null input falls back to the default port text.
     */
    public void setQuickJoinPort(String p) { this.quickJoinPort = p != null && !p.isBlank() ? p : "25565"; }

    // ── MODS ──────────────────────────────────────────────────────────────────

    public static Path getModsDir(Models.Installation install) {
        if (install != null && install.isolateGameDir) {
            Path p = install.resolveGameDir().resolve("mods");
            try { Files.createDirectories(p); } catch (Exception ignored) {}
            return p;
        }
        String folderName = install != null && install.modFolder != null && !install.modFolder.isBlank()
            ? install.modFolder
            : (install == null ? "default" : install.name);
        // Every character other than letters, digits, underscore, dot and hyphen becomes an
        // underscore; "My Pack!" becomes "My_Pack_".
        String clean = folderName.trim().replaceAll("[^a-zA-Z0-9_.-]", "_");
        // A name made only of spaces trims to empty, so it falls back to the "default" folder.
        if (clean.isBlank()) clean = "default";

        Path modsDir = Models.GAME_DIR.resolve("mods").resolve(clean);
        try { Files.createDirectories(modsDir); } catch (Exception ignored) {}
        return modsDir;
    }

    /**
     * Order of preference: the explicit path if the file exists, the luma.javaExe system property
     * if that file exists, the binary of the current JVM process, and finally bare "java", which
     * the OS looks up on PATH. Used for both the installers and the game.
     */
    private String resolveJavaExe() {
        if (javaExePath != null && Files.exists(javaExePath))
            return javaExePath.toAbsolutePath().toString();
        String sysProp = System.getProperty("luma.javaExe");
        if (sysProp != null && !sysProp.isBlank() && new File(sysProp).exists())
            return sysProp;
        String cur = ProcessHandle.current().info().command().orElse(null);
        if (cur != null && !cur.isBlank()) return cur;
        return "java";
    }

    // ── LAUNCH ────────────────────────────────────────────────────────────────

    public void launchGame(AuthService.PlayerSession session,
                           Models.Installation install, int ramMb) throws IOException {

        // Natives, assets, libraries and bin are shared by every install under GAME_DIR; only
        // gameDir, and mods for isolated installs, are per install.
        Path gameDir   = install.resolveGameDir();
        Path binDir    = Models.GAME_DIR.resolve("bin");
        Path nativesDir= Models.GAME_DIR.resolve("natives");
        Path assetsDir = Models.GAME_DIR.resolve("assets");
        Path libDir    = Models.GAME_DIR.resolve("libraries");
        Path modsDir   = getModsDir(install);

        // Failures here propagate and stop the launch, unlike the optional subfolders below.
        for (Path d : List.of(gameDir, binDir, nativesDir, assetsDir, libDir, modsDir))
            Files.createDirectories(d);
        // Podkatalogi gry — błędy tworzenia są ignorowane
        for (String sub : List.of("saves","config","resourcepacks","shaderpacks")) {
            try { Files.createDirectories(gameDir.resolve(sub)); } catch (Exception ignored) {}
        }

        // The version JSON is cached per version id; deleting this file makes the next launch
        // fetch it again.
        Path vDir     = Models.GAME_DIR.resolve("versions").resolve(install.version);
        Files.createDirectories(vDir);
        Path cachedVJ = vDir.resolve(install.version + ".json");

        JsonObject vj = null;
        // fetchJsonFromFile returns null for unreadable or malformed files, and control then falls
        // through to the network fetch.
        if (Files.exists(cachedVJ)) {
            vj = fetchJsonFromFile(cachedVJ);
            onLog.accept("[LAUNCH] Wczytano manifest wersji z cache: " + install.version);
        }

        if (vj == null) {
            status("Pobieranie manifestu wersji...");
            JsonObject manifest = fetchJson("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
            String vUrl = null;
            // Linear search for the first entry whose id equals the version; no match ends the
            // launch with an IOException.
            for (var v : manifest.getAsJsonArray("versions")) {
                JsonObject vo = v.getAsJsonObject();
                if (vo.get("id").getAsString().equals(install.version)) { vUrl = vo.get("url").getAsString(); break; }
            }
            if (vUrl == null) throw new IOException("Nie znaleziono wersji: " + install.version);
            
            vj = fetchJson(vUrl);
            // A failed cache write is ignored, so the next launch downloads the manifest again.
            try { Files.writeString(cachedVJ, gson.toJson(vj)); } catch (Exception ignored) {}
        }

        status("Sprawdzanie client.jar...");
        // Must run before the loader steps, because ensureVanillaVersionFiles copies this jar from
        // binDir for the Forge/NeoForge installers.
        Path clientJar = downloadClientJar(vj, binDir, install.version);

        // The same engine test is repeated in buildCommand; both copies must agree, or the Fabric
        // libraries would be prepared but launched with the wrong flags or main class.
        boolean isFabric = install.engine == Models.Engine.FABRIC
            || (install.engine == Models.Engine.VANILLA && config != null && config.lumaClientEnabled);
        boolean isForge = install.engine == Models.Engine.FORGE;
        boolean isNeoForge = install.engine == Models.Engine.NEOFORGE;

        // Stays null for plain vanilla, and also when prepareFabric could not load a profile,
        // since it logs errors and does not throw.
        JsonObject loaderProfile = null;
        if (isFabric) {
            loaderProfile = prepareFabric(install, vDir, modsDir, vj);
        } else if (isForge) {
            loaderProfile = prepareForge(install, vDir, binDir, libDir);
        } else if (isNeoForge) {
            loaderProfile = prepareNeoForge(install, vDir, binDir, libDir);
        }

        // Combine all libraries
        if (loaderProfile != null && loaderProfile.has("libraries")) {
            var mojangLibs = vj.getAsJsonArray("libraries");
            for (var e : loaderProfile.getAsJsonArray("libraries"))
                mojangLibs.add(e);
        }

        status("Pobieranie bibliotek i natywnych...");
        // Removes old native binaries first; extractNatives never overwrites an existing file, so
        // without this step the binaries of a previously launched version would stay in use.
        cleanNativesDir(nativesDir);
        List<Path> libs = downloadLibraries(vj, libDir, nativesDir);

        checkAndLogNatives(nativesDir);

        status("Pobieranie assetów...");
        // Asset errors are logged and the launch goes on, possibly without sounds or textures.
        try { downloadAssets(vj, assetsDir); } catch (Exception e) {
            onLog.accept("[ASSETS] Błąd: " + e.getMessage());
        }

        status("Budowanie Classpath...");
        List<String> cp = buildClasspath(clientJar, libs);

        onLog.accept("[MODS] Używam folderu: " + modsDir);
        status("Uruchamianie gry...");
        onProgress.accept(1.0, -1L);

        // The command is built only after all downloads, because it reads the library list and the
        // loader profile.
        List<String> cmd = buildCommand(session, vj, loaderProfile, install, cp, ramMb, nativesDir, assetsDir, modsDir, gameDir, libDir);
        startProcess(cmd, gameDir);
    }

    /**
     * Returns the Fabric profile JSON from the version-local cache or from the Fabric meta
     * service, or null when both fail; errors are logged, not thrown. Fabric API and the delegated
     * cleanup run either way.
     */
    private JsonObject prepareFabric(Models.Installation install, Path vDir, Path modsDir, JsonObject vj) {
        Path cachedFabJson = vDir.resolve("fabric-profile.json");
        JsonObject fabricJson = null;

        if (Files.exists(cachedFabJson)) {
            fabricJson = fetchJsonFromFile(cachedFabJson);
        }

        if (fabricJson == null) {
            status("Przygotowywanie Fabric Loader...");
            try {
                String loaderListUrl = "https://meta.fabricmc.net/v2/versions/loader/" + install.version;
                JsonArray loaderList = fetchJsonArray(loaderListUrl);
                // This fallback is used only when the loader list comes back null or empty; if the
                // request throws, the catch below leaves fabricJson null.
                String loaderVer = "0.16.10";
                if (loaderList != null && loaderList.size() > 0)
                    loaderVer = loaderList.get(0).getAsJsonObject().getAsJsonObject("loader").get("version").getAsString();

                onLog.accept("[Fabric] Loader: " + loaderVer);
                String profileUrl = "https://meta.fabricmc.net/v2/versions/loader/" + install.version + "/" + loaderVer + "/profile/json";
                // The profile is cached only when it parsed, so a failed fetch is retried on the
                // next launch.
                fabricJson = fetchJson(profileUrl);
                if (fabricJson != null) {
                    try { Files.writeString(cachedFabJson, gson.toJson(fabricJson)); } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                onLog.accept("[Fabric] Błąd loadera: " + e.getMessage());
            }
        }

        // Fabric API — sprawdź czy już istnieje (po prostu szuka "fabric-api" w nazwie pliku)
        boolean hasFabricApi = false;
        if (Files.exists(modsDir)) {
            // Any file name containing "fabric-api" in any case counts, whatever its version; a
            // listing error leaves the flag false and leads to a download attempt.
            try (Stream<Path> s = Files.list(modsDir)) { hasFabricApi = s.anyMatch(p -> p.getFileName().toString().toLowerCase().contains("fabric-api")); }
            catch (Exception ignored) {}
        }
        if (!hasFabricApi) {
            status("Sprawdzanie Fabric API...");
            // Errors such as no network or no build for this version are logged, and the launch
            // goes on without Fabric API.
            try { downloadLatestFabricApi(install.version, modsDir); } catch (Exception e) { onLog.accept("[Fabric API] Pominięto: " + e.getMessage()); }
        }

        // Luma Client — delegacja do LumaClientSuite
        LumaClientSuite.cleanLumaClient(install, modsDir, onLog);
        return fabricJson;
    }

    // ── FORGE/NEOFORGE ─────────────────────────────────────────────────────────

    private JsonObject prepareForge(Models.Installation install, Path vDir, Path binDir, Path libDir) throws IOException {
        Path cachedForgeJson = vDir.resolve("forge-profile.json");
        if (Files.exists(cachedForgeJson)) {
            onLog.accept("[FORGE] Wczytano profil Forge z cache.");
            return fetchJsonFromFile(cachedForgeJson);
        }

        status("Wyszukiwanie wersji Forge dla " + install.version + "...");
        String metaUrl = "https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json";
        JsonObject promoData = fetchJson(metaUrl);
        String forgeVer = null;
        if (promoData != null && promoData.has("promos")) {
            JsonObject promos = promoData.getAsJsonObject("promos");
            // The "-recommended" build is preferred over "-latest"; for version 1.20.1 the keys
            // are "1.20.1-recommended" and "1.20.1-latest".
            if (promos.has(install.version + "-recommended"))
                forgeVer = promos.get(install.version + "-recommended").getAsString();
            else if (promos.has(install.version + "-latest"))
                forgeVer = promos.get(install.version + "-latest").getAsString();
        }
        if (forgeVer == null) throw new IOException("Brak oficjalnej wersji Forge dla Minecraft " + install.version);

        onLog.accept("[FORGE] Wybrana wersja Forge: " + forgeVer);
        status("Pobieranie instalatora Forge " + forgeVer + "...");
        // The Maven coordinate joins the game and Forge versions with a hyphen, and the same
        // string names the installer jar.
        String installerUrl = "https://maven.minecraftforge.net/net/minecraftforge/forge/" + install.version + "-" + forgeVer + "/forge-" + install.version + "-" + forgeVer + "-installer.jar";
        Path installerJar = vDir.resolve("forge-installer-" + forgeVer + ".jar");
        // The installer jar is reused when present; download deletes its target on a read error or
        // a length mismatch, so a kept file came from a finished transfer.
        if (!Files.exists(installerJar))
            download(installerUrl, installerJar, -1L);

        // Upewnij się że pliki vanilla są w katalogu wersji
        ensureVanillaVersionFiles(install.version, vDir, binDir);

        status("Instalowanie Forge " + forgeVer + "...");
        // Blocks until the installer exits, and throws when its exit code is not zero.
        runHeadlessInstaller(installerJar);

        // Search for the generated profile JSON
        Path forgeVersDir = Models.GAME_DIR.resolve("versions");
        try (Stream<Path> stream = Files.list(forgeVersDir)) {
            // Looks at every versions subdirectory whose lowercased name contains "forge" and that
            // holds a JSON named after the directory, then takes the most recently modified JSON;
            // for a directory "1.20.1-forge-47.2.0" that is
            // 1.20.1-forge-47.2.0/1.20.1-forge-47.2.0.json.
            Path generatedJson = stream.filter(Files::isDirectory)
                    .filter(d -> d.getFileName().toString().toLowerCase().contains("forge"))
                    .map(d -> d.resolve(d.getFileName().toString() + ".json"))
                    .filter(Files::exists)
                    .max(Comparator.comparingLong(p -> {
                        // A file whose time cannot be read counts as 0, so it loses to any file
                        // with a readable time.
                        try { return Files.getLastModifiedTime(p).toMillis(); }
                        catch (Exception e) { return 0L; }
                    }))
                    .orElse(null);
            if (generatedJson != null && Files.exists(generatedJson)) {
                JsonObject profile = fetchJsonFromFile(generatedJson);
                if (profile != null) {
                    try { Files.writeString(cachedForgeJson, gson.toJson(profile)); } catch (Exception ignored) {}
                    onLog.accept("[FORGE] Pomyślnie zainstalowano profil: " + generatedJson.getFileName());
                    return profile;
                }
            }
        }
        // Reached when no such directory exists or its JSON did not parse.
        throw new IOException("Instalator Forge zakończył działanie, ale nie znaleziono profilu JSON.");
    }

    /**
     * Same flow as prepareForge, but the NeoForge version is chosen from the Maven version list by
     * a prefix taken from the game version.
     */
    private JsonObject prepareNeoForge(Models.Installation install, Path vDir, Path binDir, Path libDir) throws IOException {
        Path cachedNeoJson = vDir.resolve("neoforge-profile.json");
        if (Files.exists(cachedNeoJson)) {
            onLog.accept("[NEOFORGE] Wczytano profil NeoForge z cache.");
            return fetchJsonFromFile(cachedNeoJson);
        }

        status("Wyszukiwanie wersji NeoForge dla " + install.version + "...");
        String metaUrl = "https://maven.neoforged.net/api/maven/versions/releases/net/neoforged/neoforge";
        JsonObject metaData = fetchJson(metaUrl);
        String neoVer = null;
        if (metaData != null && metaData.has("versions")) {
            JsonArray arr = metaData.getAsJsonArray("versions");
            String prefix = parseNeoForgePrefix(install.version);
            // Scans from the end of the array and takes the first stable match, so it relies on
            // the list ending with the newest versions; with prefix "21.1." the last entry
            // starting "21.1." that contains neither "beta" nor "alpha" wins.
            for (int i = arr.size() - 1; i >= 0; i--) {
                String v = arr.get(i).getAsString();
                if (v.startsWith(prefix) && !v.contains("beta") && !v.contains("alpha")) {
                    neoVer = v; break;
                }
            }
            // Only when no stable build exists does a second pass accept beta or alpha builds with
            // the same prefix.
            if (neoVer == null) {
                for (int i = arr.size() - 1; i >= 0; i--) {
                    String v = arr.get(i).getAsString();
                    if (v.startsWith(prefix)) { neoVer = v; break; }
                }
            }
        }
        if (neoVer == null) throw new IOException("Brak oficjalnej wersji NeoForge dla Minecraft " + install.version);

        onLog.accept("[NEOFORGE] Wybrana wersja NeoForge: " + neoVer);
        status("Pobieranie instalatora NeoForge " + neoVer + "...");
        String installerUrl = "https://maven.neoforged.net/releases/net/neoforged/neoforge/" + neoVer + "/neoforge-" + neoVer + "-installer.jar";
        Path installerJar = vDir.resolve("neoforge-installer-" + neoVer + ".jar");
        if (!Files.exists(installerJar))
            download(installerUrl, installerJar, -1L);

        // Upewnij się że pliki vanilla są w katalogu wersji
        ensureVanillaVersionFiles(install.version, vDir, binDir);

        status("Instalowanie NeoForge " + neoVer + "...");
        runHeadlessInstaller(installerJar);

        Path neoVersDir = Models.GAME_DIR.resolve("versions");
        try (Stream<Path> stream = Files.list(neoVersDir)) {
            Path generatedJson = stream.filter(Files::isDirectory)
                    .filter(d -> d.getFileName().toString().toLowerCase().contains("neoforge"))
                    .map(d -> d.resolve(d.getFileName().toString() + ".json"))
                    .filter(Files::exists)
                    .max(Comparator.comparingLong(p -> {
                        try { return Files.getLastModifiedTime(p).toMillis(); }
                        catch (Exception e) { return 0L; }
                    }))
                    .orElse(null);
            if (generatedJson != null && Files.exists(generatedJson)) {
                JsonObject profile = fetchJsonFromFile(generatedJson);
                if (profile != null) {
                    try { Files.writeString(cachedNeoJson, gson.toJson(profile)); } catch (Exception ignored) {}
                    onLog.accept("[NEOFORGE] Pomyślnie zainstalowano profil: " + generatedJson.getFileName());
                    return profile;
                }
            }
        }
        throw new IOException("Instalator NeoForge zakończył działanie, ale nie znaleziono profilu JSON.");
    }

    /**
     * Kopiuje pliki vanilla (&lt;version&gt;.json i client-&lt;version&gt;.jar) do katalogu
     * GAME_DIR/versions/&lt;version&gt;/, jeśli jeszcze ich tam nie ma.
     */
    private void ensureVanillaVersionFiles(String version, Path vDir, Path binDir) {
        // Copies only when the destination is missing, so existing files are never replaced; every
        // error is swallowed, and the installer then runs with whatever files exist.
        try {
            Path vDest = Models.GAME_DIR.resolve("versions").resolve(version);
            Files.createDirectories(vDest);

            // Skopiuj JSON
            Path srcJson  = vDir.resolve(version + ".json");
            Path dstJson  = vDest.resolve(version + ".json");
            if (Files.exists(srcJson) && !Files.exists(dstJson))
                Files.copy(srcJson, dstJson, StandardCopyOption.REPLACE_EXISTING);

            // Skopiuj JAR
            Path srcJar = binDir.resolve("client-" + version + ".jar");
            // The jar is renamed from client-<version>.jar in bin to <version>.jar in the versions
            // folder.
            Path dstJar = vDest.resolve(version + ".jar");
            if (Files.exists(srcJar) && !Files.exists(dstJar))
                Files.copy(srcJar, dstJar, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    /**
     * Uruchamia instalator Forge/NeoForge z --installClient &lt;GAME_DIR&gt; i strumieniuje
     * stdout+stderr do onLog.accept().  Blokuje aż proces się zakończy.
     */
    private void runHeadlessInstaller(Path installerJar) throws IOException {
        List<String> cmd = new ArrayList<>();
        // Uses the same Java resolution as the game launch.
        cmd.add(resolveJavaExe());
        cmd.add("-jar");
        cmd.add(installerJar.toAbsolutePath().toString());
        cmd.add("--installClient");
        cmd.add(Models.GAME_DIR.toAbsolutePath().toString());

        onLog.accept("[INSTALLER] Uruchamianie: " + String.join(" ", cmd));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Runs with GAME_DIR as the working directory, the same folder passed to --installClient.
        pb.directory(Models.GAME_DIR.toFile());
        // Merging stderr into stdout lets one reader drain both; an unread pipe could fill up and
        // stall the installer.
        pb.redirectErrorStream(true);
        Process p = pb.start();

        // Strumieniuj stdout+stderr do onLog.accept
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Reads until end of stream before waitFor, so all output is logged before the exit
            // code is checked.
            while ((line = reader.readLine()) != null)
                onLog.accept("[INSTALLER] " + line);
        }

        try {
            int exitCode = p.waitFor();
            onLog.accept("[INSTALLER] Kod wyjścia: " + exitCode);
            if (exitCode != 0) throw new IOException("Instalator zakończył się błędem (kod " + exitCode + ").");
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns normally, without the
            // exit-code check.
            Thread.currentThread().interrupt();
        }
    }

    /** Zwraca prefiks wersji NeoForge dla danej wersji Minecrafta.
     *  Konwencja: MC X.Y.Z -> NF zaczyna się od "Y.Z." (brak Z -> "Y.0.").
     */
    private static String parseNeoForgePrefix(String mcVer) {
        // "1.21.1" gives "21.1.", "1.21" gives "21.0.", because a missing patch becomes 0.
        String[] parts = mcVer.split("\\.");
        if (parts.length >= 2) {
            String minor = parts[1];
            String patch = parts.length >= 3 ? parts[2] : "0";
            return minor + "." + patch + ".";
        }
        // Returned for an id with no dot at all.
        return "21.4."; // fallback
    }

    /**
     * Deletes only top-level regular files ending in .dll, .so or .dylib; other files and
     * subfolders stay, and every error is ignored.
     */
    private void cleanNativesDir(Path nativesDir) {
        if (!Files.exists(nativesDir)) return;
        try (Stream<Path> s = Files.list(nativesDir)) {
            s.filter(Files::isRegularFile).filter(p -> {
                String n = p.getFileName().toString().toLowerCase();
                return n.endsWith(".dll") || n.endsWith(".so") || n.endsWith(".dylib");
            }).forEach(p -> { try { Files.deleteIfExists(p); } catch (Exception e) { /* ignore */ } });
        } catch (Exception ignored) {}
    }

    /**
     * Flattens native binaries from a jar into nativesDir. Entries that are directories, lie under
     * META-INF or lack a native extension are skipped. An error stops processing of that jar only
     * and is logged.
     */
    private void extractNatives(Path nativeJar, Path nativesDir) {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(nativeJar)))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String name = e.getName();
                if (e.isDirectory() || name.contains("META-INF")) { zip.closeEntry(); continue; }
                String lname = name.toLowerCase();
                if (!lname.endsWith(".dll") && !lname.endsWith(".so") && !lname.endsWith(".dylib")) { zip.closeEntry(); continue; }
                // Only the file name is kept, so "linux/x64/libfoo.so" is written as
                // nativesDir/libfoo.so.
                Path out = nativesDir.resolve(Path.of(name).getFileName().toString());
                // An existing file is never overwritten, so the first jar to supply a file name
                // wins for the whole launch.
                if (!Files.exists(out)) {
                    // Files.copy reads the zip stream only to the end of the current entry, so the
                    // loop can go on to the next entry.
                    Files.copy(zip, out);
                    onLog.accept("[NATIVES] Rozpakowano: " + out.getFileName());
                }
                zip.closeEntry();
            }
        } catch (Exception ex) {
            onLog.accept("[NATIVES] Błąd: " + nativeJar.getFileName() + " — " + ex.getMessage());
        }
    }

    /**
     * Diagnostic only: counts every regular file in the natives folder and checks for a name
     * containing "openal"; any error leaves nothing logged.
     */
    private void checkAndLogNatives(Path nativesDir) {
        try {
            List<String> dlls = new ArrayList<>();
            try (Stream<Path> s = Files.list(nativesDir)) {
                s.filter(Files::isRegularFile)
                 .map(p -> p.getFileName().toString())
                 .sorted()
                 .forEach(dlls::add);
            }
            boolean hasOpenAL = dlls.stream().anyMatch(d -> d.toLowerCase().contains("openal"));
            onLog.accept("[NATIVES] " + dlls.size() + " plików, OpenAL: " + (hasOpenAL ? "✓" : "⚠ BRAK — dźwięk może nie działać"));
        } catch (Exception ignored) {}
    }

    // ── ASSETS ────────────────────────────────────────────────────────────────

    private void downloadAssets(JsonObject vj, Path assetsDir) throws IOException {
        // Versions without an assetIndex download no assets.
        if (!vj.has("assetIndex")) return;
        JsonObject ai  = vj.getAsJsonObject("assetIndex");
        String indexId = ai.get("id").getAsString();
        String indexUrl= ai.get("url").getAsString();

        Path indexDir = assetsDir.resolve("indexes");
        Files.createDirectories(indexDir);

        // Marker plik — szybka weryfikacja bez sprawdzania każdego assetu
        Path marker = indexDir.resolve(indexId + ".complete");
        // The marker skips the whole per-object check; deleting it forces a full check on the next
        // launch.
        if (Files.exists(marker)) {
            onLog.accept("[ASSETS] Wszystkie zasoby gotowe (cache: " + indexId + ").");
            return;
        }

        Path indexFile = indexDir.resolve(indexId + ".json");
        // The index is downloaded only once per id and is not checked again later.
        if (!Files.exists(indexFile))
            download(indexUrl, indexFile, -1L);

        JsonObject indexJson = fetchJsonFromFile(indexFile);
        // A missing or malformed index ends the step quietly, with no marker written.
        if (indexJson == null || !indexJson.has("objects")) return;
        JsonObject objects = indexJson.getAsJsonObject("objects");

        Path objectsDir = assetsDir.resolve("objects");
        Files.createDirectories(objectsDir);

        // Zbierz TYLKO brakujące — jedno sprawdzenie istnienia per obiekt
        List<Map.Entry<String, JsonElement>> missing = new ArrayList<>();
        for (var entry : objects.entrySet()) {
            String hash = entry.getValue().getAsJsonObject().get("hash").getAsString();
            // Objects are stored as objects/<first two hash characters>/<hash>, the same layout as
            // RESOURCES_BASE.
            Path dest = objectsDir.resolve(hash.substring(0, 2)).resolve(hash);
            try {
                // Empty files count as missing, and so do files whose size cannot be read.
                if (!Files.exists(dest) || Files.size(dest) == 0) missing.add(entry);
            } catch (Exception ignored) { missing.add(entry); }
        }

        if (missing.isEmpty()) {
            // Wszystkie pobrane — zapisz marker żeby następny start był instant
            try { Files.writeString(marker, "ok"); } catch (Exception ignored) {}
            onLog.accept("[ASSETS] Wszystkie pobrane (" + objects.size() + ").");
            return;
        }
        onLog.accept("[ASSETS] Pobieranie " + missing.size() + " brakujących...");

        // Sixteen daemon threads, so unfinished downloads cannot keep the launcher JVM alive.
        ExecutorService assetPool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "AssetDL"); t.setDaemon(true); return t;
        });
        // Single-element arrays let the lambdas change the counters; both are guarded by the done
        // array's monitor.
        int[] done = {0}, failed = {0};
        for (var entry : missing) {
            JsonObject obj  = entry.getValue().getAsJsonObject();
            assetPool.submit(() -> {
                try {
                    String hash = obj.get("hash").getAsString();
                    String h2   = hash.substring(0,2);
                    Path dest   = objectsDir.resolve(h2).resolve(hash);
                    Files.createDirectories(dest.getParent());
                    // The object hash is passed as the SHA-1 to check, together with the listed
                    // size, so download deletes and rejects any file that does not match.
                    download(RESOURCES_BASE + h2 + "/" + hash, dest, obj.get("size").getAsLong(), hash);
                } catch (Exception e) { synchronized (done) { failed[0]++; } }
                synchronized (done) {
                    done[0]++;
                    // Status is sent every 100 objects and once more for the last object, to limit
                    // UI updates.
                    if (done[0] % 100 == 0 || done[0] == missing.size())
                        status("Assety: " + done[0] + "/" + missing.size());
                }
            });
        }
        assetPool.shutdown();
        boolean finished = false;
        // A timeout or interrupt leaves finished false; downloads still running are not cancelled
        // and go on in the background.
        try { finished = assetPool.awaitTermination(10, TimeUnit.MINUTES); } catch (InterruptedException ignored) {}

        // marker tylko gdy pobrano wszystko — inaczej następne uruchomienie dociągnie brakujące
        if (finished && failed[0] == 0) try { Files.writeString(marker, "ok"); } catch (Exception ignored) {}
        // done counts failures too, so this figure does not mean every object arrived.
        onLog.accept("[ASSETS] Pobrano: " + done[0] + "/" + missing.size());
    }

    /**
     * Returns null when the file is missing, unreadable or malformed; Gson also returns null for
     * an empty file. Callers treat null as "not cached".
     */
    private JsonObject fetchJsonFromFile(Path file) {
        try (Reader r = new InputStreamReader(new FileInputStream(file.toFile()), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, JsonObject.class);
        } catch (Exception e) { return null; }
    }

    // ── VANILLA ───────────────────────────────────────────────────────────────

    private String resolveVersionUrl(String version) throws IOException {
        // Compares ids exactly and throws when the manifest lists no such version.
        JsonObject m = fetchJson(MC_MANIFEST);
        for (var el : m.getAsJsonArray("versions")) {
            JsonObject v = el.getAsJsonObject();
            if (version.equals(v.get("id").getAsString())) return v.get("url").getAsString();
        }
        throw new IOException("Nie znaleziono wersji: " + version);
    }

    /**
     * The jar is reused only when its size equals the size in the manifest; otherwise it is
     * downloaded again and checked against the listed sha1 when there is one.
     */
    private Path downloadClientJar(JsonObject vj, Path binDir, String version) throws IOException {
        Path target = binDir.resolve("client-" + version + ".jar");
        JsonObject dl = vj.getAsJsonObject("downloads").getAsJsonObject("client");
        long size = dl.get("size").getAsLong();
        if (Files.exists(target) && Files.size(target) == size) return target;
        download(dl.get("url").getAsString(), target, size, optString(dl, "sha1"));
        return target;
    }

    /**
     * Handles three library shapes: name-only Maven entries from loader profiles, "artifact"
     * downloads, and per-OS "classifiers" native jars. Only the first two kinds are returned for
     * the classpath; classifier jars are just unpacked into natDir.
     */
    private List<Path> downloadLibraries(JsonObject vj, Path libDir, Path natDir) throws IOException {
        JsonArray libs = vj.getAsJsonArray("libraries");
        List<Path> result = new ArrayList<>();
        for (var el : libs) {
            JsonObject lib = el.getAsJsonObject();
            // Entries whose rules do not allow this OS are skipped completely, and nothing is
            // downloaded for them.
            if (lib.has("rules") && !ruleAllowed(lib.getAsJsonArray("rules"))) continue;

            if (!lib.has("downloads") && lib.has("name")) {
                String mavenPath = nameToPath(lib.get("name").getAsString());
                // A relative Maven path is appended to the base URL, so a base read from "url"
                // needs a trailing slash; entries without "url" use the default repository shown.
                String base = lib.has("url") ? lib.get("url").getAsString() : "https://maven.fabricmc.net/";
                Path dest =libDir.resolve(mavenPath);
                // An existing file is trusted without any size or hash check; only new downloads
                // are checked.
                if (!Files.exists(dest)) {
                    Files.createDirectories(dest.getParent());
                    download(base + mavenPath.replace(File.separator,"/"), dest, -1L, optString(lib, "sha1"));
                }
                result.add(dest); continue;
            }
            if (!lib.has("downloads")) continue;
            JsonObject dl = lib.getAsJsonObject("downloads");

            if (dl.has("artifact")) {
                JsonObject a  = dl.getAsJsonObject("artifact");
                Path dest = libDir.resolve(a.get("path").getAsString().replace("/",File.separator));
                if (!Files.exists(dest)) {
                    Files.createDirectories(dest.getParent());
                    download(a.get("url").getAsString(), dest, -1L, optString(a, "sha1"));
                }
                result.add(dest);
                // An artifact whose path contains "natives" goes on the classpath and is also
                // unpacked.
                if (a.get("path").getAsString().contains("natives")) extractNatives(dest, natDir);
            }

            // Only the classifier for this OS is used; other keys, or a null nativeKey, add
            // nothing.
            if (dl.has("classifiers")) {
                String nk = nativeKey();
                JsonObject cls = dl.getAsJsonObject("classifiers");
                if (nk != null && cls.has(nk)) {
                    JsonObject nat = cls.getAsJsonObject(nk);
                    Path dest = libDir.resolve(nat.get("path").getAsString().replace("/",File.separator));
                    if (!Files.exists(dest)) {
                        Files.createDirectories(dest.getParent());
                        download(nat.get("url").getAsString(), dest, -1L, optString(nat, "sha1"));
                    }
                    extractNatives(dest, natDir);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the client jar first and drops duplicate paths at their first position. Files whose
     * name contains "asm" are grouped by the name cut before the first "-digit", so "asm-9.6.jar"
     * and "asm-9.7.jar" both map to "asm" and the later one replaces the earlier. Because loader
     * libraries come last, their ASM version wins, and all ASM jars are added at the end of the
     * classpath.
     */
    private List<String> buildClasspath(Path clientJar, List<Path> libs) {
        Set<String> cp = new LinkedHashSet<>();
        cp.add(clientJar.toAbsolutePath().toString());
        Map<String,Path> asmMap = new LinkedHashMap<>();
        for (Path p : libs) {
            String name = p.getFileName().toString();
            if (name.contains("asm")) asmMap.put(name.replaceAll("-[0-9].*",""), p);
            else cp.add(p.toAbsolutePath().toString());
        }
        for (Path p : asmMap.values()) cp.add(p.toAbsolutePath().toString());
        return new ArrayList<>(cp);
    }

    /**
     * Argument order: Java binary, heap, filtered default flags, extra JVM args, Fabric opens,
     * natives and brand properties, Fabric mod properties, loader JVM args, -cp, main class, fixed
     * game args, loader game args, window size, server.
     */
    private List<String> buildCommand(AuthService.PlayerSession session, JsonObject vj,
            JsonObject loaderProfile,
            Models.Installation install, List<String> cp, int ramMb,
            Path natDir, Path assetsDir, Path modsDir, Path gameDir, Path libDir) {

        List<String> cmd = new ArrayList<>();
        cmd.add(resolveJavaExe());
        // Initial heap is fixed at 512 MB, so ramMb must be at least 512; a smaller maximum makes
        // the JVM reject the settings at startup.
        cmd.add("-Xms512m");
        cmd.add("-Xmx" + ramMb + "m");
        // Java 8 nie zna opcji "--"; własny kolektor użytkownika zastępuje G1
        boolean java8 = JavaRuntimeManager.mapRequiredJava(install.version) == 8;
        // (?s) lets the test match across line breaks; "-XX:+UseZGC" matches, and so does
        // "-XX:+UseG1GC", which then comes only from the extra args.
        boolean ownGc = extraJvmArgs != null && extraJvmArgs.matches("(?s).*-XX:\\+Use\\w+GC\\b.*");
        for (String f : GC_FLAGS)
            if (!(java8 && f.startsWith("--")) && !(ownGc && f.equals("-XX:+UseG1GC"))) cmd.add(f);

        // Dodatkowe JVM flagi użytkownika
        if (extraJvmArgs != null) {
            // Extra args come after the defaults, so for flags where the JVM takes the last value
            // the user's setting wins.
            for (String f : extraJvmArgs.split("\\s+"))
                if (!f.isBlank()) cmd.add(f);
        }

        boolean isFabric = install.engine == Models.Engine.FABRIC
            || (install.engine == Models.Engine.VANILLA && config != null && config.lumaClientEnabled);
        boolean isForge = install.engine == Models.Engine.FORGE;
        boolean isNeoForge = install.engine == Models.Engine.NEOFORGE;

        if (isFabric && !java8)
            for (String f : FABRIC_OPEN_FLAGS) cmd.add(f);
        // The natives path goes into two properties; startProcess reads -Dluma.nativesPath= back
        // from the list to extend PATH, so it must keep this exact prefix.
        cmd.add("-Djava.library.path=" + natDir.toAbsolutePath());
        cmd.add("-Dluma.nativesPath=" + natDir.toAbsolutePath());
        cmd.add("-Dminecraft.launcher.brand=LumaClient");
        cmd.add("-Dorg.lwjgl.opengl.Window.title=" + windowTitle);
        
        if (isFabric) {
            // Wskazanie folderu modów
            cmd.add("-Dfabric.modsFolder=" + modsDir.toAbsolutePath());
            cmd.add("-Dfabric.modsDir="    + modsDir.toAbsolutePath());
            cmd.add("-Dforge.modsDir="     + modsDir.toAbsolutePath());
            // Kolor akcentu dla Luma Client
            if (config != null && config.accentColor != null)
                cmd.add("-Dlumaclient.accent=" + config.accentColor);
        }

        // Wstaw JVM argumenty z profilu loadera
        if (loaderProfile != null && loaderProfile.has("arguments") && loaderProfile.getAsJsonObject("arguments").has("jvm")) {
            // Non-string entries in the profile (conditional rule objects) are skipped;
            // placeholders are swapped for local paths, and ${classpath} gets the same joined
            // classpath as -cp.
            for (var el : loaderProfile.getAsJsonObject("arguments").getAsJsonArray("jvm")) {
                if (el.isJsonPrimitive()) {
                    String arg = el.getAsString()
                            .replace("${library_directory}", libDir.toAbsolutePath().toString())
                            .replace("${classpath_separator}", isWin() ? ";" : ":")
                            .replace("${version_name}", install.version)
                            .replace("${natives_directory}", natDir.toAbsolutePath().toString())
                            .replace("${launcher_name}", "LumaClient")
                            .replace("${launcher_version}", "5.0.0")
                            .replace("${classpath}", String.join(isWin() ? ";" : ":", cp));
                    // pomijane tylko powtórzone -klucz=wartość; opcje z osobną wartością (--add-opens X) zawsze w parze
                    if (!arg.startsWith("-") || !arg.contains("=") || !cmd.contains(arg)) cmd.add(arg);
                }
            }
        }

        // ";" is used on Windows and ":" elsewhere, the same choice as in the placeholder step
        // above.
        cmd.add("-cp"); cmd.add(String.join(isWin() ? ";" : ":", cp));

        String mainClass;
        // A profile mainClass always wins; a Fabric launch without a profile falls back to the
        // Knot client class from ENGINE_MAIN.
        if (loaderProfile != null && loaderProfile.has("mainClass")) {
            mainClass = loaderProfile.get("mainClass").getAsString();
        } else if (isFabric) {
            mainClass = ENGINE_MAIN.get(Models.Engine.FABRIC);
        } else {
            mainClass = ENGINE_MAIN.getOrDefault(install.engine, "net.minecraft.client.main.Main");
        }
        cmd.add(mainClass);

        cmd.add("--username");   cmd.add(session.username);
        cmd.add("--version");    cmd.add(install.version);
        cmd.add("--gameDir");    cmd.add(gameDir.toAbsolutePath().toString());
        cmd.add("--assetsDir");  cmd.add(assetsDir.toAbsolutePath().toString());
        cmd.add("--uuid");       cmd.add(session.getUuidNoDashes());
        // The access token goes into the process arguments as given in the session.
        cmd.add("--accessToken");cmd.add(session.accessToken);
        // Offline sessions send "legacy"; every other auth mode sends "msa".
        cmd.add("--userType");   cmd.add(session.mode == AuthService.AuthMode.OFFLINE ? "legacy" : "msa");
        cmd.add("--userProperties"); cmd.add("{}");
        cmd.add("--versionType");cmd.add(windowTitle); // tytuł okna jako typ wersji

        // The index id must match the one downloadAssets used, or the game would look for a
        // different index file.
        if (vj.has("assetIndex")) {
            cmd.add("--assetIndex");
            cmd.add(vj.getAsJsonObject("assetIndex").get("id").getAsString());
        }

        // Dodaj argumenty gry z profilu
        if (loaderProfile != null && loaderProfile.has("arguments") && loaderProfile.getAsJsonObject("arguments").has("game")) {
            for (var el : loaderProfile.getAsJsonObject("arguments").getAsJsonArray("game")) {
                if (el.isJsonPrimitive()) {
                    String arg = el.getAsString();
                    // Drops profile arguments that the fixed block above already supplies, and
                    // every "${...}" placeholder. Each element is judged alone, so an option and
                    // its separate value are kept together only when neither is filtered.
                    if (!arg.startsWith("--username") && !arg.startsWith("--version") && !arg.startsWith("--gameDir") && !arg.startsWith("--assetsDir") && !arg.startsWith("--uuid") && !arg.startsWith("--accessToken") && !arg.startsWith("--userType") && !arg.startsWith("--versionType") && !arg.startsWith("${")) {
                        cmd.add(arg);
                    }
                }
            }
        }

        // Rozmiar okna
        if (windowWidth > 0 && windowHeight > 0) {
            cmd.add("--width");  cmd.add(String.valueOf(windowWidth));
            cmd.add("--height"); cmd.add(String.valueOf(windowHeight));
        }
        // Quick Join — bezpośrednie wejście na serwer
        String joinHost = quickJoinHost != null ? quickJoinHost : quickConnectHost;
        String joinPort = quickJoinHost != null ? quickJoinPort : String.valueOf(quickConnectPort);
        if (joinHost != null) {
            cmd.add("--server"); cmd.add(joinHost);
            cmd.add("--port");   cmd.add(joinPort);
        }
        return cmd;
    }

    /**
     * Spawns the game and returns at once; game output and exit are handled by two daemon threads.
     */
    private void startProcess(List<String> cmd, Path workingDir) throws IOException {
        // Wyciągnij natives path z argumentów JVM — potrzebne do PATH
        String nativesPath = cmd.stream()
            .filter(s -> s.startsWith("-Dluma.nativesPath="))
            .map(s -> s.replace("-Dluma.nativesPath=", ""))
            .findFirst().orElse(null);

        onLog.accept("Java: " + cmd.get(0));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory((workingDir != null ? workingDir : Models.GAME_DIR).toFile());
        pb.redirectErrorStream(true);
        // The JVM reads these variables at startup and would add their options to the game JVM, on
        // top of the command built here.
        pb.environment().remove("_JAVA_OPTIONS");
        pb.environment().remove("JAVA_TOOL_OPTIONS");
        pb.environment().remove("JDK_JAVA_OPTIONS");

        // Na Windows: przekaż APPDATA, LOCALAPPDATA, TEMP i TMP
        if (isWin()) {
            String appdata  = System.getenv("APPDATA");
            String localapp = System.getenv("LOCALAPPDATA");
            String temp     = System.getenv("TEMP");
            String tmp      = System.getenv("TMP");
            // ProcessBuilder's environment starts as a copy of the launcher's own, so putIfAbsent
            // fills in only names missing from that copy.
            if (appdata  != null) pb.environment().putIfAbsent("APPDATA",      appdata);
            if (localapp != null) pb.environment().putIfAbsent("LOCALAPPDATA", localapp);
            if (temp     != null) pb.environment().putIfAbsent("TEMP",         temp);
            if (tmp      != null) pb.environment().putIfAbsent("TMP",          tmp);

            // Dodaj folder natives na początek PATH
            String currentPath = System.getenv("PATH");
            // Natives come first so library lookup finds them before any other folder on PATH;
            // without a natives path, PATH is passed unchanged.
            String newPath = (nativesPath != null ? nativesPath + File.pathSeparator : "")
                           + (currentPath != null ? currentPath : "");
            pb.environment().put("PATH", newPath);
            onLog.accept("[NATIVES] Dodano do PATH: " + nativesPath);
        }

        Process p = pb.start();
        // Set only after start succeeds, so a failed start leaves the previous value.
        runningProcess = p;
        // Reads the merged output until the game closes; an unread pipe could fill up and stall
        // the game.
        Thread logThread = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String l; while ((l = r.readLine()) != null) onLog.accept(l);
            } catch (Exception ignored) {}
        }, "Luma-GameLog");
        logThread.setDaemon(true);
        logThread.start();

        // Czeka aż gra się zamknie, potem uruchamia callback
        Thread watchThread = new Thread(() -> {
            try {
                int code = p.waitFor();
                onLog.accept("[GAME] Exit code: " + code);
            } catch (InterruptedException ignored) {
            } finally {
                runningProcess = null;
            }
            if (onGameExit != null) onGameExit.run();
        }, "Luma-GameWait");
        watchThread.setDaemon(true);
        watchThread.start();
    }

    // ── FABRIC API AUTO-DOWNLOAD ───────────────────────────────────────────────

    /**
     * Pobiera najnowszą wersję Fabric API z Modrinth.
     * Jeśli istnieje plik fabric-api-*.jar z tą wersją w nazwie, nic nie robi.
     * Starsze pliki fabric-api-*.jar usuwa przed pobraniem nowego.
     */
    private void downloadLatestFabricApi(String mcVersion, Path modsDir) throws IOException {
        // Takes the first entry the version API returns as the newest. A jar counts as current
        // when its name contains that version number; other fabric-api-*.jar files are deleted
        // first. If no file is marked primary, nothing is downloaded, even after the old jars were
        // removed.
        Files.createDirectories(modsDir);
        // Modrinth API: search Fabric API for this MC version
        String url = "https://api.modrinth.com/v2/project/fabric-api/version?loaders=[%22fabric%22]&game_versions=[%22" + mcVersion + "%22]";
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestProperty("User-Agent", "LumaClient/5.0.0");
        // Eight-second connect and read timeouts, so an unreachable API fails fast, and
        // prepareFabric logs it.
        conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
        JsonArray versions;
        try (Reader rdr = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            versions = gson.fromJson(rdr, JsonArray.class);
        }
        // An empty result leaves the mods folder as it was.
        if (versions == null || versions.size() == 0) return;

        JsonObject latest = versions.get(0).getAsJsonObject();
        String versionName = latest.get("version_number").getAsString();

        // Sprawdź czy już mamy dokładnie tę wersję
        File[] existing = modsDir.toFile().listFiles();
        if (existing != null) {
            for (File f : existing) {
                if (f.getName().startsWith("fabric-api-") && f.getName().endsWith(".jar")) {
                    if (f.getName().contains(versionName)) return; // ta sama wersja — OK
                    // The result of delete is not checked, so a locked old jar may stay beside the
                    // new one.
                    f.delete(); // stara wersja — usuń
                }
            }
        }

        // Pobierz primary file
        JsonArray files = latest.getAsJsonArray("files");
        for (var feRaw : files) {
            JsonObject fe = feRaw.getAsJsonObject();
            if (!fe.has("primary") || !fe.get("primary").getAsBoolean()) continue;
            String dlUrl   = fe.get("url").getAsString();
            String filename = fe.get("filename").getAsString();
            // The SHA-1 is used only when "hashes" is an object; otherwise the download is checked
            // by length alone.
            String fileSha1 = fe.has("hashes") && fe.get("hashes").isJsonObject()
                ? optString(fe.getAsJsonObject("hashes"), "sha1") : null;
            status("Pobieranie Fabric API " + versionName + "...");
            download(dlUrl, modsDir.resolve(filename), -1L, fileSha1);
            onLog.accept("[Fabric API] Zainstalowano: " + filename);
            break;
        }
    }

    /**
     * getInputStream throws IOException on an HTTP error status, and callers catch or pass it on;
     * an empty body makes Gson return null.
     */
    private JsonArray fetchJsonArray(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestProperty("User-Agent", "LumaClient/5.0.0");
        conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
        try (Reader r = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, JsonArray.class);
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private JsonObject fetchJson(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestProperty("User-Agent","LumaClient/5.0.0");
        try (Reader r = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, JsonObject.class);
        }
    }

    private void download(String url, Path target, long expected) throws IOException {
        download(url, target, expected, null);
    }

    /**
     * Static so it can be called without an instance. Streams the response into target,
     * overwriting it, and updates the SHA-1 digest as bytes arrive. On a read error the partial
     * file is deleted and the error rethrown. Afterwards the file is deleted and an IOException
     * thrown when the byte count misses a positive expected size or a positive Content-Length, or
     * when a non-blank sha1 differs from the digest.
     */
    static void download(String url, Path target, long expected, String sha1) throws IOException {
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-1"); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setRequestProperty("User-Agent","LumaClient/5.0.0");
        conn.setConnectTimeout(10000); conn.setReadTimeout(30000);
        long total = 0;
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(target.toFile())) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                total += n;
            }
        } catch (IOException e) {
            try { Files.deleteIfExists(target); } catch (Exception ignored) {}
            throw e;
        }
        // urwane połączenie: mniej bajtów niż zapowiedział serwer
        boolean sizeMismatch = expected > 0 && total != expected || conn.getContentLengthLong() > 0 && total != conn.getContentLengthLong();
        // Compared ignoring case, so upper- or lower-case hex from the metadata both match toHex's
        // lower-case output.
        boolean hashMismatch = sha1 != null && !sha1.isBlank() && !sha1.equalsIgnoreCase(toHex(md.digest()));
        if (sizeMismatch || hashMismatch) {
            try { Files.deleteIfExists(target); } catch (Exception ignored) {}
            throw new IOException("Nieprawidłowa suma kontrolna pliku: " + target.getFileName());
        }
    }

    /**
     * Each byte becomes two lower-case hex digits, so a 20-byte SHA-1 digest gives 40 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Null for an absent key or a JSON null, so callers can pass the result straight to download
     * as "no checksum".
     */
    private static String optString(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /**
     * Only the first three colon-separated parts are used; "net.fabricmc:fabric-loader:0.16.10"
     * gives net/fabricmc/fabric-loader/0.16.10/fabric-loader-0.16.10.jar with the platform
     * separator, and a fourth classifier part is ignored.
     */
    private String nameToPath(String name) {
        String[] p = name.split(":");
        return p[0].replace(".", File.separator) + File.separator + p[1] + File.separator + p[2] + File.separator + p[1] + "-" + p[2] + ".jar";
    }

    /**
     * Starts as disallowed and applies each rule in order, so the last matching rule decides; a
     * rule without "os" matches every system. With [allow, disallow os=osx], the result is true on
     * Windows and false on macOS.
     */
    private boolean ruleAllowed(JsonArray rules) {
        String os = isWin() ? "windows" : isMac() ? "osx" : "linux";
        boolean allow = false;
        for (var r : rules) {
            JsonObject rule = r.getAsJsonObject();
            boolean match = !rule.has("os") || os.equals(rule.getAsJsonObject("os").get("name").getAsString());
            if ("allow".equals(rule.get("action").getAsString()) && match) allow = true;
            if ("disallow".equals(rule.get("action").getAsString()) && match) allow = false;
        }
        return allow;
    }

    /**
     * Tested by substring of the lowercased os.name, the same test used for the classpath
     * separator and native keys.
     */
    private boolean isWin()  { return System.getProperty("os.name","").toLowerCase().contains("win"); }
    private boolean isMac()  { return System.getProperty("os.name","").toLowerCase().contains("mac"); }
    /**
     * Anything that is neither Windows nor macOS counts as Linux, matching the fallback in
     * ruleAllowed.
     */
    private String nativeKey(){ return isWin() ? "natives-windows" : isMac() ? "natives-osx" : "natives-linux"; }
    /**
     * Called from worker threads during asset downloads, so onStatus must handle calls from more
     * than one thread.
     */
    private void status(String m) { onStatus.accept(m); }

}
