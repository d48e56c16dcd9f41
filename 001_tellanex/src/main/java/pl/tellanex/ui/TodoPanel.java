/*
 * Builds a scrollable panel with three fixed status lists and an editable task list saved as JSON.
 * The constructor loads the tasks, seeding three defaults when none are loaded, and build
 * assembles the node tree. Each add, toggle or delete changes the in-memory list, writes the whole
 * list to the file, then rebuilds every task row. The task rows are rebuilt into
 * customTasksContainer, which is created by build, so refreshes do nothing before the first build.
 */
package pl.tellanex.ui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.material2.Material2AL;
import org.kordamp.ikonli.material2.Material2MZ;

/**
 * Panel zawierający Oficjalną Mapę Rozwoju Launchera (Roadmap)
 * oraz edytowalną i zapisywaną Listę Zadań (To-Do List).
 */
public class TodoPanel {

    /**
     * The supplied colour has two hex alpha digits appended in CSS, so it needs to be a six-digit
     * #RRGGBB string for those styles to parse.
     */
    private final Supplier<String> accentSupplier;
    /**
     * The in-memory list is the source of truth for both the rows and the file, and row indices
     * refer to positions in it.
     */
    private final List<CustomTask> customTasks = new ArrayList<>();
    /**
     * Null until buildCustomTasksCard runs, and reassigned on every build, so refreshes reach only
     * the most recently built card.
     */
    private VBox customTasksContainer;

    private final Gson gson = new Gson();
    /**
     * A fixed AppData/Roaming subpath under the user home is used as-is on every platform.
     */
    private final Path todoFile = Path.of(System.getProperty("user.home"), "AppData/Roaming/.luma/todo_tasks.json");

    /**
     * Gson writes and reads the two public fields, so the file holds a JSON array of objects with
     * text and done keys.
     */
    public static class CustomTask {
        public String text;
        public boolean done;

        public CustomTask(String text, boolean done) {
            this.text = text;
            this.done = done;
        }
    }

    public TodoPanel(Supplier<String> accentSupplier) {
        this.accentSupplier = accentSupplier;
        loadTasks();
    }

    private void loadTasks() {
        customTasks.clear();
        try {
            if (Files.exists(todoFile)) {
                String json = Files.readString(todoFile, StandardCharsets.UTF_8);
                // The null check covers input that parses to null, such as an empty file.
                List<CustomTask> list = gson.fromJson(json, new TypeToken<List<CustomTask>>(){}.getType());
                if (list != null) customTasks.addAll(list);
            }
        } catch (Exception e) {
            // A read or parse failure leaves the list empty and skips seeding, so the file is
            // rewritten only by a later save.
            return; // nieczytelny plik zadań zostaje nietknięty (bez nadpisania domyślnymi)
        }
        
        // Domyślne zadania startowe, jeśli lista jest pusta
        if (customTasks.isEmpty()) {
            // Defaults are also seeded when the file holds an empty array, and they are saved at
            // once so the next load reads them back.
            customTasks.add(new CustomTask("Dostosować ilość pamięci RAM w Ustawieniach launchera", true));
            customTasks.add(new CustomTask("Zainstalować mody z wbudowanej przeglądarki Modrinth", false));
            customTasks.add(new CustomTask("Ustawić ulubiony motyw kolorystyczny launchera", false));
            saveTasks();
        }
    }

