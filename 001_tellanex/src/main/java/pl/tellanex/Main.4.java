package pl.tellanex;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.kordamp.ikonli.javafx.FontIcon;

import pl.tellanex.ui.GrassBlockView;
import pl.tellanex.ui.HeroScene;
import pl.tellanex.ui.SmoothScroll;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiIcons;
import pl.tellanex.ui.VersionsPanel;

public class Main extends Application {

    // Theme colors
    private String BG     = UiHelpers.BG;
    private String CARD   = UiHelpers.CARD;
    String CARD2  = UiHelpers.CARD2;
    private String BORDER = UiHelpers.BORDER;
    String TEXT   = UiHelpers.TEXT;
    private String TEXT2  = UiHelpers.TEXT2;
    private String TEXT3  = UiHelpers.TEXT3;



    private Models.Config            cfg;
    private AuthService.PlayerSession session;

    private Models.Installation      activeInstall;
    private Label      playStatus;
    private ProgressBar playProg;
    private VBox       consolePane;
    private TextArea   consoleArea;
    private ComboBox<String> verCombo;
    private Label      verSelectLabel;   // clickable version selector in Home
    private VBox       newsPane;   // swapped with consolePane

    private Label       welcomeName;
    private Button      bigPlay;

    private ScrollPane  homeScroll;
    private VersionsPanel versionsPanel;


