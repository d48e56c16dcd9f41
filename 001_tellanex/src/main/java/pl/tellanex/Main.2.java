package pl.tellanex;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import pl.tellanex.ui.ModernColorPicker;
import pl.tellanex.ui.TodoPanel;
import pl.tellanex.ui.UiAssets;
import pl.tellanex.ui.UiFonts;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiIcons;
import pl.tellanex.ui.UiLanguage;
import pl.tellanex.ui.UiTheme;

public class Main extends Application {

    // ============================================================
    // STATE
    // ============================================================
    private String CARD      = UiHelpers.CARD;
    String CARD2     = UiHelpers.CARD2;
    private String BORDER    = UiHelpers.BORDER;
    private String BORDER2   = UiHelpers.BORDER2;
    String TEXT      = UiHelpers.TEXT;
    private String TEXT2     = UiHelpers.TEXT2;
    private String TEXT3     = UiHelpers.TEXT3;

    private Models.Config cfg;
    private AuthService.PlayerSession session;
    private Models.Installation activeInstall;
    private final DiscordRPC rpc = new DiscordRPC();
    private double xOff = 0, yOff = 0;

    private StackPane rootStack;
    private StackPane contentArea;
    private VBox settingsWrapper;
    private HBox mainLayout;
    private VBox homeWrapper;
    private Node serversWrapper;
    private Node versionsWrapper;
    private BorderPane windowRoot;
    private VBox modsWrapper;
    private Node historyWrapper = new Region();
    private VBox profileWrapper;
    private VBox skinsWrapper;
    private Node todoWrapper;
    private TodoPanel todoPanel;
    private String dynamicStyleUri = "";
    private Stage primaryStage;
    private Scene primaryScene;
    private Button languageButton;
    private Label topbarTitleLabel;
    private Label topbarVersionLabel;
    private StackPane authOverlay;
    private StackPane modalOverlay;
    private StackPane addAccountOverlay;
    private ModernColorPicker modernColorPicker;

