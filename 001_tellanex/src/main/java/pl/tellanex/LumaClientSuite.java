package pl.tellanex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class LumaClientSuite {

    public static final String CLIENT_VERSION = "5.0.0";
    public static final String MOD_JAR_NAME = "luma-mod-1.0.0.jar";

    public record FpsMod(String slug, String name, String description) {}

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
     * Instaluje luksusowy pakiet optymalizacji wydajności FPS (Sodium, Lithium, FerriteCore, itd.) z Modrinth:
     * w osobnym wątku, dla każdego moda z {@link #FPS_STACK} najnowsza wersja dla {@code engine} i {@code mcVersion}
     * (suma SHA-1 sprawdzana), pomijając mody już obecne w {@code modsDir}. Ostatni komunikat onLog zawiera
     * „Sukces”, gdy są wszystkie, a „Błąd” (z listą brakujących), gdy któregoś zabrakło.
     */
    public static void installFpsBoosterSuite(
            Path modsDir,
            String mcVersion,
            String engine,
            Consumer<String> onLog,
            Consumer<Double> onProgress) {
        Consumer<String> log = onLog != null ? onLog : m -> {};
        new Thread(() -> {
            try {
                if (modsDir == null) return;
                Files.createDirectories(modsDir);
                String gameVersion = (mcVersion == null || mcVersion.isBlank()) ? "1.21.4" : mcVersion;
                String loader = (engine == null || engine.isBlank()) ? "fabric" : engine.toLowerCase();

                log.accept("[FPS Booster] Inicjalizacja instalacji elitarnego pakietu optymalizacyjnego dla " + gameVersion + " (" + loader + ")...");

                ModrinthService modrinth = new ModrinthService();
                List<String> missing = new ArrayList<>();
                int total = FPS_STACK.size();
                int current = 0;
                for (FpsMod m : FPS_STACK) {
                    current++;
                    if (onProgress != null) onProgress.accept((double) current / total);

                    boolean alreadyInstalled = false;
                    try (Stream<Path> s = Files.list(modsDir)) {
                        alreadyInstalled = s.anyMatch(p -> {
                            String fn = p.getFileName().toString().toLowerCase();
                            return fn.contains(m.slug.replace("-", "")) && fn.endsWith(".jar");
                        });
                    } catch (Exception ignored) {}

                    if (alreadyInstalled) {
                        log.accept("[FPS Booster] ✓ " + m.name + " jest już zainstalowany.");
                        continue;
                    }

                    log.accept("[FPS Booster] Pobieranie " + m.name + "... (" + m.description + ")");
                    try {
                        ModrinthService.VersionFileInfo f = modrinth.getLatestFileInfo(m.slug, loader, gameVersion);
                        if (f == null) {
                            log.accept("[FPS Booster] ✕ " + m.name + ": brak wersji dla " + gameVersion + " (" + loader + ")");
                            missing.add(m.name);
                            continue;
                        }
                        LauncherEngine.download(f.url(), modsDir.resolve(f.filename()), f.size(), f.sha1());
                        log.accept("[FPS Booster] ✓ Zainstalowano: " + f.filename());
                    } catch (Exception ex) {
                        log.accept("[FPS Booster] ✕ " + m.name + ": " + ex.getMessage());
                        missing.add(m.name);
                    }
                }
                if (onProgress != null) onProgress.accept(1.0);
                log.accept(missing.isEmpty()
                        ? "[FPS Booster] ✓ Sukces! Kompletny pakiet optymalizacji zainstalowany."
                        : "[FPS Booster] ✕ Błąd: nie zainstalowano " + String.join(", ", missing) + ".");
            } catch (Exception ex) {
                log.accept("[FPS Booster] ✕ Błąd instalacji pakietu FPS: " + ex.getMessage());
            }
        }, "luma-fps-booster-worker").start();
    }

    public static void cleanLumaClient(Models.Installation inst, Path modsDir, Consumer<String> onLog) {
        deployLumaMod(inst, null, modsDir, onLog);
    }
}
