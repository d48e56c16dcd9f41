/*
 * Checks that the to-do panel keeps its tasks in a JSON file under the user's home folder. A task
 * added through the input field must appear in the file, ticking it in a panel rebuilt from that
 * file must mark it done, and deleting it must remove it while other entries stay. all() is the
 * tree search the other UI tests share.
 */
package pl.tellanex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import org.junit.jupiter.api.Test;
import pl.tellanex.FxTestSupport;

class TodoPanelTest {
    /**
     * A fixed path in the real home folder, so the test deletes it first and starts from what the
     * panel writes itself.
     */
    private final Path file = Path.of(System.getProperty("user.home"), "AppData/Roaming/.luma/todo_tasks.json");

    @Test
    void addTickAndDeleteAreKeptInTodoFile() throws Exception {
        Files.deleteIfExists(file);
        FxTestSupport.startFx();
        FxTestSupport.onFx(() -> {
            // build() returns a ScrollPane, and its content holds the controls.
            Parent root = (Parent) ((ScrollPane) new TodoPanel(() -> "#a855f7").build()).getContent();
            TextField input = all(root, TextField.class).get(0);
            input.setText("Przetestować launcher");
            input.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        assertTrue(Files.readString(file).contains("Przetestować launcher"));

        // „restart”: nowy panel czyta plik; zaznaczenie i usunięcie ostatniego zadania
        FxTestSupport.onFx(() -> {
            Parent root = (Parent) ((ScrollPane) new TodoPanel(() -> "#a855f7").build()).getContent();
            // Task rows are HBoxes of three children led by a CheckBox; the last one is the task
            // just added.
            List<HBox> rows = all(root, HBox.class).stream()
                    .filter(r -> r.getChildren().size() == 3 && r.getChildren().get(0) instanceof CheckBox).toList();
            HBox last = rows.get(rows.size() - 1);
            ((CheckBox) last.getChildren().get(0)).fire();
            return null;
        });
        assertTrue(Files.readString(file).contains("{\"text\":\"Przetestować launcher\",\"done\":true}"));
        FxTestSupport.onFx(() -> {
            Parent root = (Parent) ((ScrollPane) new TodoPanel(() -> "#a855f7").build()).getContent();
            List<Button> dels = all(root, Button.class).stream().filter(b -> "✕".equals(b.getText())).toList();
            dels.get(dels.size() - 1).fire();
            return null;
        });
        assertFalse(Files.readString(file).contains("Przetestować launcher"));
        // Three text keys remain. Splitting on the key gives one more part than there are matches,
        // so three entries give four parts.
        assertEquals(3, Files.readString(file).split("\"text\"").length - 1);
    }

    static <T> List<T> all(Node n, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(n)) out.add(type.cast(n));
        // ScrollPane content is searched through getContent; each node is listed before its
        // descendants.
        if (n instanceof ScrollPane sp && sp.getContent() != null) out.addAll(all(sp.getContent(), type));
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) out.addAll(all(c, type));
        return out;
    }
}