    private VBox buildHomePanel() {
        VBox home = new VBox(0);
        home.setStyle("-fx-background-color:transparent;");

        String acH = accent();

        // ══════════════════════════════════════════════════════════
        // HERO SECTION
        // ══════════════════════════════════════════════════════════

        // Background: Minecraft scene behind a dark overlay so UI stays readable
        HeroScene heroArt = new HeroScene();

        Region heroShade = new Region();
        heroShade.setMouseTransparent(true);
        heroShade.setStyle(
            "-fx-background-color: linear-gradient(to right, " + BG + "fa 0%, " + BG + "c8 25%, " + BG + "44 55%, transparent 80%), " +
            "linear-gradient(to bottom, transparent 38%, " + BG + "35 60%, " + BG + "88 80%, " + BG + " 100%);");

        // ── Hero content ──────────────────────────────────────────
        Label welcomeSmall = lbl("Witaj ponownie,", 16, TEXT2, true);
        welcomeName = lbl((session != null && session.username != null ? session.username : "Gracz") + "!",
            36, TEXT, true);
        Label readyLbl = lbl("Gotowy do gry w Minecrafta?", 13, TEXT2, false);

        VBox topText = new VBox(4, welcomeSmall, welcomeName, readyLbl);

        // Status + progress, shown only for non-idle status text
        playStatus = lbl("Gotowy do gry", 12, TEXT2, false);
        playStatus.setVisible(false); playStatus.setManaged(false);
        playStatus.textProperty().addListener((o,ov,nv) -> {
            boolean show = nv != null && !nv.isBlank() && !nv.equalsIgnoreCase("Gotowy do gry") && !nv.equalsIgnoreCase("Ready to play");
            playStatus.setVisible(show); playStatus.setManaged(show);
        });

        playProg = new ProgressBar(0);
        playProg.setPrefHeight(6);
        playProg.setMaxWidth(460);
        playProg.setVisible(false); playProg.setManaged(false);
        playProg.visibleProperty().addListener((o,ov,nv) -> playProg.setManaged(nv));

        // Big "Graj" button
        bigPlay = accentBtn("▶    Graj");
        bigPlay.setPrefSize(160, 48); bigPlay.setMinSize(160, 48);
        bigPlay.setStyle("-fx-cursor:hand;-fx-font-size:16px;-fx-font-weight:bold;-fx-background-radius:12;");
        updatePlayButton();

        // Version selector button (clickable → opens the installations view)
        verCombo = new ComboBox<>();
        verSelectLabel = lbl((activeInstall != null ? activeInstall.name : "Instalacja 1.21.4") + "  ⌄", 13, TEXT, true);
        Button verSelectBtn = new Button();
        verSelectBtn.setPrefSize(190, 48); verSelectBtn.setMinSize(190, 48);
        verSelectBtn.setCursor(Cursor.HAND);
        HBox verContent = new HBox(10, GrassBlockView.createMiniIcon(16), verSelectLabel);
        verContent.setAlignment(Pos.CENTER_LEFT);
        verSelectBtn.setGraphic(verContent);
        String normalVerStyle = "-fx-background-color:"+CARD2+";-fx-background-radius:12;-fx-border-color:"+BORDER+";-fx-border-radius:12;-fx-padding:0 16;";
        verSelectBtn.setStyle(normalVerStyle);
        verSelectBtn.setOnMouseEntered(e -> verSelectBtn.setStyle("-fx-background-color:"+CARD2+";-fx-background-radius:12;-fx-border-color:"+accent()+";-fx-border-radius:12;-fx-padding:0 16;"));
        verSelectBtn.setOnMouseExited(e -> verSelectBtn.setStyle(normalVerStyle));
        verSelectBtn.setOnAction(e -> showView(8));

        syncVerCombo();

        HBox playRow = new HBox(12, bigPlay, verSelectBtn);
        playRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(playRow, new Insets(12, 0, 4, 0));

        // Quick-action tiles below play button
        HBox tilesRow = new HBox(12,
            homeTile("mdoal-extension", "Modyfikacje", "Zarządzaj modami", () -> showView(1)),
            homeTile("mdomz-play_arrow", "Mój serwer", "Wejdź na serwer", () -> showView(7)),
            homeTile("mdoal-folder_open", "Wersje", "Twoje instalacje", () -> showView(8)),
            homeTile("mdomz-open_in_new", "Your Server", "Własny serwer", () -> showView(7))
        );
        VBox.setMargin(tilesRow, new Insets(14, 0, 0, 0));

        VBox heroContent = new VBox(0, topText, playRow, playStatus, playProg, tilesRow);
        heroContent.setPadding(new Insets(26, 32, 28, 32));

        StackPane hero = new StackPane(heroArt, heroShade, heroContent);
        hero.setPrefHeight(340);
        hero.setMinHeight(315);
        StackPane.setAlignment(heroContent, Pos.TOP_LEFT);
        // Background covers entire hero
        heroArt.setManaged(false);
        heroArt.widthProperty().bind(hero.widthProperty());
        heroArt.heightProperty().bind(hero.heightProperty());
        heroArt.setMouseTransparent(true);

        // ══════════════════════════════════════════════════════════
        // LOWER SECTION
        // ══════════════════════════════════════════════════════════

        // ── Novelty card ──────────────────────────────────────────
        newsPane = new VBox(14);
        newsPane.setPadding(new Insets(18, 22, 18, 22));
        newsPane.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(newsPane, Priority.ALWAYS);
        newsPane.setStyle("-fx-background-color:"+CARD+";-fx-background-radius:14;-fx-border-color:"+BORDER+";-fx-border-radius:14;");

        // Heading row: accent bar + title + "see all" link
        Region newsBar = new Region();
        newsBar.setPrefSize(3, 18); newsBar.setMinSize(3, 18);
        newsBar.setStyle("-fx-background-color:"+acH+";-fx-background-radius:2;");
        Region newsSp = new Region(); HBox.setHgrow(newsSp, Priority.ALWAYS);
        Label viewAll = lbl("Zobacz wszystko  →", 12, TEXT2, false);
        viewAll.setCursor(Cursor.HAND);
        viewAll.setOnMouseClicked(e -> getHostServices().showDocument("https://launcher-site.example/changelog.html"));
        HBox newsHead = new HBox(10, newsBar, lbl("Najnowsze o kliencie", 15, TEXT, true), newsSp, viewAll);
        newsHead.setAlignment(Pos.CENTER_LEFT);

        // Card body: thumbnail (left) + description (right)
        HeroScene thumb = new HeroScene();
        thumb.setWidth(240); thumb.setHeight(135);
        Rectangle thumbClip = new Rectangle(240,135);
        thumbClip.setArcWidth(14); thumbClip.setArcHeight(14);
        thumb.setClip(thumbClip);

        Label newsTitle = lbl("LumaClient 5.0.0: Forge i NeoForge", 16, TEXT, true);
        Label newsText  = lbl("Tworzysz instalacje na Forge i NeoForge tak samo jak na Fabricu. " +
            "Mody z Modrinth dopasują się do wybranego silnika gry " +
            "zoptymalizowanego pod najwyższą liczbę FPS.", 13, TEXT2, false);
        newsText.setWrapText(true);
        Label newsMeta  = lbl("Wersja 5.0.0  ·  Wkrótce: LumaMod w grze", 11, TEXT3, false);

        VBox newsBody = new VBox(8, newsTitle, newsText, newsMeta);
        newsBody.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(newsBody, Priority.ALWAYS);

        HBox newsRow = new HBox(20, thumb, newsBody);
        newsRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(newsRow, Priority.ALWAYS);

        // Highlights strip at bottom of card
        HBox highlightsRow = new HBox(10);
        highlightsRow.setAlignment(Pos.CENTER_LEFT);
        highlightsRow.getChildren().addAll(
            createFeatureBadge("mdoal-flash_auto", "Ultra FPS: Sodium + Iris"),
            createFeatureBadge("mdoal-folder_open", "Wsparcie Forge, Fabric & NeoForge"),
            createFeatureBadge("mdomz-play_arrow", "Lokalny serwer wbudowany")
        );

        newsPane.getChildren().addAll(newsHead, newsRow, highlightsRow);

        // ── Console log (hidden by default, swaps with newsPane) ──
        consolePane = new VBox(8);
        consolePane.setPadding(new Insets(16));
        consolePane.setMinHeight(200);
        consolePane.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(consolePane, Priority.ALWAYS);
        consolePane.setStyle("-fx-background-color:"+CARD+";-fx-background-radius:14;-fx-border-color:"+BORDER+";-fx-border-radius:14;");
        consolePane.setVisible(false); consolePane.setManaged(false);
        HBox consoleTitleRow = new HBox(10);
        consoleTitleRow.setAlignment(Pos.CENTER_LEFT);
        Label consoleTitle = lbl("Log uruchamiania", 13, TEXT2, false);
        HBox.setHgrow(consoleTitle, Priority.ALWAYS);
        String initAc = accent();
        Button analyzeBtn = new Button("Analizuj AI");
        UiIcons.apply(analyzeBtn, "mdoal-flash_auto", 15, initAc);
        analyzeBtn.setStyle("-fx-background-color:"+dimOf(initAc)+";-fx-text-fill:"+initAc+";-fx-font-size:11px;-fx-cursor:hand;-fx-padding:5 12;-fx-background-radius:8;-fx-border-color:"+initAc+"44;-fx-border-radius:8;-fx-border-width:1;");
        Button hideConsole = new Button("✕ Newsy");
        hideConsole.setStyle("-fx-background-color:transparent;-fx-text-fill:"+TEXT3+";-fx-font-size:11px;-fx-cursor:hand;");
        hideConsole.setOnAction(ev -> {
            consolePane.setVisible(false); consolePane.setManaged(false);
            newsPane.setVisible(true);  newsPane.setManaged(true);
        });
        consoleTitleRow.getChildren().addAll(consoleTitle, analyzeBtn, hideConsole);
        consoleArea = new TextArea(); consoleArea.setEditable(false); consoleArea.setWrapText(true);
        consoleArea.setStyle("-fx-control-inner-background:#0d0d0f;-fx-font-family:Consolas;-fx-text-fill:"+TEXT2+";");
        VBox.setVgrow(consoleArea, Priority.ALWAYS);

        // ── AI analysis panel ────────────────────────────────────
        VBox aiBox = new VBox(10);
        aiBox.setVisible(false); aiBox.setManaged(false);
        aiBox.setPadding(new Insets(14, 16, 14, 16));
        aiBox.setStyle("-fx-background-color:#0d1117;-fx-background-radius:10;-fx-border-color:"+initAc+"44;-fx-border-radius:10;-fx-border-width:1;");
        HBox aiHeader = new HBox(8);
        aiHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon aiIcon = UiIcons.icon("mdoal-flash_auto", 16, TEXT);
        Label aiTitle = lbl("Analiza AI", 13, TEXT, true);
        ProgressIndicator aiSpinner = new ProgressIndicator();
        aiSpinner.setPrefSize(15,15); aiSpinner.setVisible(false); aiSpinner.setManaged(false);
        HBox.setHgrow(aiTitle, Priority.ALWAYS);
        aiHeader.getChildren().addAll(aiIcon, aiTitle, aiSpinner);
        TextArea aiResult = new TextArea();
        aiResult.setEditable(false); aiResult.setWrapText(true); aiResult.setPrefRowCount(6);
        aiResult.setStyle("-fx-control-inner-background:#0d1117;-fx-font-family:'Google Sans';-fx-font-size:12px;-fx-text-fill:#d4d4d8;-fx-border-color:#1c1c21;-fx-border-radius:6;-fx-background-radius:6;");
        Button closeAiBtn = new Button("✕ Zamknij");
        closeAiBtn.setStyle("-fx-background-color:transparent;-fx-text-fill:"+TEXT3+";-fx-font-size:11px;-fx-cursor:hand;");
        closeAiBtn.setOnAction(ev -> { aiBox.setVisible(false); aiBox.setManaged(false); });
        HBox aiFooter = new HBox(); aiFooter.setAlignment(Pos.CENTER_RIGHT);
        aiFooter.getChildren().add(closeAiBtn);
        aiBox.getChildren().addAll(aiHeader, aiResult, aiFooter);

        analyzeBtn.setOnAction(e -> {
            String logText = consoleArea.getText().trim();
            if (logText.isBlank()) {
                aiBox.setVisible(true); aiBox.setManaged(true);
                aiResult.setText("Brak logu do analizy. Uruchom grę najpierw.");
                return;
            }
            String ac = accent();
            aiBox.setVisible(true); aiBox.setManaged(true);
            aiBox.setStyle("-fx-background-color:#0d1117;-fx-background-radius:10;-fx-border-color:"+ac+"44;-fx-border-radius:10;-fx-border-width:1;");
            aiSpinner.setVisible(true); aiSpinner.setManaged(true);
            aiResult.setText("Wysyłam do AI...");
            analyzeBtn.setDisable(true);
            new Thread(() -> {
                try {
                    String answer = AiLogAnalyzer.analyze(logText, cfg.language);
                    Platform.runLater(() -> {
                        aiResult.setText(answer);
                        aiSpinner.setVisible(false); aiSpinner.setManaged(false);
                        analyzeBtn.setDisable(false);
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        aiResult.setText("Błąd połączenia: " + ex.getMessage() + "\n\nSprawdź połączenie internetowe i klucz API.");
                        aiSpinner.setVisible(false); aiSpinner.setManaged(false);
                        analyzeBtn.setDisable(false);
                    });
                }
            }, "LumaAI").start();
        });

        consolePane.getChildren().addAll(consoleTitleRow, consoleArea, aiBox);

        // StackPane toggle — only one visible at a time
        StackPane leftStack = new StackPane(newsPane, consolePane);
        leftStack.setAlignment(Pos.TOP_LEFT);
        leftStack.setMaxHeight(Double.MAX_VALUE);
        HBox.setHgrow(leftStack, Priority.ALWAYS);
        VBox.setVgrow(leftStack, Priority.ALWAYS);

        // ── Quick-action card ─────────────────────────────────────
        VBox quick = new VBox(10);
        quick.setPadding(new Insets(18, 20, 18, 20));
        quick.setPrefWidth(320); quick.setMinWidth(300);
        quick.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(quick, Priority.ALWAYS);
        quick.setStyle("-fx-background-color:"+CARD+";-fx-background-radius:14;-fx-border-color:"+BORDER+";-fx-border-radius:14;");
        Region qBar = new Region();
        qBar.setPrefSize(3, 18); qBar.setMinSize(3, 18);
        qBar.setStyle("-fx-background-color:"+acH+";-fx-background-radius:2;");
        HBox qHead = new HBox(10, qBar, lbl("Szybkie akcje", 15, TEXT, true));
        qHead.setAlignment(Pos.CENTER_LEFT);
        quick.getChildren().addAll(qHead,
            quickAction("mdoal-folder_open", "Otwórz folder gry", () -> { try { Desktop.getDesktop().open(Models.GAME_DIR.toFile()); } catch(Exception ex){ playStatus.setText("Otwórz: "+Models.GAME_DIR); } }),
            quickAction("mdomz-play_arrow",   "Menedżer serwera (Mój serwer)",    () -> showView(7)),
            quickAction("mdoal-face",   "Studio skinów i peleryn",      () -> showView(5)),
            quickAction("mdoal-delete_outline", "Wyczyść pamięć podręczną",      () -> { try { try { Path cacheDir = Models.GAME_DIR.resolve("cache"); if (Files.exists(cacheDir)) { try(Stream<Path> stream = Files.walk(cacheDir)) { stream.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(cacheDir)).forEach(p -> { try { Files.deleteIfExists(p); } catch(Exception ignored){} }); } } playStatus.setText("✓ Pamięć podręczna została wyczyszczona"); } catch(Exception ex) { playStatus.setText("✕ Nie udało się wyczyścić pamięci: " + ex.getMessage()); } } catch(Throwable undeclared$) { throw rethrow$(undeclared$); } })
        );

