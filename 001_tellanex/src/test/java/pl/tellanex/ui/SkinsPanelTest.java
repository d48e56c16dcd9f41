/*
 * Exercises the skin studio and the sidebar avatar heads against the services StandIns starts for
 * minotar.net, mc-heads.net and crafatar.com. A default ResponseCache, installed once, records in
 * order the URL of each request that consults it, so tests can assert which hosts were tried.
 * panel() builds the view for an offline account Alpha1, and files reach it through drop(), which
 * calls the root's drag-drop handler directly. Test images come from png(), which also deletes any
 * wardrobe copy of the same name. The config the panel writes is read back with Models.loadConfig.
 */
package pl.tellanex.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pl.tellanex.AuthService;
import pl.tellanex.FxTestSupport;
import pl.tellanex.Main;
import pl.tellanex.Models;
import standin.services.StandIns;

/** Studio skinów (widok 5) i główki awatarów na stand-inach minotar.net, mc-heads.net, crafatar.com. */
class SkinsPanelTest {
    /**
     * Folder of saved skins under the game directory; imports, downloads and the default skins are
     * all checked here.
     */
    static final Path WARDROBE = Models.GAME_DIR.resolve("skins").resolve("wardrobe");
    /**
     * Static because the ResponseCache installed once per class records into it. It is never
     * cleared, so assertions filter it by URL pattern.
     */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    final List<String> status = new CopyOnWriteArrayList<>();
    final Models.Config cfg = new Models.Config();
    /**
     * Counts calls of the change callback passed to the panel.
     */
    int changed;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        FxTestSupport.startFx();
        ResponseCache.setDefault(new ResponseCache() { // nic nie buforuje, tylko zapisuje kolejność zapytań
            // Returning null reports a cache miss, so the request still goes out after being
            // recorded.
            public CacheResponse get(URI u, String m, Map<String, List<String>> h) { asked.add(u.toString()); return null; }
            public CacheRequest put(URI u, URLConnection c) { return null; }
        });
    }

    /**
     * Removes the recorder, so connections made after this class are no longer logged.
     */
    @AfterAll
    static void stop() { ResponseCache.setDefault(null); }

    /** Panel jak w Main, dla konta offline Alpha1 zapisanego w konfiguracji. */
    Parent panel() throws Exception {
        // Replaces the account list on each call, so every test starts with Alpha1 as the only
        // account, using the UUID that loginOffline gives for that name.
        cfg.accounts = new ArrayList<>(List.of(new Models.AccountEntry("Alpha1", AuthService.loginOffline("Alpha1").uuid, "", "OFFLINE")));
        cfg.username = "Alpha1";
        return FxTestSupport.onFx(() -> {
            // Built on the FX thread with a fresh single-thread executor; status messages go to
            // status, and each change callback increments changed.
            Parent root = new SkinsPanel(cfg, () -> AuthService.loginOffline("Alpha1"), null,
                    Executors.newSingleThreadExecutor(), status::add, () -> changed++).build();
            new javafx.scene.Scene(root).getRoot().applyCss(); // skórki kontrolek: zawartość ScrollPane w drzewie
            return root;
        });
    }

    /** Upuszczenie pliku z menedżera plików na widok (ten sam handler, co przeciągnięcie na okno). */
    static void drop(Parent root, Path file) throws Exception {
        FxTestSupport.onFx(() -> {
            // A dragboard backed by a local clipboard, made through JavaFX internal helpers; it
            // carries the file as a desktop drop would.
            Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent c = new ClipboardContent();
            c.putFiles(List.of(file.toFile()));
            db.setContent(c);
            // The handler is called directly with a DRAG_DROPPED event at (0, 0) in COPY mode;
            // root must have an onDragDropped handler, or this throws.
            root.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
            return null;
        });
    }

    static Path png(String name, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Opaque pixels coloured by their coordinates: x goes into red, y into green and x XOR y
        // into blue, each shifted two bits up. For x=1, y=2 the value is 0xFF04080C. No two pixels
        // of an image up to 64 by 64 are alike, so a faithful copy can be told from any other
        // image.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFF000000 | x << 18 | y << 10 | (x ^ y) << 2);
        // A new temp directory for each call keeps same-named images apart.
        Path p = Files.createTempDirectory("skin").resolve(name);
        ImageIO.write(img, "png", p.toFile());
        // Removes a wardrobe copy left by an earlier run, so the import checks see only what this
        // run wrote.
        Files.deleteIfExists(WARDROBE.resolve(name));
        return p;
    }

    /** Przycisk o danym tekście w najgłębszym wierszu z etykietą (wiersz szafy), albo w całym widoku. */
    static Button button(Parent root, String row, String text) {
        // Without a row label, every HBox passes and the search covers the whole view; with one,
        // only rows holding a Label with that exact text remain.
        List<HBox> rows = TodoPanelTest.all(root, HBox.class).stream()
                .filter(h -> row == null || TodoPanelTest.all(h, Label.class).stream().anyMatch(l -> row.equals(l.getText()))).toList();
        // all() lists a parent before its children, so the last matching row is the innermost one
        // holding the label. No matching row throws, and so does a missing button.
        return TodoPanelTest.all(row == null ? root : rows.get(rows.size() - 1), Button.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    @Test
    void importAcceptsOnly64x64And64x32Png() throws Exception {
        Parent root = panel();
        // Dropped in this order, so imp32 is the last accepted file and the 32x32 image the last
        // rejected one.
        for (Path p : new Path[]{png("imp64.png", 64, 64), png("imp32.png", 64, 32), png("zly.png", 32, 32)}) drop(root, p);
        assertTrue(Files.isRegularFile(WARDROBE.resolve("imp64.png")) && Files.isRegularFile(WARDROBE.resolve("imp32.png")));
        assertFalse(Files.exists(WARDROBE.resolve("zly.png")));
        // The rejection must be the newest status message.
        assertEquals("✕ Nieprawidłowy plik: Skin musi być PNG 64x64 lub 64x32.", status.get(status.size() - 1));
        // The saved offline skin is the last accepted import; the rejected drop left it unchanged.
        assertEquals(WARDROBE.resolve("imp32.png").toAbsolutePath().toString(), Models.loadConfig().offlineSkinPath);
    }

    @Test
    void fetchByNickTriesMinotarThenMcHeadsAndReportsUnknownNick() throws Exception {
        Parent root = panel();
        for (String nick : new String[]{"Technoblade", "NoSuchPlayer42"})
            FxTestSupport.onFx(() -> {
                TextField f = TodoPanelTest.all(root, TextField.class).get(0);
                f.setText(nick);
                f.fireEvent(new ActionEvent());
                return null;
            });
        FxTestSupport.waitFor(() -> status.contains("✕ Nie znaleziono skina dla gracza NoSuchPlayer42")
                && status.contains("✓ Pomyślnie pobrano i założono skin gracza: Technoblade"), 30_000);
        // A height of 64 shows that the downloaded skin was saved to the wardrobe as a full image.
        assertEquals(64, new Image(WARDROBE.resolve("Technoblade.png").toUri().toString()).getHeight());
        // Expected order: minotar alone serves Technoblade, while the unknown nick falls back to
        // mc-heads before the failure is reported. The regex drops every other recorded request.
        assertEquals(List.of("https://minotar.net/skin/Technoblade", "https://minotar.net/skin/NoSuchPlayer42",
                "https://mc-heads.net/skin/NoSuchPlayer42"), asked.stream().filter(u -> u.matches(".*/skin/(Technoblade|NoSuchPlayer42)")).toList());
    }

    @Test
    void exportWritesCurrentSkinToChosenFile() throws Exception {
        // Skipped when xdotool is missing, because xdotool drives the native save dialog.
        Assumptions.assumeTrue(new File("/usr/bin/xdotool").canExecute(), "okno zapisu GTK gra xdotool");
        Parent root = panel();
        // The output goes beside the source image in the same temp directory.
        Path skin = png("eksport.png", 64, 64), out = skin.resolveSibling("wynik.png");
        drop(root, skin);
        Button export = button(root, null, "Eksportuj PNG");
        Platform.runLater(export::fire); // okno zapisu blokuje wątek FX aż do wyboru pliku
        // --sync blocks until a window with that title exists; the first listed window id is used.
        String win = xdotool("search", "--sync", "--name", "Zapisz skin").trim().split("\n")[0];
        xdotool("windowfocus", win);
        // Select-all makes the typed full path replace any suggested file name.
        xdotool("key", "--window", win, "ctrl+a");
        xdotool("type", "--window", win, out.toString());
        xdotool("key", "--window", win, "Return");
        FxTestSupport.waitFor(() -> status.contains("✓ Wyeksportowano skin do: wynik.png"), 20_000);
        BufferedImage a = ImageIO.read(skin.toFile()), b = ImageIO.read(out.toFile());
        // All 4096 pixels of the exported file must equal the source image's.
        assertArrayEquals(a.getRGB(0, 0, 64, 64, null, 0, 64), b.getRGB(0, 0, 64, 64, null, 0, 64));
    }

    static String xdotool(String... args) throws Exception {
        // Runs xdotool with the given arguments and returns its standard output.
        List<String> cmd = new ArrayList<>(List.of("xdotool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // A fixed pause gives the dialog time to react before the next step.
        Thread.sleep(300);
        return out;
    }

    @Test
    void chosenWardrobeSkinIsKeptForOfflineAccount() throws Exception {
        // Building the panel must have created the default wardrobe; each file name is the
        // displayed skin name plus .png.
        Parent root = panel();
        for (String d : new String[]{"Steve (Klasyczny)", "Alex (Slim)", "Dark PvP", "Cyber Knight"})
            assertTrue(Files.isRegularFile(WARDROBE.resolve(d + ".png")), d); // domyślna szafa w GAME_DIR/skins/wardrobe
        // Fires Załóż in the Dark PvP row found by button().
        FxTestSupport.onFx(() -> { button(root, "Dark PvP", "Załóż").fire(); return null; });
        String path = WARDROBE.resolve("Dark PvP.png").toAbsolutePath().toString();
        Models.Config saved = Models.loadConfig();
        assertEquals(path, saved.offlineSkinPath);
        // The path is saved both globally and on the first account, which is the only account in
        // this test's config.
        assertEquals(path, saved.accounts.get(0).offlineSkinPath);
        // The change callback ran exactly once for one choice.
        assertEquals(1, changed);
    }

    /** Po „restarcie” główka offline to twarz wybranego skina; po przełączeniu na konto Microsoft: crafatar po UUID. */
    @Test
    void headsComeFromChosenOfflineSkinThenFromCrafatarByUuid() throws Exception {
        panel();
        Path skin = WARDROBE.resolve("Dark PvP.png");
        Models.AccountEntry ms = new Models.AccountEntry("LumaTester", "68d17ae4-f916-4663-a8b9-2ddfef9b9ea5", "mc.t", "msr.t", "MICROSOFT", Long.MAX_VALUE);
        cfg.accounts.add(ms);
        // Points the offline account and the global setting at a wardrobe skin, then saves, so the
        // Main started next reads both from the config file.
        cfg.offlineSkinPath = cfg.accounts.get(0).offlineSkinPath = skin.toString();
        Models.saveConfig(cfg);
        Stage stage = FxTestSupport.onFx(Stage::new);
        FxTestSupport.onFx(() -> { new Main().start(stage); return null; });
        // Expected avatar pixel: the top-left pixel of the head extracted from that skin, which
        // the sidebar head must match.
        int face = SkinRenderer2D.extractHeadAvatar(new Image(skin.toUri().toString())).getPixelReader().getArgb(0, 0);
        FxTestSupport.waitFor(() -> head("Alpha1") != null && head("Alpha1").getPixelReader().getArgb(0, 0) == face, 30_000);

        // Zaloguj is looked up in the whole main window that holds the sidebar.
        FxTestSupport.onFx(() -> { button(sidebar("Alpha1").getScene().getRoot(), null, "Zaloguj").fire(); return null; });
        FxTestSupport.waitFor(() -> head("LumaTester") != null, 30_000);
        // The avatar URL carries the Microsoft account's UUID without hyphens. It must be the
        // first avatar request recorded since the recorder was set, so the offline head made no
        // such request.
        assertEquals("https://crafatar.com/avatars/68d17ae4f9164663a8b92ddfef9b9ea5?size=64&overlay=true",
                asked.stream().filter(u -> u.contains("/avatar")).findFirst().orElse(null));
        FxTestSupport.onFx(() -> { stage.hide(); return null; }); // inne testy szukają swojego okna głównego
    }

    static Parent sidebar(String user) {
        // Scans every showing window for a sidebar player box whose labels include the user name;
        // the first match wins.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(".luma-sidebar-playerbox") instanceof Parent p
                    && TodoPanelTest.all(p, Label.class).stream().anyMatch(l -> user.equals(l.getText())))
                return p;
        return null;
    }

    static Image head(String user) {
        Parent p = sidebar(user);
        // The first ImageView in the box is the head; a hidden or missing view gives null, so
        // waitFor keeps polling.
        ImageView iv = p == null ? null : TodoPanelTest.all(p, ImageView.class).get(0);
        return iv != null && iv.isVisible() ? iv.getImage() : null;
    }
}
