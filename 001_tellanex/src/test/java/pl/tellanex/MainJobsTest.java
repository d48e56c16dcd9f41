/*
 * Drives a real Main window on the FX thread against the StandIns services. It covers the update
 * dialog and its skip path, a quick join that puts --server on the game command line, AI log
 * analysis, and a language switch while the game runs. @BeforeAll saves a config and places a
 * server jar and a java link under GAME_DIR, then shows Main and waits for the sidebar. Every test
 * shares the one app and stage and reads private fields of Main by reflection, so they depend on
 * those field names.
 */
package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.tellanex.FxTestSupport.onFx;
import static pl.tellanex.FxTestSupport.waitFor;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pl.tellanex.ui.UiLanguage;
import standin.services.Discord;
import standin.services.StandIns;

/** Main na usługach zastępczych: dialog aktualizacji i reguła tagu, „Dołącz” z „Mój serwer” (--server), „Analizuj AI”. */
class MainJobsTest {
    private static Main app;
    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        Models.Config cfg = new Models.Config();
        cfg.jvmArgs = "-Dstandin.frames=2"; // gra zastępcza kończy się sama po 2 klatkach
        // Saved before Main starts, so Main loads these arguments.
        Models.saveConfig(cfg);
        Path server = Models.GAME_DIR.resolve("server"); // pobrany serwer: panel w trybie zarządzania
        Files.createDirectories(server);
        // Copied from the stubs build output by a path relative to the working directory, so the
        // test needs that build and must run from the module directory.
        Files.copy(Path.of("../stubs/server/target/server-standin.jar"), server.resolve("server.jar"), StandardCopyOption.REPLACE_EXISTING);
        Path jre = Models.GAME_DIR.resolve("runtime/java21/bin/java.exe"); // zainstalowane JRE, jak w stubs/start-launcher.sh
        // NOFOLLOW_LINKS lets an existing link count even when its target is gone. Without it,
        // createSymbolicLink would fail because the path is already taken.
        if (!Files.exists(jre, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(jre.getParent());
            // Points the java.exe path at the running JVM's java binary, so the runtime path
            // resolves to a working launcher.
            Files.createSymbolicLink(jre, Path.of(System.getProperty("java.home"), "bin", "java"));
        }
        FxTestSupport.startFx();
        // Main.start must run on the FX thread; app and stage are kept for the later tests and for
        // reflection.
        onFx(() -> { (app = new Main()).start(stage = new Stage()); return null; });
        // Main is ready once its scene contains a node with the style class luma-sidebar.
        waitFor(() -> stage.getScene() != null && stage.getScene().getRoot().lookup(".luma-sidebar") != null, 30_000);
    }

    @Test
    void updateDialogShowsChangelogSkipClosesItSameTagShowsNone() throws Exception {
        // Nothing is clicked first: the dialog is expected to open by itself after start.
        waitFor(() -> dialog() != null, 30_000);
        assertTrue(onFx(() -> all(dialog(), Labeled.class).stream().anyMatch(l -> "v5.0.0  →  v5.1.0".equals(l.getText()))));
        assertEquals("## Co nowego\n- Szybsze uruchamianie gry\n- Nowy widok serwera lokalnego\n- Poprawki logowania Microsoft",
                onFx(() -> all(dialog(), TextArea.class).get(0).getText()));
        // Skip must close the dialog, so no showing stage owned by the main stage remains.
        onFx(() -> { button(dialog(), "Pomiń").fire(); return null; });
        assertNull(onFx(MainJobsTest::dialog));

        System.setProperty("standin.latestTag", "v5.0.0"); // wydanie = CURRENT_VERSION
        try {
            // checkForUpdates is private, so it is invoked through reflection on the FX thread.
            Method check = Main.class.getDeclaredMethod("checkForUpdates", Stage.class);
            check.setAccessible(true);
            onFx(() -> { try { return check.invoke(app, stage); } catch (Exception e) { throw new RuntimeException(e); } });
            while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Luma-UpdateCheck"))) Thread.sleep(100);
            // Reached only after no thread named Luma-UpdateCheck is alive. With the latest tag
            // equal to the current version, no dialog may have opened.
            assertNull(onFx(MainJobsTest::dialog));
        } finally {
            // Cleared even on failure, so later tests see the default tag.
            System.clearProperty("standin.latestTag");
        }
    }

