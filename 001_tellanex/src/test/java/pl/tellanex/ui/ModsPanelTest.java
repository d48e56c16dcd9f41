package pl.tellanex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pl.tellanex.FxTestSupport;
import pl.tellanex.LauncherEngine;
import pl.tellanex.LumaClientSuite;
import pl.tellanex.Models;
import pl.tellanex.ModrinthService;
import standin.services.StandIns;

/** Widok Modyfikacje jak z niego korzysta użytkownik: zakładki, szukanie, instalacje — na usłudze zastępczej Modrinth. */
class ModsPanelTest {
    /**
     * Upper bound passed to every waitFor in this class.
     */
    private static final long WAIT = 30_000;
    private final AtomicReference<Models.Installation> active = new AtomicReference<>();
    /**
     * Receives every message the panel reports through status::add; a copy-on-write list lets the
     * test thread scan it while messages keep arriving.
     */
    private final List<String> status = new CopyOnWriteArrayList<>();
    private final Models.Config cfg = new Models.Config();
    /**
     * Single-thread executor handed to the panel. It runs tasks one at a time in submission order,
     * so once an empty task submitted later has finished, all earlier tasks have finished too.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private VBox root;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        FxTestSupport.startFx();
    }

    private void panel(String name, String version, Models.Engine engine) throws Exception {
        Models.Installation inst = new Models.Installation(name, version, engine, name, true);
        // Clears both folders left by an earlier run with this name. Reverse path order puts each
        // file ahead of its parent directory, so every directory is already empty when its delete
        // comes, and the folders themselves are deleted too.
        for (Path d : List.of(LauncherEngine.getModsDir(inst), inst.resolveGameDir()))
            try (Stream<Path> s = Files.walk(d)) { s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        // The panel reads the installation through active::get, so a later panel() call also
        // changes what the tests read from active.
        active.set(inst);
        // Built on the FX thread; status::add collects its messages, and the new root replaces the
        // previous panel's.
        root = FxTestSupport.onFx(() -> new ModsPanel(cfg, exec, Executors.newFixedThreadPool(2),
                java.net.http.HttpClient.newHttpClient(), new ModrinthService(), active::get, status::add, null, null).build());
    }

    private List<String> titles() {
        // Titles of result cards in tree order; an HBox counts as a card only when its user data
        // is a DisplayItem.
        return TodoPanelTest.all(root, HBox.class).stream().filter(c -> c.getUserData() instanceof ModsPanel.DisplayItem)
                .map(c -> ((ModsPanel.DisplayItem) c.getUserData()).title()).toList();
    }

    private void fire(String text) throws Exception {
        // Buttons can appear only after background loading, so this waits for one with the exact
        // text and then fires the first match on the FX thread.
        FxTestSupport.waitFor(() -> TodoPanelTest.all(root, Button.class).stream().anyMatch(b -> text.equals(b.getText())), WAIT);
        FxTestSupport.onFx(() -> {
            TodoPanelTest.all(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
    }

    private void search(String query, String... expected) throws Exception {
        FxTestSupport.onFx(() -> {
            // The first TextField in the tree is taken as the search box; the ActionEvent acts as
            // pressing Enter.
            TextField f = TodoPanelTest.all(root, TextField.class).get(0);
            f.setText(query);
            f.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        // Waits until the titles equal the expected list exactly, order included; with no expected
        // titles it waits for an empty list, as the query with no matches needs.
        FxTestSupport.waitFor(() -> titles().equals(List.of(expected)), WAIT);
    }

    /** Wybiera kartę i naciska „Zainstaluj” w inspektorze. */
    private void install(String title) throws Exception {
        FxTestSupport.onFx(() -> {
            HBox card = TodoPanelTest.all(root, HBox.class).stream().filter(c -> c.getUserData() instanceof ModsPanel.DisplayItem d
                    && d.title().equals(title)).findFirst().orElseThrow();
            // The card's click handler is called with a null event, so this works only while that
            // handler ignores its argument.
            card.getOnMouseClicked().handle(null);
            return null;
        });
        // fire() waits for the button, since it lives in the inspector that the click opens.
        fire("Zainstaluj");
    }

    private void waitStatus(String prefix) throws Exception {
        // Matches any earlier message as well, not only the newest one.
        FxTestSupport.waitFor(() -> status.stream().anyMatch(s -> s.startsWith(prefix)), WAIT);
    }

    private static List<String> names(Path dir) throws Exception {
        // Sorted so that assertions on file lists do not depend on directory order.
        try (Stream<Path> s = Files.list(dir)) { return s.map(p -> p.getFileName().toString()).sorted().toList(); }
    }

    @Test
    void everyTabSearchesModrinthAndShowsTheEmptyState() throws Exception {
        panel("Mods Search", "1.21.4", Models.Engine.FABRIC);
        fire("Mody");
        search("iris", "Iris Shaders");
        fire("Modpacki");
        search("neoforge", "Neo Essentials");
        fire("Paczki zasobów");
        search("animations", "Fresh Animations");
        fire("Paczki shaderów");
        search("bsl", "BSL Shaders");
        fire("Paczki danych");
        search("nether", "Incendium");
        // Expects no titles; the empty-state label is checked next.
        search("qwertyuiop");
        assertTrue(FxTestSupport.onFx(() -> TodoPanelTest.all(root, Label.class).stream()
                .anyMatch(l -> "Nie znaleziono pozycji".equals(l.getText()))));
    }

