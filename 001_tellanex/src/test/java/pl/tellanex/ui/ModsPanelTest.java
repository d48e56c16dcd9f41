package pl.tellanex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import pl.tellanex.FxTestSupport;
import pl.tellanex.LauncherEngine;
import pl.tellanex.LumaClientSuite;
import pl.tellanex.Models;
import pl.tellanex.ModrinthService;
import standin.services.StandIns;

/** Widok Modyfikacje (ModsPanel) jak z niego korzysta użytkownik: zakładki, szukanie, instalacje, na usłudze zastępczej Modrinth. */
class ModsPanelTest {

    private static final long WAIT = 30_000;
    private static final String VANILLA_REFUSED = "✕ Wybrana instalacja Vanilla nie obsługuje modów (wybierz Fabric, Forge lub NeoForge).";

    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private final ExecutorService imgExec = Executors.newFixedThreadPool(2);
    private final AtomicReference<Models.Installation> active = new AtomicReference<>();
    private Models.Config cfg;
    private VBox root;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        FxTestSupport.startFx();
    }

    @BeforeEach
    void panel() throws Exception {
        cfg = new Models.Config();
        root = FxTestSupport.onFx(() -> new ModsPanel(cfg, exec, imgExec, new ModrinthService(), active::get, m -> {},
                null, null).build());
    }

    @AfterEach
    void stop() {
        exec.shutdownNow();
        imgExec.shutdownNow();
    }

    /** Nowa instalacja (w konfiguracji i jako aktywna) z pustym folderem modów i gry. */
    private Models.Installation use(String name, String version, Models.Engine engine, boolean isolate) throws Exception {
        Models.Installation inst = new Models.Installation(name, version, engine, name, isolate);
        delete(LauncherEngine.getModsDir(inst));
        if (isolate) delete(inst.resolveGameDir());
        cfg.installations.add(inst);
        active.set(inst);
        return inst;
    }

    static void delete(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Węzły danego typu w poddrzewie, także w treści ScrollPane (panel nie ma sceny, więc i skórek). */
    static <T> List<T> all(Node n, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(n)) out.add(type.cast(n));
        if (n instanceof ScrollPane sp && sp.getContent() != null) out.addAll(all(sp.getContent(), type));
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) out.addAll(all(c, type));
        return out;
    }

    private Node byId(String id) {
        return all(root, Node.class).stream().filter(n -> id.equals(n.getId())).findFirst().orElseThrow();
    }

    private void tab(String label) throws Exception {
        FxTestSupport.onFx(() -> {
            all(root, Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
    }

    private void search(String query) throws Exception {
        FxTestSupport.onFx(() -> {
            TextField f = all(root, TextField.class).get(0);
            f.setText(query);
            f.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
    }

    private List<HBox> cards() {
        return all(byId("mods-cards"), HBox.class).stream()
                .filter(c -> c.getUserData() instanceof ModsPanel.DisplayItem).toList();
    }

    private List<String> titles() {
        return cards().stream().map(c -> ((ModsPanel.DisplayItem) c.getUserData()).title()).toList();
    }

    private void waitTitles(List<String> expected) throws Exception {
        try {
            FxTestSupport.waitFor(() -> titles().equals(expected), WAIT);
        } catch (AssertionError e) {
            throw new AssertionError("oczekiwano " + expected + ", jest " + FxTestSupport.onFx(this::titles), e);
        }
    }

    /** Naciska przycisk o danym tekście na karcie o danym tytule. */
    private void press(String title, String button) throws Exception {
        FxTestSupport.onFx(() -> {
            HBox card = cards().stream().filter(c -> ((ModsPanel.DisplayItem) c.getUserData()).title().equals(title))
                    .findFirst().orElseThrow(() -> new AssertionError("brak karty " + title + " w " + titles()));
            all(card, Button.class).stream().filter(b -> button.equals(b.getText())).findFirst()
                    .orElseThrow(() -> new AssertionError("brak przycisku " + button + " na karcie " + title)).fire();
            return null;
        });
    }

    private String banner() throws Exception {
        return FxTestSupport.onFx(() -> {
            VBox b = (VBox) byId("mods-status");
            return b.isVisible() ? ((Label) b.getChildren().get(0)).getText() : "";
        });
    }

    private void waitBanner(String prefix) throws Exception {
        try {
            FxTestSupport.waitFor(() -> {
                VBox b = (VBox) byId("mods-status");
                return b.isVisible() && ((Label) b.getChildren().get(0)).getText().startsWith(prefix);
            }, WAIT);
        } catch (AssertionError e) {
            throw new AssertionError("oczekiwano komunikatu „" + prefix + "…”, jest „" + banner() + "”", e);
        }
    }

    private static List<String> names(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void everyTabSearchesWithAndWithoutQueryAndShowsIcons() throws Exception {
        use("Panel Search", "1.21.4", Models.Engine.FABRIC, false);
        tab("Mody");
        FxTestSupport.waitFor(() -> titles().containsAll(List.of("Sodium", "Lithium", "FerriteCore", "ModernFix")), WAIT);
        // ikony z katalogu w kartach wyników
        FxTestSupport.waitFor(() -> cards().stream().allMatch(c -> {
            ImageView iv = all(c, ImageView.class).get(0);
            return iv.isVisible() && iv.getImage() != null && iv.getImage().getWidth() == 64;
        }), WAIT);
        search("iris");
        waitTitles(List.of("Iris Shaders"));

        tab("Modpacki");
        waitTitles(List.of("Fabulously Optimized", "Simply Optimized", "Neo Essentials", "Forge Basics"));
        search("neoforge");
        waitTitles(List.of("Neo Essentials"));

        tab("Paczki zasobów");
        waitTitles(List.of("Faithful 32x", "Fresh Animations", "Stay True"));
        search("animations");
        waitTitles(List.of("Fresh Animations"));

        tab("Paczki shaderów");
        waitTitles(List.of("Complementary Shaders - Reimagined", "BSL Shaders", "MakeUp - Ultra Fast"));
        search("bsl");
        waitTitles(List.of("BSL Shaders"));

        tab("Paczki danych");
        waitTitles(List.of("Terralith", "Incendium"));
        search("nether");
        waitTitles(List.of("Incendium"));

        // pusty stan
        search("qwertyuiop");
        FxTestSupport.waitFor(() -> titles().isEmpty() && all(byId("mods-cards"), Label.class).stream()
                .anyMatch(l -> "Nie znaleziono pozycji".equals(l.getText())), WAIT);
        // puste pole wraca do listy domyślnej zakładki
        search("");
        waitTitles(List.of("Terralith", "Incendium"));
    }

    @Test
    void modGoesToFabricModsFolderIsRefusedOnVanillaAndIsDisabledEnabledDeleted() throws Exception {
        Models.Installation vanilla = use("Panel Vanilla", "1.21.4", Models.Engine.VANILLA, false);
        tab("Mody");
        search("sodium");
        waitTitles(List.of("Sodium", "Iris Shaders")); // Iris: „works together with Sodium”
        press("Sodium", "Zainstaluj");
        assertEquals(VANILLA_REFUSED, banner());
        assertTrue(names(LauncherEngine.getModsDir(vanilla)).isEmpty());

        Models.Installation forge = use("Panel Forge", "1.21.4", Models.Engine.FORGE, false);
        search("krypton");
        waitTitles(List.of("Krypton"));
        press("Krypton", "Zainstaluj");
        waitBanner("✕ Brak kompatybilnej wersji modu dla 1.21.4");
        assertTrue(names(LauncherEngine.getModsDir(forge)).isEmpty());

        Models.Installation fabric = use("Panel Fabric", "1.21.4", Models.Engine.FABRIC, false);
        Path mods = LauncherEngine.getModsDir(fabric);
        search("sodium");
        waitTitles(List.of("Sodium", "Iris Shaders")); // Iris: „works together with Sodium”
        press("Sodium", "Zainstaluj");
        waitBanner("✓ Zainstalowano mod: sodium-0.6.5+1.21.4.jar → Panel Fabric");
        assertEquals(List.of("sodium-0.6.5+1.21.4.jar"), names(mods));
        FxTestSupport.waitFor(() -> !cards().isEmpty() && all(cards().get(0), Button.class).get(0).getText().equals("Zainstalowano"), WAIT);

        // Moje modyfikacje: wyłącz (.jar → .jar.disabled), włącz, usuń
        tab("Moje modyfikacje");
        waitTitles(List.of("Sodium"));
        press("Sodium", "Wyłącz");
        assertEquals(List.of("sodium-0.6.5+1.21.4.jar.disabled"), names(mods));
        waitBanner("⏹ Wyłączono: Sodium");
        press("Sodium", "Włącz");
        assertEquals(List.of("sodium-0.6.5+1.21.4.jar"), names(mods));
        waitBanner("✓ Włączono: Sodium");
        press("Sodium", "🗑");
        assertTrue(names(mods).isEmpty());
        waitBanner("✓ Usunięto mod z dysku");
        waitTitles(List.of());
    }

    @Test
    void resourcePackAndShaderGoIntoTheInstanceForItsGameVersion() throws Exception {
        Models.Installation inst = use("Panel Packs", "1.20.1", Models.Engine.FABRIC, true);
        Path dir = Models.GAME_DIR.resolve("instances/Panel_Packs");
        tab("Paczki zasobów");
        search("faithful");
        waitTitles(List.of("Faithful 32x"));
        press("Faithful 32x", "Zainstaluj");
        waitBanner("✓ Paczka zasobów zainstalowana! (Faithful-32x-1.21-r1+1.20.1.zip)");
        assertEquals(List.of("Faithful-32x-1.21-r1+1.20.1.zip"), names(dir.resolve("resourcepacks")));

        tab("Paczki shaderów");
        search("complementary");
        waitTitles(List.of("Complementary Shaders - Reimagined"));
        press("Complementary Shaders - Reimagined", "Zainstaluj");
        waitBanner("✓ Zainstalowano shadery: ComplementaryReimagined-r5.4+1.20.1.zip");
        assertEquals(List.of("ComplementaryReimagined-r5.4+1.20.1.zip"), names(inst.resolveGameDir().resolve("shaderpacks")));
    }

    @Test
    void modpackBecomesAnInstallationSavedInTheConfig() throws Exception {
        use("Panel Fabric Packs", "1.21.4", Models.Engine.FABRIC, false);
        delete(Models.GAME_DIR.resolve("instances/Simply_Optimized"));
        tab("Modpacki");
        search("simply");
        waitTitles(List.of("Simply Optimized"));
        press("Simply Optimized", "Zainstaluj");
        waitBanner("✓ Zainstalowano modpack: Simply Optimized");

        Models.Installation pack = FxTestSupport.onFx(() -> cfg.installations.stream()
                .filter(i -> i.name.equals("Simply Optimized")).findFirst().orElseThrow());
        assertEquals(Models.Engine.FABRIC, pack.engine);
        assertEquals("1.21.4", pack.version);
        assertTrue(Models.loadConfig().installations.stream().anyMatch(i -> i.name.equals("Simply Optimized")
                && i.engine == Models.Engine.FABRIC && i.isolateGameDir), "instalacja zapisana w launcher_config.json");
        assertEquals(List.of("fabric-api-0.114.0+1.21.4.jar", "ferritecore-7.1.1+1.21.4.jar", "lithium-0.14.3+1.21.4.jar",
                "sodium-0.6.5+1.21.4.jar"), names(LauncherEngine.getModsDir(pack)));
        // już zainstalowany: karta nie proponuje drugiej instalacji o tej samej nazwie
        FxTestSupport.waitFor(() -> cards().size() == 1 && all(cards().get(0), Button.class).get(0).getText().equals("Zainstalowano"), WAIT);
    }

    @Test
    void ultraFpsFillsTheModsFolderWithTheSevenFpsModsAndIsRefusedOnVanilla() throws Exception {
        use("Panel FPS Vanilla", "1.21.4", Models.Engine.VANILLA, false);
        tab("Mody");
        FxTestSupport.onFx(() -> {
            all(root, Button.class).stream().filter(b -> "⚡ Pakiet Ultra FPS".equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        assertEquals(VANILLA_REFUSED, banner());

        Models.Installation fabric = use("Panel FPS", "1.21.4", Models.Engine.FABRIC, false);
        FxTestSupport.onFx(() -> {
            all(root, Button.class).stream().filter(b -> "⚡ Pakiet Ultra FPS".equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        waitBanner("[FPS Booster] ✓ Sukces!");
        List<String> jars = names(LauncherEngine.getModsDir(fabric));
        assertEquals(7, jars.size(), jars.toString());
        for (LumaClientSuite.FpsMod m : LumaClientSuite.FPS_STACK)
            assertTrue(jars.stream().anyMatch(j -> j.startsWith(m.slug().replace("-", "")) && j.endsWith("+1.21.4.jar")), m.slug() + " w " + jars);
        assertTrue(FxTestSupport.onFx(() -> all(root, Button.class).stream().anyMatch(b -> "✓ Zainstalowano".equals(b.getText()))));
        assertFalse(banner().contains("Błąd"));
    }
}