    // ============================================================
    // APP START
    // ============================================================
    @Override
    public void start(Stage stage) {
        primaryStage = stage;
        UiFonts.load();
        cfg = Models.loadConfig();
        String forcedLanguage = System.getProperty("luma.language", "");
        if ("pl".equalsIgnoreCase(forcedLanguage) || "en".equalsIgnoreCase(forcedLanguage)) {
            cfg.language = forcedLanguage.toLowerCase(Locale.ROOT);
        }
        String forcedTheme = System.getProperty("luma.theme", "");
        if (!forcedTheme.isBlank()) {
            cfg.theme = UiTheme.normalize(forcedTheme);
        }
        refreshPalette();
        // ── SPLASH SCREEN ──
        String accentColor = cfg.accentColor != null ? cfg.accentColor : "#a855f7";
        SplashScreen splash = new SplashScreen(accentColor, cfg.language);
        splash.show(setStatus -> {

            setStatus.accept("0.1|Ładowanie konfiguracji...");

            if (cfg.installations == null || cfg.installations.isEmpty()) {
                cfg.installations = new ArrayList<>();
                cfg.installations.add(new Models.Installation("Luma Main", "1.21.4", Models.Engine.VANILLA));
                Models.saveConfig(cfg);
            }
            // Przywraca sesję Microsoft zapisaną z poprzedniego logowania, w przeciwnym razie logowanie offline.
            try {
                if (cfg.lastToken != null && !cfg.lastToken.isBlank()
                        && cfg.lastUuid != null && !cfg.lastUuid.isBlank()) {
                    // Wczytaj refreshToken - najpierw top-level, fallback na accounts[]
                    String savedRefresh = cfg.lastRefreshToken != null ? cfg.lastRefreshToken : "";
                    if (savedRefresh.isBlank() && cfg.accounts != null) {
                        savedRefresh = cfg.accounts.stream()
                                .filter(a -> a.username.equals(cfg.username)
                                        && "MICROSOFT".equals(a.mode))
                                .map(a -> a.refreshToken != null ? a.refreshToken : "")
                                .filter(r -> !r.isBlank())
                                .findFirst()
                                .orElse("");
                    }
                    // Jeśli tokenExpiresAt jest 0 - ustaw +1d
                    long expiresAt = cfg.tokenExpiresAt > 0 ? cfg.tokenExpiresAt
                            : System.currentTimeMillis() + 86_400_000L;
                    session = new AuthService.PlayerSession(
                            cfg.username, cfg.lastUuid, cfg.lastToken,
                            savedRefresh, AuthService.AuthMode.MICROSOFT, expiresAt);
                } else {
                    session = AuthService.loginOffline(
                            cfg.username != null && !cfg.username.isBlank() ? cfg.username : "Gracz");
                }
            } catch (Exception ex) {
                session = AuthService.loginOffline("Gracz");
            }

            setStatus.accept("0.5|Budowanie interfejsu...");

            splash.finish(() -> Platform.runLater(() -> {

                activeInstall = cfg.installations.stream()
                        .filter(i -> i.name.equals(cfg.selectedInstallationName))
                        .findFirst()
                        .orElse(cfg.installations.get(0));
                cfg.selectedInstallationName = activeInstall.name;
                Models.saveConfig(cfg);

                if (cfg.discordRpc) { updateDiscordPresence(false); rpc.start(); }

                checkForUpdates(stage);
                stage.initStyle(StageStyle.UNDECORATED);

                windowRoot = new BorderPane();
                windowRoot.getStyleClass().add("luma-window");
                windowRoot.setStyle(appBgCss());

                mainLayout = new HBox();
                mainLayout.getChildren().add(buildSidebar());

                // PRAWA STRONA
                contentArea = new StackPane();
                HBox.setHgrow(contentArea, Priority.ALWAYS);

                // Inicjalizacja panelu checklisty.
                todoPanel = new TodoPanel(this::accent);

                homeWrapper     = buildHomePanel();
                modsWrapper     = buildUiModsPanel();
                settingsWrapper = buildSettingsPanel();
                historyWrapper  = new Region();
                profileWrapper  = buildProfilePanel();
                skinsWrapper    = buildSkinsPanel();
                todoWrapper = todoPanel.build();
                serversWrapper  = buildServersPanel();
                versionsWrapper = buildVersionsPanel();
                contentArea.getChildren().addAll(homeWrapper, modsWrapper, settingsWrapper, historyWrapper, profileWrapper, skinsWrapper, todoWrapper, serversWrapper, versionsWrapper);

                VBox rightColMain = new VBox(buildTopBar(stage), contentArea);
                VBox.setVgrow(contentArea, Priority.ALWAYS);
                HBox.setHgrow(rightColMain, Priority.ALWAYS);
                mainLayout.getChildren().add(rightColMain);

                windowRoot.setCenter(mainLayout);

                // Warstwy overlay
                authOverlay    = buildAuthOverlay();
                modalOverlay   = buildModalOverlay();
                addAccountOverlay = buildAddAccountOverlay();

                modernColorPicker = new ModernColorPicker(
                        hex -> { cfg.setAccentColor(hex); Models.saveConfig(cfg); applyTheme(); },
                        ()  -> { /* closed */ }
                );

                rootStack = new StackPane(windowRoot, authOverlay, modalOverlay, addAccountOverlay,  modernColorPicker.getOverlay());

                Scene scene = new Scene(rootStack, 1200, 720);
                stage.setMinWidth(980);
                stage.setMinHeight(600);
                stage.setWidth(1200);
                stage.setHeight(720);

                scene.getStylesheets().add(Objects.requireNonNull(getClass().getResource("/pl.tellanex/style.css")).toExternalForm());
                dynamicStyleUri = buildDynamicCss(accent());
                scene.getStylesheets().add(dynamicStyleUri);

                primaryScene = scene;
                stage.setScene(scene);

                enableWindowResize(stage, scene);

                applyTheme();
                UiAssets.applyApplicationIcons(stage);
                stage.show();

                cfg.addPropertyChangeListener(evt -> {
                    if ("accentColor".equals(evt.getPropertyName())) {
                        Platform.runLater(() -> {
                            applyTheme();
                            refreshInstallList();
                            refreshAccounts();
                        });
                    }
                });
                showView(0);
                loadMojangVersionsAsync();
                if (cfg.showParticles == null || cfg.showParticles) startParticles();

            }));
        });
    }

