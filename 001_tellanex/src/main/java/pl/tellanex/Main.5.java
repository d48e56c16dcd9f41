package pl.tellanex;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javafx.animation.FadeTransition;
import javafx.application.Application;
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
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import pl.tellanex.ui.LocalServerPanel;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiIcons;
import pl.tellanex.ui.UiLanguage;

public class Main extends Application {

    // ═════════════════════════════════════════════════════════════════════════
    //  PALETA / KOLORY
    // ═════════════════════════════════════════════════════════════════════════
    private String  CARD  = UiHelpers.CARD;
    String  CARD2 = UiHelpers.CARD2;
    private String  BORDER  = UiHelpers.BORDER;
    private String  BORDER2 = UiHelpers.BORDER2;
    String  TEXT  = UiHelpers.TEXT;
    private String  TEXT2 = UiHelpers.TEXT2;
    private String  TEXT3 = UiHelpers.TEXT3;

    // =========================================================================
    //  STAN APP
    // =========================================================================
    private Models.Config cfg;
    private Models.Installation activeInstall;

    private VBox    installList;
    private Label   playStatus;

    // Formularz nowej instalacji
    private VBox    newInstallPane;
    private TextField newInstallName;
    private ListView<String> newInstallVersion;
    private TextField newInstallVersionSearch;
    private ComboBox<String> newInstallModFolder;
    private ToggleGroup  engineGroup;
    // Quick-switch wersji w Home
    private ComboBox<String> verCombo;
    private boolean         syncingVerCombo;
    private Label           verSelectLabel;
    private Button          bigPlay;
    private boolean         gameRunning = false;
    private LauncherEngine  activeEngine;

    /** Aktualizuje przycisk GRAJ/ZATRZYMAJ na panelu Home zgodnie z aktualnym stanem gry i akcentem. */
    private void updatePlayButton() {
        if (bigPlay == null) return;
        Platform.runLater(() -> {
            String ac = accent();
            boolean en = cfg != null && UiLanguage.isEnglish(cfg.language);
            if (gameRunning) {
                String label = en ? "\u23F9    Stop" : "\u23F9    Zatrzymaj";
                bigPlay.setText(label);
                bigPlay.getProperties().put("luma.base.text", "\u23F9    Zatrzymaj");
                bigPlay.setStyle(
                        "-fx-cursor:hand;" +
                        "-fx-font-size:15px;-fx-font-weight:bold;" +
                        "-fx-background-radius:12;" +
                        "-fx-background-color:#ef4444;" +
                        "-fx-text-fill:white;" +
                        "-fx-effect:dropshadow(gaussian,rgba(239,68,68,0.7),14,0.4,0,2);");
                bigPlay.setOnAction(e -> {
                    if (activeEngine != null) {
                        if (playStatus != null) playStatus.setText(en ? "Stopping game..." : "Zatrzymywanie gry...");
                        activeEngine.stopGame();
                    }
                });
            } else {
                String label = en ? "\u25B6    Play" : "\u25B6    Graj";
                bigPlay.setText(label);
                bigPlay.getProperties().put("luma.base.text", "\u25B6    Graj");
                bigPlay.setStyle(
                        "-fx-cursor:hand;" +
                        "-fx-font-size:16px;-fx-font-weight:bold;" +
                        "-fx-background-radius:12;" +
                        "-fx-background-color:" + ac + ";" +
                        "-fx-text-fill:white;" +
                        "-fx-effect:dropshadow(gaussian," + ac + "88,14,0.4,0,2);");
                bigPlay.setOnAction(e -> {
                    if (activeInstall == null && !cfg.installations.isEmpty())
                        activeInstall = cfg.installations.get(0);
                    if (activeInstall == null) {
                        if (playStatus != null) playStatus.setText(en ?
                                "\u2715 No installation — create one in Versions tab." :
                                "\u2715 Brak instalacji — utwórz ją w zakładce Wersje.");
                        return;
                    }
                    onPlay(activeInstall);
                });
            }
        });
    }

