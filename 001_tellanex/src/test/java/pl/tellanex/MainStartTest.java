/*
 * Starts a real Main with no config file. It checks that the main window shows the expected
 * sidebar entries and the default offline player, and that start saves a default config.
 */
package pl.tellanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import standin.services.StandIns;

/** Uruchamia prawdziwy Main (pod Xvfb) i szuka okna głównego z paskiem bocznym i widokiem Home. */
class MainStartTest {

    @Test
    void startShowsMainWindowWithSidebarAndHome() throws Exception {
        StandIns.start();
        // With the config deleted, start falls back to defaults, whose username Gracz is checked
        // below.
        Files.deleteIfExists(Models.CONFIG_FILE);
        FxTestSupport.startFx();
        FxTestSupport.onFx(() -> { new Main().start(new Stage()); return null; });

        FxTestSupport.waitFor(() -> mainRoot() != null, 30_000);
        assertTrue(FxTestSupport.onFx(() -> find(mainRoot(), "Dom")), "brak wpisu Dom w pasku bocznym");
        assertTrue(FxTestSupport.onFx(() -> find(mainRoot(), "Zadania")), "brak wpisu Zadania (widok 6)");
        assertTrue(FxTestSupport.onFx(() -> find(mainRoot(), "Gracz")), "brak gracza offline Gracz");
        // konfiguracja domyślna zapisana przy starcie
        assertTrue(Files.exists(Models.CONFIG_FILE));
        // The username is read back from the file that start wrote.
        assertEquals("Gracz", Models.loadConfig().username);
    }

    private static Parent mainRoot() {
        // The main window is the first showing window whose scene holds a node with the style
        // class luma-sidebar.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(".luma-sidebar") != null)
                return w.getScene().getRoot();
        return null;
    }

    private static boolean find(Node n, String text) {
        if (n instanceof Labeled l && text.equals(l.getText())) return true;
        // Also searches a Labeled's graphic node directly, so text placed there is found whether
        // or not the skin has added it to the tree.
        if (n instanceof Labeled l && l.getGraphic() != null && find(l.getGraphic(), text)) return true;
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) if (find(c, text)) return true;
        return false;
    }
}