    // ============================================================
    // TOP BAR
    // ============================================================
    private HBox buildTopBar(Stage stage) {
        HBox top = new HBox(8);
        top.setPrefHeight(48); top.setMinHeight(48);
        top.setPadding(new Insets(0, 10, 0, 24));
        top.setAlignment(Pos.CENTER_LEFT);
        top.getStyleClass().add("luma-topbar");

        // Okno ładnie można przesuwać chwytając gdziekolwiek na pasku
        top.setOnMousePressed(e -> { xOff = e.getSceneX(); yOff = e.getSceneY(); });
        top.setOnMouseDragged(e -> { stage.setX(e.getScreenX()-xOff); stage.setY(e.getScreenY()-yOff); });
        top.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY)
                stage.setMaximized(!stage.isMaximized());
        });

        topbarTitleLabel = lbl("LumaClient", 13, TEXT, true);
        topbarVersionLabel   = lbl("Wersja 5.0.0", 10, TEXT3, false);

        languageButton = new Button();
        languageButton.setPrefSize(38, 32); languageButton.setMinSize(38, 32);
        updateLanguageButton();
        languageButton.setOnAction(e -> {
            cfg.language = UiLanguage.isEnglish(cfg.language) ? "pl" : "en";
            Models.saveConfig(cfg);
            updateLanguageButton();
            applyTheme();
        });

        Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);

        // WYSZUKIWARKA MODÓW U GÓRY (Po prawej stronie)
        TextField search = new TextField();
        search.setPromptText("Szukaj modów...");
        search.setPrefWidth(190); search.setMinWidth(190);
        String unfocusedTopSearch = "-fx-background-color: rgba(255, 255, 255, 0.06); -fx-text-fill: #ffffff; -fx-prompt-text-fill: #716b84;"
                + "-fx-border-color: rgba(255, 255, 255, 0.10); -fx-border-radius: 12; -fx-background-radius: 12; -fx-padding: 8 14; -fx-font-size: 12px;";
        String focusedTopSearch = "-fx-background-color: rgba(255, 255, 255, 0.08); -fx-text-fill: #ffffff; -fx-prompt-text-fill: #716b84;"
                + "-fx-border-color: " + accent() + "; -fx-border-radius: 12; -fx-background-radius: 12; -fx-padding: 8 14; -fx-font-size: 12px;"
                + "-fx-effect: dropshadow(gaussian, " + accent() + "44, 8, 0.3, 0, 0);";
        search.setStyle(unfocusedTopSearch);
        search.focusedProperty().addListener((o, ov, nv) -> search.setStyle(nv ? focusedTopSearch : unfocusedTopSearch));
        search.setOnAction(e -> showView(1));

        Button gear = topSquareBtn("mdomz-settings");
        gear.setOnAction(e -> showView(2));

        Button prof = topSquareBtn("mdoal-face");
        prof.setOnAction(e -> showView(4));

        // Przyciski okna na skrajnym prawym końcu
        Button min   = winBtn("—", false); min.setOnAction(e -> stage.setIconified(true));
        Button max   = winBtn("□", false); max.setOnAction(e -> stage.setMaximized(!stage.isMaximized()));
        Button close = winBtn("✕", true);  close.setOnAction(e -> { stop(); Platform.exit(); System.exit(0); });

        top.getChildren().addAll(
                sp,
                languageButton,
                search, gear, prof,
                gap(8), min, gap(2), max, gap(2), close);

        return top;
    }

    private Button topSquareBtn(String iconLit) {
        Button b = new Button();
        b.setGraphic(UiIcons.icon(iconLit, 16, TEXT2));
        b.setPrefSize(38, 34); b.setMinSize(38, 34);
        String baseStyle = "-fx-background-color:" + CARD + ";-fx-background-radius:12;-fx-border-color:" + BORDER + ";-fx-border-radius:12;-fx-cursor:hand;";
        b.setStyle(baseStyle);
        return b;
    }

    private void updateLanguageButton() {
        if (languageButton == null || cfg == null) {
            return;
        }
        boolean english = UiLanguage.isEnglish(cfg.language);
        languageButton.setGraphic(buildLanguageFlag(english));
        languageButton.setTooltip(new Tooltip(english ? "Language: English" : "Język: polski"));
        languageButton.setStyle("-fx-background-color:" + CARD2 + ";-fx-background-radius:8;"
                + "-fx-border-color:" + BORDER2 + ";-fx-border-radius:8;-fx-border-width:1;"
                + "-fx-cursor:hand;-fx-padding:4;");
    }

    private Node buildLanguageFlag(boolean english) {
        Canvas flag = new Canvas(24, 16);
        GraphicsContext g = flag.getGraphicsContext2D();
        if (!english) {
            g.setFill(Color.WHITE);
            g.fillRect(0, 0, 24, 8);
            g.setFill(Color.web("#dc143c"));
            g.fillRect(0, 8, 24, 8);
        } else {
            g.setFill(Color.web("#1f3f8f"));
            g.fillRect(0, 0, 24, 16);
            g.setStroke(Color.WHITE);
            g.setLineWidth(4);
            g.strokeLine(0, 0, 24, 16);
            g.strokeLine(24, 0, 0, 16);
            g.setStroke(Color.web("#cf142b"));
            g.setLineWidth(1.7);
            g.strokeLine(0, 0, 24, 16);
            g.strokeLine(24, 0, 0, 16);
            g.setFill(Color.WHITE);
            g.fillRect(9, 0, 6, 16);
            g.fillRect(0, 5, 24, 6);
            g.setFill(Color.web("#cf142b"));
            g.fillRect(10.5, 0, 3, 16);
            g.fillRect(0, 6.5, 24, 3);
        }
        return flag;
    }

    private Button winBtn(String text, boolean isClose) {
        Button b = new Button(text);
        b.setPrefSize(40, 40);
        b.setStyle("-fx-font-family: 'Segoe UI', 'Arial', sans-serif; -fx-font-size: 13px;");
        b.getProperties().put("luma.skip.translate", Boolean.TRUE);
        b.getStyleClass().add(isClose ? "luma-win-close" : "luma-win-min");
        return b;
    }

    private void enableWindowResize(Stage stage, Scene scene) {
        int border = 8;
        final boolean[] resizing = {false};
        final double[] start = {0, 0, 0, 0};
        // resizeMode: 1 = prawa krawędź, 2 = dolna krawędź, 3 = prawy dolny róg, 4 = lewy dolny róg
        final int[] resizeMode = {0};

        scene.setOnMouseMoved(e -> {
            if (stage.isMaximized()) { scene.setCursor(Cursor.DEFAULT); return; }
            double x = e.getSceneX(), y = e.getSceneY();
            double w = scene.getWidth(), h = scene.getHeight();
            boolean r = x > w - border, b = y > h - border, l = x < border;
            if (r && b) scene.setCursor(Cursor.SE_RESIZE);
            else if (r) scene.setCursor(Cursor.E_RESIZE);
            else if (b) scene.setCursor(Cursor.S_RESIZE);
            else if (l && b) scene.setCursor(Cursor.SW_RESIZE);
            else if (l) scene.setCursor(Cursor.W_RESIZE);
            else scene.setCursor(Cursor.DEFAULT);
        });
        scene.setOnMousePressed(e -> {
            if (stage.isMaximized()) return;
            double x = e.getSceneX(), y = e.getSceneY();
            double w = scene.getWidth(), h = scene.getHeight();
            boolean r = x > w - border, b = y > h - border, l = x < border;
            if (r && b) { resizing[0] = true; resizeMode[0] = 3; }
            else if (r) { resizing[0] = true; resizeMode[0] = 1; }
            else if (b) { resizing[0] = true; resizeMode[0] = 2; }
            else if (l && b) { resizing[0] = true; resizeMode[0] = 4; }
            else { resizing[0] = false; resizeMode[0] = 0; }

            if (resizing[0]) {
                start[0] = e.getScreenX(); start[1] = e.getScreenY();
                start[2] = stage.getWidth(); start[3] = stage.getHeight();
            }
        });
        scene.setOnMouseDragged(e -> {
            if (!resizing[0] || stage.isMaximized()) return;
            double dx = e.getScreenX() - start[0], dy = e.getScreenY() - start[1];
            switch (resizeMode[0]) {
                case 1: stage.setWidth(Math.max(stage.getMinWidth(), start[2] + dx)); break;
                case 2: stage.setHeight(Math.max(stage.getMinHeight(), start[3] + dy)); break;
                case 3: stage.setWidth(Math.max(stage.getMinWidth(), start[2] + dx));
                    stage.setHeight(Math.max(stage.getMinHeight(), start[3] + dy)); break;
            }
        });
        scene.setOnMouseReleased(e -> { resizing[0] = false; resizeMode[0] = 0; scene.setCursor(Cursor.DEFAULT); });
    }

    /**
     * Aktualizuje kolor logo żeby pasował do akcentu użytkownika.
     * Każdy piksel dostaje kolor akcentu, a jego krycie wynika z jasności
     * i przezroczystości piksela oryginału; prawie ciemne piksele stają się przezroczyste.
     */
    private void applyLogoColor(ImageView iv, String hexColor) {
        if (iv == null) return;
        try {
            Color ac = Color.web(hexColor);
            InputStream stream = getClass()
                    .getResourceAsStream("/pl.tellanex/logo.png");
            if (stream == null) return;

            Image original = new Image(stream);
            int W = (int) original.getWidth();
            int H = (int) original.getHeight();
            PixelReader pr = original.getPixelReader();
            WritableImage colored =
                    new WritableImage(W, H);
            PixelWriter pw = colored.getPixelWriter();

            int acR = (int)(ac.getRed()   * 255);
            int acG = (int)(ac.getGreen() * 255);
            int acB = (int)(ac.getBlue()  * 255);

            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    Color px = pr.getColor(x, y);
                    // Luminancja piksela pomnożona przez jego alpha — używamy jako krycia koloru akcentu
                    double intensity = (px.getRed() * 0.299
                            + px.getGreen() * 0.587
                            + px.getBlue()  * 0.114) * px.getOpacity();
                    if (intensity < 0.02) {
                        pw.setColor(x, y, Color.TRANSPARENT);
                    } else {
                        pw.setColor(x, y, new Color(
                                acR / 255.0, acG / 255.0, acB / 255.0,
                                Math.min(1.0, intensity * 1.1)));
                    }
                }
            }
            iv.setImage(colored);
            // Glow w kolorze akcentu wokół loga
            DropShadow glow =
                    new DropShadow(18, ac);
            glow.setSpread(0.25);
            iv.setEffect(glow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