    // ── Mały badge z ikoną (Home) ─────────────────────────────────────────────
    private HBox createFeatureBadge(String icon, String text) {
        FontIcon ic = UiIcons.icon(icon, 13, accent());
        Label l = lbl(text, 11, TEXT2, false);
        HBox badge = new HBox(7, ic, l);
        badge.setAlignment(Pos.CENTER_LEFT);
        badge.setPadding(new Insets(6, 12, 6, 12));
        badge.setStyle("-fx-background-color: rgba(255, 255, 255, 0.04); -fx-background-radius: 20; -fx-border-color: rgba(255, 255, 255, 0.07); -fx-border-radius: 20;");
        return badge;
    }

    private HBox homeTile(String iconLit, String title, String sub, Runnable action) {
        FontIcon ic = UiIcons.icon(iconLit, 22, TEXT2);
        Label tLbl = lbl(title, 13, TEXT, true);
        Label sLbl = lbl(sub, 11, TEXT3, false);
        tLbl.setMaxWidth(Double.MAX_VALUE);
        sLbl.setMaxWidth(Double.MAX_VALUE);
        VBox txt = new VBox(2, tLbl, sLbl);
        HBox.setHgrow(txt, Priority.ALWAYS);
        Label chev = lbl("›", 16, TEXT3, false);
        HBox t = new HBox(12, ic, txt, chev);
        t.setAlignment(Pos.CENTER_LEFT);
        t.setPadding(new Insets(14, 16, 14, 16));
        t.setPrefHeight(60);
        t.setMinHeight(56);
        t.setMaxWidth(Double.MAX_VALUE);
        t.setPrefWidth(10);
        HBox.setHgrow(t, Priority.ALWAYS);
        t.setCursor(Cursor.HAND);
        String normal = "-fx-background-color:rgba(22,23,26,0.88);-fx-background-radius:12;-fx-border-color:" + BORDER + ";-fx-border-radius:12;";
        t.setStyle(normal);
        t.setOnMouseEntered(e -> { t.setStyle("-fx-background-color:rgba(32,33,38,0.95);-fx-background-radius:12;-fx-border-color:" + accent() + "88;-fx-border-radius:12;"); ic.setIconColor(Color.web(accent())); });
        t.setOnMouseExited(e  -> { t.setStyle(normal); ic.setIconColor(Color.web(TEXT2)); });
        t.setOnMouseClicked(e -> action.run());
        return t;
    }

    private VBox newsItem(String title, String text) {
        Label d = lbl(text, 12, TEXT2, false);
        d.setWrapText(true);
        VBox v = new VBox(3, lbl(title, 13, TEXT, true), d);
        v.setPadding(new Insets(4, 0, 4, 0));
        return v;
    }

    // ── Szybka akcja (ikona po lewej + › po prawej) ──────────────────────────
    private HBox quickAction(String iconLit, String text, Runnable action) {
        FontIcon ic = UiIcons.icon(iconLit, 17, TEXT2);
        Region sp=new Region(); HBox.setHgrow(sp, Priority.ALWAYS);
        Label titleLbl = lbl(text, 13, TEXT, false);
        Label chev = lbl("›", 16, TEXT3, false);
        HBox r=new HBox(12, ic, titleLbl, sp, chev);
        r.setAlignment(Pos.CENTER_LEFT);
        r.setPadding(new Insets(10, 16, 10, 16)); r.setPrefHeight(44); r.setMinHeight(44);
        r.setCursor(Cursor.HAND);
        String normal = "-fx-background-color:" + CARD2 + ";-fx-background-radius:10;-fx-border-color:transparent;-fx-border-radius:10;";
        r.setStyle(normal);
        r.setOnMouseEntered(e -> { r.setStyle("-fx-background-color:rgba(255,255,255,0.08)" + ";-fx-background-radius:10;-fx-border-color:" + accent() + "66;-fx-border-radius:10;"); ic.setIconColor(Color.web(accent())); chev.setTextFill(Color.WHITE); });
        r.setOnMouseExited(e  -> { r.setStyle(normal); ic.setIconColor(Color.web(TEXT2)); chev.setTextFill(Color.web(TEXT3)); });
        r.setOnMouseClicked(e -> action.run());
        return r;
    }