        // ── Bottom row: news (left, growing) + quick actions (right, fixed) ──
        HBox bottomRow = new HBox(14, leftStack, quick);
        bottomRow.setAlignment(Pos.TOP_LEFT);
        bottomRow.setPadding(new Insets(8, 24, 16, 24));
        VBox.setVgrow(bottomRow, Priority.ALWAYS);

        // ScrollPane so all content scrolls if window is too small
        ScrollPane homeSp = new ScrollPane();
        homeScroll = homeSp;
        homeSp.setFitToWidth(true); homeSp.setFitToHeight(true);
        homeSp.getStyleClass().add("luma-scroll");
        SmoothScroll.install(homeSp);
        VBox.setVgrow(homeSp, Priority.ALWAYS);

        // Wrap hero + bottomRow in a VBox, then put in scrollpane
        VBox scrollContent = new VBox(0, hero, bottomRow);
        VBox.setVgrow(scrollContent, Priority.ALWAYS);
        homeSp.setContent(scrollContent);

        home.getChildren().add(homeSp);
        return home;
    }



    private Node buildVersionsPanel() {
        versionsPanel = new VersionsPanel(cfg,
            () -> activeInstall,
            inst -> {selectInstallation(inst);syncVerCombo();},
            inst -> onPlay(inst),
            () -> showView(0));
        return versionsPanel.build();
    }


}
