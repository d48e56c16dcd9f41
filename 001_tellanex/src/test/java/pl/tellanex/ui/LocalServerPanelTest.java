/*
 * Builds LocalServerPanel in its own scene and drives it on the FX thread against the StandIns
 * services. Each form pass through fill rebuilds the panel, types the name and version, clicks the
 * engine card and ticks the first check box, and create then presses the create button. The tests
 * check the files written under GAME_DIR/server, the status labels, console output from the
 * running server, the host handed to the join callback, and deletion.
 */
package pl.tellanex.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.tellanex.FxTestSupport.onFx;
import static pl.tellanex.FxTestSupport.waitFor;
import static pl.tellanex.ui.TodoPanelTest.all;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pl.tellanex.FxTestSupport;
import pl.tellanex.Models;
import standin.services.StandIns;

/** „Mój serwer” (LocalServerPanel) na usługach zastępczych: pobranie, start z konsolą i komendami, dołączenie, usunięcie. */
class LocalServerPanelTest {
    /**
     * Server directory the panel writes to and deletes.
     */
    private final Path dir = Models.GAME_DIR.resolve("server");
    /**
     * Host last passed to the panel's join callback.
     */
    private final AtomicReference<String> joined = new AtomicReference<>();
    /**
     * Root of the panel built by the latest fill call; every lookup searches it.
     */
    private Node root;

    @BeforeAll
    static void standIns() throws Exception {
        StandIns.start();
        FxTestSupport.startFx();
        // Removes any server left under GAME_DIR, deepest paths first; a missing directory is
        // fine.
        try (Stream<Path> s = Files.walk(Models.GAME_DIR.resolve("server"))) { // bez serwera z poprzednich testów
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (NoSuchFileException none) {}
    }

    @Test
    void createEachEngineWritesServerAndDeleteRemovesIt() throws Exception {
        // Every engine in the loop is expected to receive the same jar bytes from the services.
        byte[] jar = Files.readAllBytes(Path.of("../stubs/server/target/server-standin.jar"));
        for (String[] sv : new String[][]{{"Purpur", "1.21.4"}, {"Paper", "1.21.4"}, {"Fabric", "1.21.4"}, {"Vanilla", "1.21.4"}}) {
            create(sv[0], sv[1]);
            assertArrayEquals(jar, Files.readAllBytes(dir.resolve("server.jar")), sv[0]);
            assertEquals("eula=true\n", Files.readString(dir.resolve("eula.txt")));
            String props = Files.readString(dir.resolve("server.properties"));
            // The typed name must appear as the motd, and the port must be 25565.
            assertTrue(props.contains("motd=Test " + sv[0] + "\n") && props.contains("server-port=25565"), props);
            // The status label starts with the engine, a space, the version and a middle-dot
            // separator.
            assertTrue(onFx(() -> all(root, Label.class).stream().anyMatch(l -> l.getText().startsWith(sv[0] + " " + sv[1] + " · "))));
            // Deleting brings back the create form and removes the whole directory, so the next
            // engine starts from nothing.
            fire("Usuń serwer");
            waitFor(() -> button("Utwórz serwer") != null, 30_000);
            assertFalse(Files.exists(dir));
        }
    }

    @Test
    void versionTheEngineDoesNotOfferIsRefusedWithoutAServer() throws Exception {
        // Purpur nie ma 1.99 (odpowiedź 404), Paper 24w14a nie ma buildów
        for (String[] sv : new String[][]{{"Purpur", "1.99"}, {"Paper", "24w14a"}}) {
            fill(sv[0], sv[1]);
            fire("Utwórz serwer");
            // A refused create shows a label starting with ✕ and leaves no jar and no start
            // button.
            waitFor(() -> all(root, Label.class).stream().anyMatch(l -> l.getText().startsWith("✕ ")), 30_000);
            assertFalse(Files.exists(dir.resolve("server.jar")), sv[0] + " " + sv[1]);
            assertTrue(onFx(() -> button("Utwórz serwer") != null && button("▶ Uruchom") == null));
        }
    }

    @Test
    void startShowsConsoleTakesCommandsJoinsAndStops() throws Exception {
        create("Purpur", "1.21.4");
        fire("▶ Uruchom");
        // Waits for the server's startup line before sending commands.
        waitConsole("For help, type \"help\"");
        command("list");
        waitConsole("There are 0 of a max of 10 players online");
        command("say hi");
        waitConsole("[Server] hi");
        // Join hands localhost to the callback given to the panel.
        fire("Dołącz");
        assertEquals("localhost", joined.get());
        fire("■ Zatrzymaj");
        // After stop the panel appends this marker to the console.
        waitConsole("[Serwer zatrzymany]");
        fire("Usuń serwer");
        waitFor(() -> button("Utwórz serwer") != null, 30_000);
    }

    private void create(String sw, String version) throws Exception {
        fill(sw, version);
        fire("Utwórz serwer");
        waitFor(() -> button("▶ Uruchom") != null, 30_000);
    }

    /** Formularz: nazwa, silnik, wersja i zgoda na EULA. */
    private void fill(String sw, String version) throws Exception {
        onFx(() -> {
            // A fresh panel each time, built with suppliers returning #a855f7, 1.21.4 and pl and
            // with joined::set as the join callback.
            root = new LocalServerPanel(() -> "#a855f7", () -> "1.21.4", joined::set, () -> "pl").build();
            new Scene((Parent) root).getRoot().applyCss(); // skórka ScrollPane: formularz w drzewie węzłów
            for (TextField f : all(root, TextField.class)) {
                // The name and version fields are told apart by their prompt text.
                if ("Mój serwer".equals(f.getPromptText())) f.setText("Test " + sw);
                if ("Wersja".equals(f.getPromptText())) f.setText(version);
            }
            // The engine card is the parent of the label whose text is the engine name. A
            // synthetic primary click with a count of 1 selects it.
            Node card = all(root, Label.class).stream().filter(l -> sw.equals(l.getText())).findFirst().get().getParent();
            card.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            // Ticks the first check box, the EULA consent; eula.txt later holds eula=true.
            all(root, CheckBox.class).get(0).setSelected(true);
            return null;
        });
    }

    private Button button(String text) {
        // Returns null when the button is absent, so callers can wait for it to appear or assert
        // that it is gone.
        return all(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    /**
     * A missing button throws inside onFx, which turns it into an AssertionError.
     */
    private void fire(String text) throws Exception { onFx(() -> { button(text).fire(); return null; }); }

    private void command(String c) throws Exception {
        // Once the server is running, the first text field is taken as the console input, and an
        // ActionEvent submits the text as Enter would.
        onFx(() -> { TextField f = all(root, TextField.class).get(0); f.setText(c); f.fireEvent(new javafx.event.ActionEvent()); return null; });
    }

    private void waitConsole(String text) throws Exception {
        // Polls the first text area, the console, for up to 30 s.
        waitFor(() -> all(root, TextArea.class).get(0).getText().contains(text), 30_000);
    }
}