    private void syncVerCombo() {
        if (verSelectLabel != null) {
            String activeName = activeInstall != null ? activeInstall.name : "Instalacja 1.21.4";
            verSelectLabel.setText(activeName + "  ⌄");
        }
        if (verCombo == null) return;
        syncingVerCombo = true;
        try {
            verCombo.getItems().clear();
            for (Models.Installation i : cfg.installations)
                verCombo.getItems().add(i.name);
            verCombo.setValue(activeInstall != null ? activeInstall.name : null);
        } finally {
            syncingVerCombo = false;
        }
    }

    // ── Własne serwery (lista zapamiętana w pliku) ────────────────────────────

    private List<String> loadServers() {
        try {
            Path f = Models.GAME_DIR.resolve("my_servers.txt");
            if (Files.exists(f))
                return new ArrayList<>(Files.readAllLines(f, StandardCharsets.UTF_8).stream()
                        .map(String::trim).filter(s -> !s.isEmpty()).toList());
        } catch (Exception ignored) {}
        return new ArrayList<>();
    }

    private void saveServers(List<String> list) {
        try {
            Files.createDirectories(Models.GAME_DIR);
            Files.write(Models.GAME_DIR.resolve("my_servers.txt"), list, StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    private void quickJoin(String addr) {
        addr = addr == null ? "" : addr.trim();
        if (addr.isBlank()) return;
        // Wybierz aktualną instalację lub pierwszą z listy
        if (activeInstall == null && !cfg.installations.isEmpty())
            activeInstall = cfg.installations.get(0);
        if (activeInstall == null) {
            playStatus.setText("✕ Brak instalacji — najpierw utwórz instancję.");
            showView(0);
            return;
        }
        String[] parts = addr.split(":", 2);
        cfg.quickJoinHost = parts[0];
        cfg.quickJoinPort = parts.length > 1 ? parts[1] : "25565";
        showView(0);
        onPlay(activeInstall);
        // Czyść dane szybkiego dołączania po uruchomieniu
        cfg.quickJoinHost = null;
        cfg.quickJoinPort = null;
    }

    // ── Panel Serwery — lokalne serwery gracza ────────────────────────────────

    private Node buildServersPanel() {
        return new LocalServerPanel(
                this::accent,
                () -> activeInstall != null ? activeInstall.version : "1.21.4",
                this::quickJoin,
                () -> cfg.language).build();
    }

    // =========================================================================
    //  PANEL: NOWA INSTALACJA (zwijany formularz)
    // =========================================================================
    private VBox buildNewInstallPane() {
        VBox p = new VBox(0);
        p.setPadding(new Insets(16, 28, 16, 28));
        p.setStyle("-fx-background-color:transparent;");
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
            if (ver == null || ver.isBlank() || ver.contains("…")) return;
            String name = newInstallName.getText().trim();
            if (name.isEmpty()) name = "Instalacja " + ver;
            Models.Engine eng = (Models.Engine) engineGroup.getSelectedToggle().getUserData();
            String folder = newInstallModFolder.getEditor().getText().trim();
            if (folder.isBlank()) folder = newInstallModFolder.getValue();
            if (folder == null || folder.isBlank()) folder = name;
            boolean isolate = isolateCheck.isSelected();
            cfg.installations.add(new Models.Installation(name, ver, eng, folder, isolate));
            if (!cfg.modFolders.contains(folder)) cfg.modFolders.add(folder);
            Models.saveConfig(cfg);
            newInstallName.clear();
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

        newInstallVersion.setCellFactory(lv -> new MainClosure(this));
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
        if(installList==null) return;
        installList.getChildren().clear();
        for (Models.Installation inst : cfg.installations)
            installList.getChildren().add(buildInstallCard(inst));
        if (cfg.installations.isEmpty()) {
            installList.getChildren().add(lbl("Brak instalacji",14,TEXT3,false));
        }
        syncVerCombo();
    }

}
