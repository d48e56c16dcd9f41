/*
 * Builds the Versions screen: a header, a hidden new-installation form and a list of installation
 * cards, all inside one scroll pane. The cards and the form read and change the shared cfg and
 * save it after each change, while selection, play and back are passed out through the constructor
 * callbacks. The Minecraft version list is fetched on a background thread and kept in static
 * fields shared by every panel instance. It is filtered on the FX thread by the snapshot switch
 * and the search field. build() must run before refresh(), the form or the version list do
 * anything, because it creates the controls they use.
 */
package pl.tellanex.ui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import pl.tellanex.Models;

/** Widok 8: lista instalacji (wybór, gra, usuwanie) i formularz nowej instalacji. */
public class VersionsPanel extends UiHelpers {

    // Lista wersji z manifestu Mojang — wspólna dla kolejnych przebudów panelu
    private static volatile List<String> mojangVersions = new ArrayList<>();
    /**
     * Prevents a second fetch from starting while one is running. It is set on the calling thread
     * and cleared inside Platform.runLater on both success and failure.
     */
    private static volatile boolean versionsLoading = false;

    /**
     * Supplies the installation currently chosen elsewhere; cards compare against it by identity
     * to mark the active one.
     */
    private final Supplier<Models.Installation> active;
    private final Consumer<Models.Installation> onSelect;
    private final Consumer<Models.Installation> onPlay;
    private final Runnable onBack;
    /**
     * Used only by fetchAllVersionsFromManifest.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private final Gson gson = new Gson();

    /**
     * Stays null until build() runs, and until then refreshInstallList returns without doing
     * anything.
     */
    private VBox installList;
    private VBox newInstallPane;
    private TextField newInstallName;
    /**
     * Holds the filtered version ids; its selected item is the version a new installation is
     * created with.
     */
    private ListView<String> newInstallVersion;
    private TextField newInstallVersionSearch;
    private ComboBox<String> newInstallModFolder;
    /**
     * Each toggle's user data is its Models.Engine, which the create handler reads back.
     */
    private ToggleGroup engineGroup;

    public VersionsPanel(Models.Config cfg, Supplier<Models.Installation> active,
                         Consumer<Models.Installation> onSelect, Consumer<Models.Installation> onPlay,
                         Runnable onBack) {
        super(cfg);
        this.active = active;
        this.onSelect = onSelect;
        this.onPlay = onPlay;
        this.onBack = onBack;
    }

    /**
     * Builds a new node tree on each call and reassigns the form and list fields, so later
     * refreshes update only the newest tree.
     */
    public Node build() {
        Button back = ghostBtn("← Wróć");
        back.setOnAction(e -> onBack.run());
        Button add = accentBtn("Nowa instalacja");
        UiIcons.apply(add, UiIcons.CREATE, 15, "white");
        add.setOnAction(e -> toggleNewInstallPane());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(12, back, new VBox(3, lbl("Wersje", 22, TEXT, true),
                lbl("Twoje instalacje", 12, TEXT2, false)), spacer, add);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(24, 28, 8, 28));

        newInstallPane = buildNewInstallPane();
        installList = new VBox(10);
        installList.setPadding(new Insets(8, 28, 28, 28));
        refreshInstallList();
        // Called after buildNewInstallPane so that newInstallVersion already exists when a cached
        // list is applied straight away.
        loadMojangVersionsAsync();