    private void saveTasks() {
        try {
            // Parent folders are created before writing; any failure is swallowed, so the panel
            // keeps working but the change is not stored.
            Files.createDirectories(todoFile.getParent());
            Files.writeString(todoFile, gson.toJson(customTasks), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /**
     * Each call builds a fresh node tree, so callers should show the returned pane rather than
     * reuse an earlier one.
     */
    public ScrollPane build() {
        VBox root = new VBox(22);
        root.setPadding(new Insets(28, 36, 40, 36));
        root.getStyleClass().add("luma-view-content");

        // 1. Nagłówek Panelu
        VBox header = new VBox(6);
        Label title = new Label("PLAN ROZWOJU LAUNCHERA & LISTA TO-DO");
        title.setStyle("-fx-font-size: 24px; -fx-font-weight: bold; -fx-text-fill: white;");
        Label subtitle = new Label("Oficjalna mapa rozwoju Luma Launcher v3.0 oraz Twoja prywatna lista zadań.");
        subtitle.setStyle("-fx-font-size: 13px; -fx-text-fill: #94A3B8;");
        header.getChildren().addAll(title, subtitle);

        // 2. Sekcja: UKOŃCZONE FUNKCJE
        VBox completedCard = createSectionCard("✓ Ukończone w Luma Launcher v3.0", "#22C55E", List.of(
                "Nowoczesne GUI w stylu Lunar / Badlion (Ciemny glassmorphism z dynamicznym neonowym akcentem)",
                "Menedżer Kont (Microsoft OAuth 2.0 & Konta Offline) z szybkim przełączaniem",
                "Zintegrowana Przeglądarka Modów (Modrinth & CurseForge) z instalacją 1-kliknięciem",
                "Automatyczna alokacja RAM-u, wykrywanie Java 21 i zaawansowane flagi G1GC",
                "Wieloinstancyjność i zarządzanie osobnymi profilami gry (.luma/instances)",
                "Centrum Historii & Logów z podglądem w czasie rzeczywistym i kopiowaniem błędów",
                "Garderoba Skinów z podglądem 2D/3D modeli Classic & Slim"
        ), true);

        // 3. Sekcja: W TRAKCIE REALIZACJI
        VBox inProgressCard = createSectionCard("⏳ W trakcie realizacji w Launcherze", "#F59E0B", List.of(
                "Import Modpacków (.mrpack, .zip, CurseForge) metodą przeciągnij i upuść (Drag & Drop)",
                "Zintegrowana Galeria Screenshotów z szybkim podglądem i otwieraniem folderu",
                "Przeglądarka Szybkiego Dołączania (Quick-Join Server Browser) z pingem na żywo",
                "Wbudowany 1-klikowy Auto-Updater launchera z powiadomieniami o nowościach"
        ), false);

        // 4. Sekcja: PLANOWANE FUNKCJE
        VBox plannedCard = createSectionCard("📋 Planowane funkcje Launchera (Roadmap)", accentSupplier.get(), List.of(
                "Zintegrowana Przeglądarka Resource Packów & Shaderów z Modrinth",
                "Kopia zapasowa i 1-klikowy eksport/import światów Minecraft (.zip)",
                "Licznik całkowitego czasu gry (Playtime tracker) per profil i per serwer",
                "Chmura synchronizacji profili i modów (Luma Cloud Sync)",
                "Zaawansowana integracja Discord Rich Presence (Status, serwer, czas trwania sesji)"
        ), false);

        // 5. Sekcja: Lista Zadań Użytkownika (To-Do List zapisywana)
        VBox userTasksCard = buildCustomTasksCard();

        root.getChildren().addAll(header, completedCard, inProgressCard, plannedCard, userTasksCard);

        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        // Wheel scrolling on this pane is eased by SmoothScroll.
        SmoothScroll.install(scroll);
        return scroll;
    }

    private VBox createSectionCard(String titleText, String colorHex, List<String> items, boolean isDone) {
        VBox card = new VBox(12);
        card.setPadding(new Insets(18, 20, 18, 20));
        // Appending 44 to the hex colour gives a translucent border in the section's colour.
        card.setStyle("-fx-background-color: #120D22; -fx-background-radius: 12px; -fx-border-color: " + colorHex + "44; -fx-border-radius: 12px; -fx-border-width: 1px;");

        Label header = new Label(titleText);
        header.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + colorHex + ";");
        card.getChildren().add(header);

        VBox list = new VBox(8);
        for (String item : items) {
            HBox row = new HBox(10);
            row.setAlignment(Pos.CENTER_LEFT);

            // Every item in a card gets the same icon, a filled check when the section is done and
            // an empty circle otherwise.
            FontIcon check = new FontIcon(isDone ? Material2AL.CHECK_CIRCLE : Material2MZ.RADIO_BUTTON_UNCHECKED);
            check.setIconSize(16);
            check.setIconColor(Color.web(colorHex));

            Label text = new Label(item);
            text.setStyle("-fx-font-size: 13px; -fx-text-fill: " + (isDone ? "#CBD5E1" : "#F1F5F9") + ";");

            row.getChildren().addAll(check, text);
            list.getChildren().add(row);
        }
        card.getChildren().add(list);
        return card;
    }

    private VBox buildCustomTasksCard() {
        // The accent is read once per build, so a later accent change shows only after the panel
        // is built again.
        String ac = accentSupplier.get();
        VBox card = new VBox(14);
        card.setPadding(new Insets(18, 20, 20, 20));
        card.setStyle(
                "-fx-background-color: #140E26; " +
                "-fx-background-radius: 12px; " +
                "-fx-border-color: " + ac + "66; " +
                "-fx-border-radius: 12px; " +
                "-fx-border-width: 1px;"
        );

        Label title = new Label("✍️ Twoje Własne Zadania & Notatki Launchera");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: white;");

        // Input do dodawania nowych zadań
        HBox inputRow = new HBox(10);
        inputRow.setAlignment(Pos.CENTER_LEFT);

        TextField input = new TextField();
        input.setPromptText("Wpisz nowe zadanie lub pomysł do launchera...");
        input.setStyle("-fx-background-color: #0E0A18; -fx-text-fill: white; -fx-prompt-text-fill: #64748B; -fx-background-radius: 8px; -fx-border-color: " + ac + "44; -fx-border-radius: 8px; -fx-padding: 8 12;");
        HBox.setHgrow(input, Priority.ALWAYS);

        Button addBtn = new Button("Dodaj Zadanie");
        addBtn.setCursor(Cursor.HAND);
        addBtn.setStyle("-fx-background-color: " + ac + "; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 8px; -fx-padding: 8 16;");
        // Input is trimmed and blank entries are ignored; the list is saved before the rows are
        // rebuilt.
        addBtn.setOnAction(e -> {
            String txt = input.getText().trim();
            if (!txt.isEmpty()) {
                customTasks.add(new CustomTask(txt, false));
                saveTasks();
                input.clear();
                refreshCustomTasks();
            }
        });
        // Pressing Enter in the field fires the button, so both paths share the same checks.
        input.setOnAction(e -> addBtn.fire());
        inputRow.getChildren().addAll(input, addBtn);

        // Kontener na listę
        customTasksContainer = new VBox(8);
        // Fills the new container with rows for the tasks loaded so far.
        refreshCustomTasks();

        card.getChildren().addAll(title, inputRow, customTasksContainer);
        return card;
    }

    /**
     * Clears the container and rebuilds one row per task from the list, in list order.
     */
    private void refreshCustomTasks() {
        if (customTasksContainer == null) return;
        customTasksContainer.getChildren().clear();

        for (int i = 0; i < customTasks.size(); i++) {
            // Each row keeps the index it had when built; every deletion rebuilds all rows, so the
            // stored indices match the list again.
            int index = i;
            CustomTask task = customTasks.get(i);

            HBox row = new HBox(12);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(8, 12, 8, 12));
            row.setStyle("-fx-background-color: #1A1230; -fx-background-radius: 8px; -fx-border-color: #2D1F4E; -fx-border-radius: 8px;");

            CheckBox cb = new CheckBox();
            cb.setSelected(task.done);
            cb.setOnAction(e -> {
                // The checkbox writes straight into the shared task object, then saves and
                // rebuilds so the row style follows the new state.
                task.done = cb.isSelected();
                saveTasks();
                refreshCustomTasks();
            });

            Label text = new Label(task.text);
            // Done tasks are greyed and struck through.
            text.setStyle("-fx-font-size: 13px; -fx-text-fill: " + (task.done ? "#64748B; -fx-strikethrough: true;" : "#E2E8F0;"));
            HBox.setHgrow(text, Priority.ALWAYS);

            Button delBtn = new Button("✕");
            delBtn.setCursor(Cursor.HAND);
            delBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #EF4444; -fx-font-weight: bold; -fx-font-size: 13px; -fx-padding: 2 6;");
            delBtn.setOnAction(e -> {
                // Removal is by position, so two tasks with identical text are removed
                // independently.
                customTasks.remove(index);
                saveTasks();
                refreshCustomTasks();
            });

            row.getChildren().addAll(cb, text, delBtn);
            customTasksContainer.getChildren().add(row);
        }
    }
}