    @Test
    void switchingTabsBeforeTheListLoadsShowsOnlyTheNewTab() throws Exception {
        panel("Mods Tabs", "1.21.4", Models.Engine.FABRIC);
        // Both tabs are fired inside one FX task, so the second switch happens before the first
        // tab's load can deliver its results.
        FxTestSupport.onFx(() -> {
            for (String tab : List.of("Mody", "Paczki shaderów"))
                TodoPanelTest.all(root, Button.class).stream().filter(b -> tab.equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        exec.submit(() -> {}).get(); // oba wczytania zakończone, ich wyniki czekają na wątku FX
        FxTestSupport.waitFor(() -> !titles().isEmpty(), WAIT);
        // Every card on screen must belong to the shaders tab; a late result from the mods tab
        // would add a second tab type to this list.
        assertEquals(List.of(ModsPanel.TabType.SHADERS), FxTestSupport.onFx(() -> TodoPanelTest.all(root, HBox.class).stream()
                .filter(c -> c.getUserData() instanceof ModsPanel.DisplayItem)
                .map(c -> ((ModsPanel.DisplayItem) c.getUserData()).tabType()).distinct().toList()));
    }

    @Test
    void modIsRefusedOnVanillaInstalledOnFabricThenDisabledEnabledDeleted() throws Exception {
        panel("Mods Vanilla", "1.21.4", Models.Engine.VANILLA);
        fire("Mody");
        search("krypton", "Krypton");
        install("Krypton");
        // Read without waiting: the refusal must already be the newest message when the click's FX
        // task returns.
        assertEquals("✕ Wybrana instalacja Vanilla nie obsługuje modów (wybierz Fabric, Forge lub NeoForge).", status.get(status.size() - 1));

        // A second panel replaces root and active, now for a Fabric installation with freshly
        // emptied folders.
        panel("Mods Fabric", "1.21.4", Models.Engine.FABRIC);
        Path mods = LauncherEngine.getModsDir(active.get());
        fire("Mody");
        search("krypton", "Krypton");
        install("Krypton");
        waitStatus("✓ Zainstalowano mod: ");
        // Exactly one file, the downloaded jar.
        assertEquals(1, names(mods).size());
        String jar = names(mods).get(0);
        assertTrue(jar.endsWith(".jar"));
        // refresh() po instalacji szuka w tle: jego wyniki muszą się narysować, zanim zakładka pokaże zainstalowane
        FxTestSupport.onFx(() -> null);
        // Drains the executor after the FX queue has been flushed; the next flush then runs
        // whatever that work posted back, before the tab switch.
        exec.submit(() -> {}).get();
        FxTestSupport.onFx(() -> null);

        fire("Moje modyfikacje");
        // One card: the jar just installed.
        FxTestSupport.waitFor(() -> titles().size() == 1, WAIT);
        fire("Wyłącz");
        // Disabling renames the jar by appending .disabled; enabling restores the name, and the
        // bin button deletes the file.
        assertEquals(List.of(jar + ".disabled"), names(mods));
        fire("Włącz");
        assertEquals(List.of(jar), names(mods));
        fire("🗑");
        assertEquals(List.of(), names(mods));
    }

    @Test
    void packsShadersModpackAndUltraFpsLandWhereTheGameReadsThem() throws Exception {
        panel("Mods Packs", "1.21.4", Models.Engine.FABRIC);
        Path game = active.get().resolveGameDir();
        fire("Paczki zasobów");
        search("faithful", "Faithful 32x");
        install("Faithful 32x");
        waitStatus("✓ Paczka zasobów zainstalowana!");
        // Resource packs and shader packs land in subfolders of the installation's game directory,
        // not in its mods folder.
        assertEquals(1, names(game.resolve("resourcepacks")).size());
        fire("Paczki shaderów");
        search("bsl", "BSL Shaders");
        install("BSL Shaders");
        waitStatus("✓ Zainstalowano shadery: ");
        assertEquals(1, names(game.resolve("shaderpacks")).size());

        fire("Modpacki");
        search("simply", "Simply Optimized");
        install("Simply Optimized");
        waitStatus("✓ Zainstalowano modpack: Simply Optimized");
        // The modpack becomes a new installation named after the pack, read back from the saved
        // config. It must use Fabric and hold at least three files in its own mods folder.
        Models.Installation pack = Models.loadConfig().installations.stream()
                .filter(i -> i.name.equals("Simply Optimized")).findFirst().orElseThrow();
        assertEquals(Models.Engine.FABRIC, pack.engine);
        assertTrue(names(pack.resolveGameDir().resolve("mods")).size() >= 3, "pliki modpacka w jego folderze gry");

        fire("Mody");
        fire("⚡ Pakiet Ultra FPS");
        waitStatus("[FPS Booster] ✓ Sukces!");
        List<String> jars = names(LauncherEngine.getModsDir(active.get()));
        // Each FPS_STACK slug with its hyphens removed must begin some jar name; for example, a
        // slug a-b matches a jar starting with ab.
        for (LumaClientSuite.FpsMod m : LumaClientSuite.FPS_STACK)
            assertTrue(jars.stream().anyMatch(j -> j.startsWith(m.slug().replace("-", ""))), m.slug() + " w " + jars);
    }
}