        ScrollPane sp = new ScrollPane(new VBox(header, newInstallPane, installList));
        sp.setFitToWidth(true);
        sp.getStyleClass().add("luma-scroll");
        SmoothScroll.install(sp);
        return sp;
    }

    public void refresh() { refreshInstallList(); }

    // =========================================================================
    //  PANEL: NOWA INSTALACJA (zwijany formularz)
    // =========================================================================
    private VBox buildNewInstallPane() {
        VBox p = new VBox(0);
        p.setPadding(new Insets(16, 28, 16, 28));
        p.setStyle("-fx-background-color:transparent;");
        // Both invisible and unmanaged, so the form takes no layout space until
        // toggleNewInstallPane shows it.
        p.setVisible(false);
        p.setManaged(false);

        // ── LEWA KOLUMNA: Nazwa + Silnik + Folder mods ────────────────────────
        VBox leftCol = new VBox(18);
        leftCol.setPadding(new Insets(24));
        HBox.setHgrow(leftCol, Priority.ALWAYS);

        // Nagłówek formularza
        StackPane installIcon = new StackPane(UiIcons.icon("mdoal-create", 21, accent()));
        installIcon.setPrefSize(44, 44); installIcon.setMinSize(44, 44);
        installIcon.setStyle("-fx-background-color:" + dimOf(accent()) + ";-fx-background-radius:12;");
        VBox installTitles = new VBox(3, lbl("Nowa instalacja", 16, TEXT, true), lbl("Ustaw nazwę, silnik i osobny profil modów.", 11, TEXT2, false));
        HBox installHeader = new HBox(12, installIcon, installTitles);
        installHeader.setAlignment(Pos.CENTER_LEFT);

        // Nazwa
        newInstallName = tf("");
        newInstallName.setPromptText("Nazwa instalacji…");
        newInstallName.setMaxWidth(Double.MAX_VALUE);
        newInstallName.setStyle("-fx-background-color:" + CARD2 + ";-fx-text-fill:" + TEXT + ";-fx-prompt-text-fill:" + TEXT3 + ";-fx-border-color:" + BORDER2 + ";-fx-border-radius:10;-fx-background-radius:10;-fx-padding:11 14;");

        // Silnik
        engineGroup = new ToggleGroup();
        HBox engineBox = new HBox(6);
        engineBox.setAlignment(Pos.CENTER_LEFT);
        engineBox.getChildren().addAll(
                createEngineToggle("Vanilla", Models.Engine.VANILLA, false),
                createEngineToggle("Fabric",  Models.Engine.FABRIC,  false),
                createEngineToggle("Forge",   Models.Engine.FORGE,   false),
                createEngineToggle("NeoForge",Models.Engine.NEOFORGE,false)
        );

        // Folder modów
        Models.normalizeModFolders(cfg);
        newInstallModFolder = new ComboBox<>();
        newInstallModFolder.getItems().setAll(cfg.modFolders);
        newInstallModFolder.getSelectionModel().selectFirst();
        // Editable, so a name typed into the editor can become a new folder; the create handler
        // reads the editor text before the combo value.
        newInstallModFolder.setEditable(true);
        newInstallModFolder.setPromptText("Wybierz lub wpisz nowy folder…");
        newInstallModFolder.setMaxWidth(Double.MAX_VALUE);
        styleCombo(newInstallModFolder);
        newInstallModFolder.setStyle("-fx-background-color:" + CARD2 + ";-fx-text-fill:"+TEXT+";-fx-background-radius:10;-fx-border-color:" + BORDER2 + ";-fx-border-radius:10;");

        // Przycisk utwórz + anuluj
        Button create = accentBtn("Utwórz instalację");
        UiIcons.apply(create, "mdoal-create", 16, "white");
        create.setMaxWidth(Double.MAX_VALUE);
        Button cancel = ghostBtn("Anuluj");
        cancel.setMaxWidth(Double.MAX_VALUE);
        cancel.setOnAction(e -> toggleNewInstallPane());
        CheckBox isolateCheck = new CheckBox("Osobny folder gry (izolacja save'ów i configów)");
        isolateCheck.setSelected(false);
        isolateCheck.setStyle("-fx-text-fill:"+TEXT2+";-fx-font-size:11px;");

        create.setOnAction(e -> {
            String ver = newInstallVersion.getSelectionModel().getSelectedItem();
            // Creation does nothing if no version is chosen, if the chosen entry contains an
            // ellipsis, or if no engine toggle is selected.
            if (ver == null || ver.isBlank() || ver.contains("…") || engineGroup.getSelectedToggle() == null) return;
            String name = newInstallName.getText().trim();
            // An empty name becomes "Instalacja " plus the version; for example, version 1.20.1
            // gives Instalacja 1.20.1.
            if (name.isEmpty()) name = "Instalacja " + ver;
            Models.Engine eng = (Models.Engine) engineGroup.getSelectedToggle().getUserData();
            // Folder precedence is the typed editor text, then the combo value, then the
            // installation name, so with an empty combo and name X the folder is X.
            String folder = newInstallModFolder.getEditor().getText().trim();
            if (folder.isBlank()) folder = newInstallModFolder.getValue();
            if (folder == null || folder.isBlank()) folder = name;
            boolean isolate = isolateCheck.isSelected();
            cfg.installations.add(new Models.Installation(name, ver, eng, folder, isolate));
            // A new folder name is added to cfg.modFolders before saving, so it appears in the
            // combo the next time the form opens.
            if (!cfg.modFolders.contains(folder)) cfg.modFolders.add(folder);
            Models.saveConfig(cfg);
            newInstallName.clear();
            // Only the name field is cleared; the version, engine and folder choices stay for the
            // next opening.
            toggleNewInstallPane();
            refreshInstallList();
        });

        HBox btns = new HBox(10, cancel, create);
        btns.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(create, Priority.ALWAYS);

        leftCol.getChildren().addAll(
            installHeader,
            new VBox(7, lbl("NAZWA", 9, TEXT3, true), newInstallName),
            new VBox(7, lbl("SILNIK", 9, TEXT3, true), engineBox),
            new VBox(7, lbl("FOLDER MODÓW", 9, TEXT3, true), newInstallModFolder),
            isolateCheck,
            btns
        );

        // ── PRAWA KOLUMNA: Wersja + Toggle snapshotów ─────────────────────────
        VBox rightCol = new VBox(10);
        rightCol.setPrefWidth(300); rightCol.setMinWidth(240);
        rightCol.setPadding(new Insets(24));
        rightCol.setStyle("-fx-border-color:" + BORDER + ";-fx-border-width:0 0 0 1;");

        // Nagłówek wersji z przełącznikiem snapshotów
        HBox snapRow = new HBox(10);
        snapRow.setAlignment(Pos.CENTER_LEFT);
        Label verLabel = lbl("WERSJA MINECRAFT", 9, TEXT3, true);
        HBox.setHgrow(verLabel, Priority.ALWAYS);
        // Flipping the switch saves showSnapshots at once and refilters the list.
        HBox snapSwitch = createCustomSwitch("Snapshoty", cfg.showSnapshots, nv -> {
            cfg.showSnapshots = nv;
            Models.saveConfig(cfg);
            updateVersionList();
        });
        snapRow.getChildren().addAll(verLabel, snapSwitch);

        newInstallVersionSearch = tf("");
        newInstallVersionSearch.setPromptText("Szukaj wersji…");
        newInstallVersionSearch.setMaxWidth(Double.MAX_VALUE);
        newInstallVersionSearch.setStyle("-fx-background-color:"+CARD2+";-fx-text-fill:"+TEXT+";-fx-prompt-text-fill:"+TEXT3+";-fx-border-color:"+BORDER2+";-fx-border-radius:10;-fx-background-radius:10;-fx-padding:9 12;");
        // Every change to the search text refilters the list.
        newInstallVersionSearch.textProperty().addListener((o,ov,nv) -> updateVersionList());

        newInstallVersion = new ListView<>();
        newInstallVersion.setPrefHeight(160);
        newInstallVersion.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(newInstallVersion, Priority.ALWAYS);
        newInstallVersion.setStyle("-fx-background-color:" + CARD2 + ";-fx-border-color:" + BORDER2 + ";-fx-border-radius:10;-fx-background-radius:10;-fx-control-inner-background:"+CARD2+";");
        // Płynny scroll — przechwyć zdarzenie i przewiń ScrollBar bezpośrednio
        newInstallVersion.addEventFilter(javafx.scene.input.ScrollEvent.SCROLL, e -> {
            javafx.scene.control.ScrollBar sb = null;
            for (javafx.scene.Node n : newInstallVersion.lookupAll(".scroll-bar")) {
                if (n instanceof javafx.scene.control.ScrollBar s
                        && s.getOrientation() == javafx.geometry.Orientation.VERTICAL) {
                    sb = s; break;
                }
            }
            if (sb != null) {
                double delta = -e.getDeltaY() * 0.004;
                sb.setValue(Math.max(0, Math.min(1, sb.getValue() + delta)));
                e.consume();
            }
        });

        newInstallVersion.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) ->
            newInstallVersion.refresh());

        rightCol.getChildren().addAll(
            snapRow,
            newInstallVersionSearch,
            newInstallVersion
        );

        // ── Złóż dwie kolumny ────────────────────────────────────────────────
        HBox twoCol = new HBox(leftCol, rightCol);
        twoCol.setStyle("-fx-background-color:" + CARD + ";-fx-background-radius:16;-fx-border-color:" + BORDER2 + ";-fx-border-radius:16;-fx-border-width:1;-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.55),28,0.2,0,6);");

        p.getChildren().add(twoCol);
        return p;
    }
    /**
     * Showing the form fades it in over 170 ms, reloads the folder choices from cfg and refilters
     * the versions. The previous folder stays selected if it still exists; otherwise the first one
     * is selected. Hiding the form only makes it invisible and unmanaged.
     */
    private void toggleNewInstallPane() {
        boolean v = !newInstallPane.isVisible();
        newInstallPane.setVisible(v);
        newInstallPane.setManaged(v);
        if (v) {
            newInstallPane.setOpacity(0);
            FadeTransition reveal = new FadeTransition(javafx.util.Duration.millis(170), newInstallPane);
            reveal.setFromValue(0);
            reveal.setToValue(1);
            reveal.play();
            Models.normalizeModFolders(cfg);
            if (newInstallModFolder != null) {
                String selected = newInstallModFolder.getValue();
                newInstallModFolder.getItems().setAll(cfg.modFolders);
                if (selected != null && cfg.modFolders.contains(selected))
                    newInstallModFolder.setValue(selected);
                else newInstallModFolder.getSelectionModel().selectFirst();
            }
            updateVersionList();
        }
    }
    // =========================================================================
    //  ODŚWIEŻANIE LISTY INSTALACJI
    // =========================================================================
    private void refreshInstallList() {
        // Rebuilds every card from cfg.installations, so each call also reflects the current
        // active installation; with no installations a placeholder label is shown.
        if(installList==null) return;
        installList.getChildren().clear();
        for (Models.Installation inst : cfg.installations)
            installList.getChildren().add(buildInstallCard(inst));
        if (cfg.installations.isEmpty()) {
            installList.getChildren().add(lbl("Brak instalacji",14,TEXT3,false));
        }
    }
    // ─────────────────────────────────────────────────────────────────────────
    // BUILD INSTALL LIST
    // ─────────────────────────────────────────────────────────────────────────
    private HBox buildInstallCard(Models.Installation inst) {
        // This is an identity comparison, so an equal but distinct Installation object is not
        // marked active.
        boolean active = (inst == this.active.get());
        HBox card = new HBox(16);
        card.setPadding(new Insets(16, 20, 16, 20));
        card.setAlignment(Pos.CENTER_LEFT);
        card.setCursor(Cursor.HAND);
        String ac = accent();
        card.setStyle(active
                ? "-fx-background-color:" + CARD2 + ";-fx-background-radius:14px;"
                + "-fx-border-color:" + ac + ";-fx-border-radius:14px;"
                + "-fx-border-width:1.5px;"
                : "-fx-background-color:" + CARD + ";-fx-background-radius:14px;"
                + "-fx-border-color:" + BORDER + ";-fx-border-radius:14px;"
                + "-fx-border-width:1px;");

        String engColor = inst.engineColor();
        // Short engine badge text; VANILLA and any engine not listed fall through to V.
        String engShort = switch (inst.engine) {
            case FABRIC -> "F";
            case FORGE -> "Fo";
            case NEOFORGE -> "NF";
            default -> "V";
        };
        Circle bg = new Circle(20);
        bg.setFill(Color.web(CARD2));
        bg.setStroke(Color.web(engColor));
        bg.setStrokeWidth(1.5);
        StackPane icon = new StackPane(bg, lbl(engShort, 12, engColor, true));

        VBox txt = new VBox(4);
        HBox.setHgrow(txt, Priority.ALWAYS);
        HBox badges = new HBox(6, badge(inst.version, TEXT2), badge(inst.engineLabel(), engColor));
        if (active) badges.getChildren().add(badge("WYBRANA", ac));
        txt.getChildren().addAll(lbl(inst.name, 14, TEXT, true), badges);

        Button play = new Button("▶  Graj");
        stylePlayBtn(play, active);
        play.setOnAction(e -> onPlay.accept(inst));

        Button del = new Button("✕");
        del.setStyle("-fx-background-color:transparent;-fx-text-fill:" + TEXT3 + ";"
                + "-fx-font-size:12px;-fx-cursor:hand;");
        // Deleting saves cfg at once. If the deleted installation was active, the first remaining
        // one is selected through onSelect; if none remain, onSelect is not called.
        del.setOnAction(e -> {
            cfg.installations.remove(inst);
            Models.saveConfig(cfg);
            if (this.active.get() == inst && !cfg.installations.isEmpty())
                onSelect.accept(cfg.installations.get(0));
            refreshInstallList();
        });

        card.getChildren().addAll(icon, txt, play, del);
        // Kliknięcie w kartę wybiera instalację, chyba że trafiono w jeden z przycisków
        card.setOnMouseClicked(e -> {
            Node n = e.getTarget() instanceof Node target ? target : null;
            // Walks up from the clicked node to the card; finding a Button on the way (Graj or ✕)
            // leaves the click to that button's own handler.
            while (n != null && n != card) {
                if (n instanceof Button) return;
                n = n.getParent();
            }
            onSelect.accept(inst);
        });
        return card;
    }
    /**
     * At most one fetch runs at a time, and a cached list is applied directly. On failure
     * mojangVersions stays empty, the list view gets the single entry 1.21.4 and the error goes to
     * stderr, so a later build tries the fetch again.
     */
    private void loadMojangVersionsAsync() {
        if (versionsLoading) return;
        if (!mojangVersions.isEmpty()) { updateVersionList(); return; }
        versionsLoading = true;
        // The result is handed to the FX thread through runLater, because JavaFX controls may only
        // be changed there.
        new Thread(() -> {
            try {
                List<String> list = fetchAllVersionsFromManifest();
                Platform.runLater(() -> {
                    mojangVersions = list;
                    versionsLoading = false;
                    if (newInstallVersion != null) {
                        newInstallVersion.setDisable(false);
                        updateVersionList();
                    }
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    versionsLoading = false;
                    if (newInstallVersion != null) {
                        newInstallVersion.setDisable(false);
                        newInstallVersion.getItems().setAll("1.21.4");
                        newInstallVersion.getSelectionModel().selectFirst();
                    }
                    System.err.println("Manifest Mojang: " + ex.getMessage());
                });
            }
        }, "Luma-Versions").start();
    }

    /**
     * Returns every id in the manifest's versions array in manifest order, skipping entries
     * without an id; a body with no versions key gives an empty list.
     */
    private List<String> fetchAllVersionsFromManifest() throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("https://launchermeta.mojang.com/mc/game/version_manifest.json"))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "LumaClient/5.0.0")
                .GET().build();
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JsonObject root = gson.fromJson(res.body(), JsonObject.class);
        if (root == null || !root.has("versions")) return List.of();

        JsonArray versions = root.getAsJsonArray("versions");
        List<String> out = new ArrayList<>(versions.size());
        for (JsonElement el : versions) {
            JsonObject v = el.getAsJsonObject();
            if (v.has("id")) out.add(v.get("id").getAsString());
        }
        return out;
    }
    /**
     * Filters in two steps: first by kind (releases only, or releases plus weekly snapshots when
     * the switch is on), then by a case-insensitive substring of the search text. For example,
     * query 1.20 keeps 1.20 and 1.20.4 but not 23w45a. The previous selection is kept if it
     * survives the filter; otherwise the first entry is selected.
     */
    private void updateVersionList() {
        if (newInstallVersion == null) return;
        List<String> base = mojangVersions == null ? List.of() : mojangVersions;
        if (!cfg.showSnapshots) base = base.stream().filter(this::isFullRelease).toList();
        else base = base.stream().filter(v -> isFullRelease(v) || isSnapshot(v)).toList();

        String query = newInstallVersionSearch != null ? newInstallVersionSearch.getText().trim().toLowerCase() : "";
        List<String> filtered = query.isBlank() ? base : base.stream().filter(v -> v.toLowerCase().contains(query)).toList();
        // A search with no match leaves the list empty, since the fallback applies only to a blank
        // query.
        if (filtered.isEmpty() && query.isBlank()) filtered = List.of("1.21.4"); // lista Mojanga jeszcze niewczytana

        String prev = newInstallVersion.getSelectionModel().getSelectedItem();
        newInstallVersion.getItems().setAll(filtered);
        if (prev != null && filtered.contains(prev)) newInstallVersion.getSelectionModel().select(prev);
        else if (!filtered.isEmpty()) newInstallVersion.getSelectionModel().selectFirst();
        newInstallVersion.refresh();
    }
    /**
     * The style follows the selected state through a listener, so a change in the toggle group
     * restyles both the old and the new selection.
     */
    private ToggleButton createEngineToggle(String name, Models.Engine eng, boolean left) {
        ToggleButton tb = new ToggleButton(name);
        tb.setToggleGroup(engineGroup); tb.setUserData(eng);
        tb.setPrefSize(130, 38);

        Runnable update = () -> {
            boolean sel = tb.isSelected(); String ac = accent();
            tb.setStyle("-fx-background-color:"+(sel? dimOf(ac):CARD2)+";-fx-text-fill:"+(sel?"white":TEXT2)+";-fx-border-color:"+(sel?ac:BORDER2)+";-fx-border-width:1;-fx-background-radius:10;-fx-border-radius:10;-fx-font-weight:bold;-fx-cursor:hand;");
        };

        tb.selectedProperty().addListener((o, ov, nv) -> update.run());

        // VANILLA starts selected, so a fresh form already has an engine chosen.
        if (eng == Models.Engine.VANILLA) { tb.setSelected(true); }
        update.run();
        return tb;
    }
    /**
     * Releases are two or three dot-separated numbers: 1.20 and 1.20.4 match, while 1.20-pre1 and
     * 1.20.4-rc1 do not.
     */
    private boolean isFullRelease(String v) { return v.matches("\\d+\\.\\d+(\\.\\d+)?"); }
    /**
     * Weekly snapshots are two digits, w, two digits and one lowercase letter, e.g. 24w14a; ids
     * matching neither pattern are never listed.
     */
    private boolean isSnapshot(String v)    { return v.matches("\\d{2}w\\d{2}[a-z]"); }
}