    @Test
    void quickJoinLaunchesWithServerAddressThenAiAnalyzesTheLog() throws Exception {
        Parent main = stage.getScene().getRoot();
        // No game has run yet, so analysis only reports that there is no log to analyse.
        onFx(() -> { button(main, "Analizuj AI").fire(); return null; });
        assertTrue(onFx(() -> areas(main).contains("Brak logu do analizy")));

        // Clicks the button whose user data is 7, then Dołącz in the view that opens.
        onFx(() -> { all(main, Button.class).stream().filter(b -> Integer.valueOf(7).equals(b.getUserData())).findFirst().get().fire();
                     button(main, "Dołącz").fire(); return null; });
        // Waits up to 120 s for the game's exit line in any text area.
        waitFor(() -> areas(main).contains("[GAME] Exit code"), 120_000);
        String log = onFx(() -> areas(main));
        assertTrue(log.contains("--server localhost") && log.contains("--port 25565"), log);
        // Reads the saved file, not the in-memory config.
        assertNull(Models.loadConfig().quickJoinHost, "adres wyczyszczony po uruchomieniu, także w zapisanej konfiguracji");
        // The presence sent to Discord carries the launched installation as its state.
        assertEquals("Vanilla 1.21.4", Discord.lastActivity().get("state"));

        onFx(() -> { button(main, "Analizuj AI").fire(); return null; });
        waitFor(() -> areas(main).contains("Analiza logu ("), 30_000); // odpowiedź stand-inu AI, po polsku
    }

    @Test
    void languageChangeWhileTheGameRunsKeepsStopWhichEndsIt() throws Exception {
        // Changes Main's live config object, not the saved file, so the next launch runs without
        // the frame limit.
        Models.Config cfg = (Models.Config) field("cfg");
        cfg.jvmArgs = ""; // gra działa, aż ją zatrzymamy
        try {
            onFx(() -> { button(stage.getScene().getRoot(), "\u25B6    Graj").fire(); return null; });
            waitFor(() -> has("\u23F9    Zatrzymaj"), 120_000);
            // The language switch must keep the button in its stop role, with only the label
            // translated.
            onFx(() -> { ((Button) field("languageButton")).fire(); return null; });
            for (int i = 0; i < 3; i++) onFx(() -> null); // sesja i przycisk odświeżają się przez Platform.runLater
            assertTrue(onFx(() -> has("\u23F9    Stop")), "gra działa: przycisk dalej ją zatrzymuje");
            onFx(() -> { button(stage.getScene().getRoot(), "\u23F9    Stop").fire(); return null; });
            waitFor(() -> has("\u25B6    Play"), 30_000);
        } finally {
            // Restores the frame limit, stops any game still running and switches back if the
            // language was left English, so later tests start from the original state.
            cfg.jvmArgs = "-Dstandin.frames=2";
            ((LauncherEngine) field("activeEngine")).stopGame();
            onFx(() -> { if (UiLanguage.isEnglish(cfg.language)) ((Button) field("languageButton")).fire(); return null; });
        }
    }

    private static boolean has(String text) {
        // Exact text match over every button under the main root; call it on the FX thread.
        return all(stage.getScene().getRoot(), Button.class).stream().anyMatch(b -> text.equals(b.getText()));
    }

    private static Object field(String name) {
        try {
            // Reads a private field of Main from app; a missing name becomes a RuntimeException.
            java.lang.reflect.Field f = Main.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(app);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    private static Parent dialog() {
        // The dialog is any showing Stage owned by the main stage; the result is null when none is
        // open.
        for (Window w : Window.getWindows())
            if (w instanceof Stage s && s.getOwner() == stage && s.isShowing()) return s.getScene().getRoot();
        return null;
    }

    private static Button button(Parent root, String text) {
        // Throws NoSuchElementException when no button has that text.
        return all(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static String areas(Parent root) {
        // Joins the text of every text area with newlines, so one contains check searches them
        // all.
        return String.join("\n", all(root, TextArea.class).stream().map(TextArea::getText).toList());
    }

    static <T> List<T> all(Node n, Class<T> type) {
        // Depth-first collection of n and its descendants that are instances of type, in tree
        // order, walking getChildrenUnmodifiable.
        List<T> out = new ArrayList<>();
        if (type.isInstance(n)) out.add(type.cast(n));
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) out.addAll(all(c, type));
        return out;
    }
}
