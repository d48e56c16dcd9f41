package pl.tellanex;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import pl.tellanex.ui.ModernColorPicker;
import pl.tellanex.ui.ModsPanel;
import pl.tellanex.ui.SkinsPanel;
import pl.tellanex.ui.TodoPanel;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiLanguage;
import pl.tellanex.ui.UiTheme;
import pl.tellanex.ui.VersionsPanel;

public class Main extends Application {

    private static final String MOJANG_MANIFEST_URL =
            "https://launchermeta.mojang.com/mc/game/version_manifest.json";

    // ── UPDATER ──────────────────────────────────────────────────────────────
    private static final String CURRENT_VERSION = "v5.0.0";
    private static final String GITHUB_API_URL = "https://api.github.com/repos/example-owner/LumaClientUpdates/releases/latest";
    private static final String DOWNLOAD_PAGE   = "https://github.com/example-owner/LumaClientUpdates/releases/latest";

    // ── THEME ────────────────────────────────────────────────────────────────
    private String BG      = UiHelpers.BG;
    private String CARD    = UiHelpers.CARD;
    String CARD2   = UiHelpers.CARD2;
    private String BORDER  = UiHelpers.BORDER;
    private String BORDER2 = UiHelpers.BORDER2;
    String TEXT    = UiHelpers.TEXT;
    private String TEXT2   = UiHelpers.TEXT2;
    private String TEXT3   = UiHelpers.TEXT3;
    private String GREEN  = "#22c55e";
    private String GREEN_DIM = UiHelpers.GREEN_DIM;
    private String ORANGE = "#f97316";
    private String RED    = "#ef4444";
    private String BLUE   = "#3b82f6";
    // ── STATE ─────────────────────────────────────────────────────────────────
    private Models.Config         cfg;
    private AuthService.PlayerSession session;
    private Models.Installation   activeInstall;

    private final AuthService    auth     = new AuthService();
    private final DiscordRPC     rpc      = new DiscordRPC();
    private final ModrinthService modrinth = new ModrinthService();
    private final Gson gson = new Gson();
    private final HttpClient    http     = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    // JEDEN wątek dla UI logic, ODDZIELNY dla obrazków
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Luma-Worker");
        t.setDaemon(true);
        return t;
    });
    // Thread pool (max 4 wątki) tylko do pobierania obrazków
    private final ExecutorService imgExec = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Luma-ImgLoader");
        t.setDaemon(true);
        return t;
    });

    private boolean launching  = false;
    private double xOff = 0, yOff = 0;

    // ── UI REFS ───────────────────────────────────────────────────────────────
    private StackPane rootStack;
    private StackPane contentArea;

    private Circle    sidebarDot, profileDot;
    private DropShadow avatarGlowEffect;
    private Label     sidebarInitials, sidebarUsername, sidebarSubText;
    private ImageView sidebarSkinIv, profileSkinIv;
    private ImageView skinPreviewIv;
    private Label     skinPreviewFallback;

    private VBox installList, accountsList;

    private Label       playStatus;
    private ProgressBar playProg;
    private VBox newInstallPane, consolePane;
    private TextArea consoleArea;

    // BATCH LOGGER — kolejka na logi konsoli
    private final ConcurrentLinkedQueue<String> pendingConsoleLogs = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean consoleDrainScheduled = new AtomicBoolean(false);

    // BARIERY WYDAJNOŚCI — twarde limity na rozmiar konsoli i batch UI
    private static final int MAX_CONSOLE_CHARS = 240_000;
    private static final int MAX_LOG_LINES_PER_DRAIN = 12;
    private static final long CONSOLE_DRAIN_DELAY_MS = 120;

    // New install fields
    private TextField     newInstallName;
    private ListView<String> newInstallVersion;
    private TextField     newInstallVersionSearch;
    private ComboBox<String>  newInstallModFolder;
    private ToggleGroup   engineGroup;

    // Settings fields
    private Label profileName, profileMode, profileInitials;
    private Label ramValLabel;
    private HBox  accentPicker;
    private VBox  settingsWrapper;

    // Sidebar cachowanie stanu
    private VBox sidebarVBox;
    private HBox mainLayout;
    private Label sidebarLogo;
    private ImageView logoImageView;
    private VBox  homeWrapper;
    private Node serversWrapper;
    private Node versionsWrapper;
    private BorderPane windowRoot;
    private ComboBox<String> verCombo;
    private boolean syncingVerCombo;
    private Label verSelectLabel;
    private VBox  newsPane;
    private Label welcomeName;
    private Button bigPlay;
    private boolean gameRunning = false;
    private LauncherEngine activeEngine;
    private ScrollPane homeScroll;
    private VBox modsWrapper;
    private Node historyWrapper = new Region();
    private VBox profileWrapper;
    private VBox skinsWrapper;
    private Node todoWrapper;
    private TodoPanel todoPanel;
    private String dynamicStyleUri = "";
    // Animacja czasteczek na tle launchera
    private AnimationTimer particleTimer;
    private Canvas particleCanvas;
    private final Random particleRng = new Random();
    private volatile List<String> mojangVersions = new ArrayList<>();
    private volatile boolean versionsLoading = false;
    private Stage    primaryStage;
    private Scene    primaryScene;
    private Button   languageButton;

    // Topbar labels
    private Label topbarTitleLabel;
    private Label topbarVersionLabel;

    // ═════════════════════════════════════════════════════════════════════════
    //  AUTH OVERLAY
    // ═════════════════════════════════════════════════════════════════════════
    private StackPane authOverlay;
    private Label authStatusLabel;
    private ProgressBar authExpireBar;
    private long authDeadlineMs = 0;
    private AnimationTimer authCountdownTimer;

    // ── Modal ─────────────────────────────────────────────────────────────────
    private StackPane modalOverlay;
    private Label modalTitleLabel;
    private Label modalHintLabel;
    private TextField modalField;
    private Runnable modalOnOk;

    // ── Add Account Panel ───────────────────────────────────────────────────
    private StackPane addAccountOverlay;
    private ModernColorPicker modernColorPicker;

    // ── Uchwyty aktywnego widoku ──
    private final List<Button> sideNavBtns = new ArrayList<>();
    private VersionsPanel versionsPanel;
    private ModsPanel uiModsPanel;
    private SkinsPanel uiSkinsPanel;
    private int activeViewIdx = -1;

    // ═════════════════════════════════════════════════════════════════════════
    //  UPDATER
    // ═════════════════════════════════════════════════════════════════════════

    private void checkForUpdates(Stage ownerStage) {
        new Thread(() -> {
            try {
                URL url = new URL(GITHUB_API_URL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestProperty("User-Agent", "LumaClient/" + CURRENT_VERSION);
                c.setConnectTimeout(5000); c.setReadTimeout(5000);
                if (c.getResponseCode() != 200) return;

                JsonObject json;
                try (InputStreamReader r = new InputStreamReader(c.getInputStream())) {
                    json = new Gson().fromJson(r, JsonObject.class);
                }

                String latestTag  = json.get("tag_name").getAsString().trim();
                String releaseName = json.has("name") ? json.get("name").getAsString() : latestTag;
                String body        = json.has("body") && !json.get("body").isJsonNull()
                        ? json.get("body").getAsString().trim() : "";

                if (latestTag.equalsIgnoreCase(CURRENT_VERSION)) return;

                // znajdź LumaClient.exe w assets
                String downloadUrl = null;
                if (json.has("assets")) {
                    for (JsonElement el : json.getAsJsonArray("assets")) {
                        JsonObject a = el.getAsJsonObject();
                        String name = a.has("name") ? a.get("name").getAsString() : "";
                        if ("LumaClient.exe".equalsIgnoreCase(name) && a.has("browser_download_url")) {
                            downloadUrl = a.get("browser_download_url").getAsString();
                            break;
                        }
                    }
                }
                if (downloadUrl == null || downloadUrl.isBlank()) return;

                final String fDl       = downloadUrl;
                final String fName     = releaseName;
                final String fBody     = body.isEmpty() ? "Brak opisu." : body;
                final String fTag      = latestTag;

                Platform.runLater(() -> showUpdateDialog(ownerStage, fName, fTag, fBody, fDl));

            } catch (Exception ignored) {}
        }, "Luma-UpdateCheck").start();
    }

    private void showUpdateDialog(Stage owner, String releaseName, String tag,
                                  String body, String downloadUrl) {
        String ac      = accent();
        String acDim   = dimOf(ac);

        Stage dialog = new Stage();
        dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setResizable(false);

        // ── Root ──────────────────────────────────────────────────────────────
        VBox root = new VBox(0);
        root.setPrefWidth(460);
        root.setStyle("-fx-background-color:" + BG + ";" +
                "-fx-border-color:" + BORDER2 + ";-fx-border-width:1;" +
                "-fx-border-radius:12;-fx-background-radius:12;" +
                "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.8),24,0,0,4);");

        // ── Nagłówek ──────────────────────────────────────────────────────────
        HBox header = new HBox();
        header.setPadding(new Insets(20, 20, 12, 20));
        header.setAlignment(Pos.CENTER_LEFT);
        header.setStyle("-fx-background-color:" + CARD + ";" +
                "-fx-background-radius:12 12 0 0;" +
                "-fx-border-color:" + BORDER2 + ";-fx-border-width:0 0 1 0;");

        VBox titleBox = new VBox(3);
        Label titleLbl = lbl("Dostępna nowa aktualizacja!", 15, TEXT, true);
        Label tagLbl   = lbl(CURRENT_VERSION + "  →  " + tag, 12, ac, false);
        titleBox.getChildren().addAll(titleLbl, tagLbl);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Badge z wersją
        Label versionBadge = lbl(tag, 11, ac, false);
        versionBadge.setStyle(String.format(
                "-fx-background-color:%s;-fx-text-fill:%s;" +
                        "-fx-font-size:11px;-fx-padding:4 10 4 10;-fx-background-radius:20;" +
                        "-fx-font-family:'Google Sans';", acDim, ac));
        header.getChildren().addAll(titleBox, spacer, versionBadge);

        // ── Changelog ─────────────────────────────────────────────────────────
        VBox bodyBox = new VBox(8);
        bodyBox.setPadding(new Insets(16, 20, 4, 20));
        bodyBox.setStyle("-fx-background-color:" + BG + ";");

        Label changelogTitle = lbl("Co nowego w " + releaseName + ":", 11, TEXT2, false);

        TextArea changelogArea = new TextArea(body);
        changelogArea.setEditable(false);
        changelogArea.setWrapText(true);
        changelogArea.setPrefHeight(100);
        changelogArea.setStyle(String.format(
                "-fx-control-inner-background:" + CARD2 + ";-fx-text-fill:" + TEXT +
                        ";-fx-font-family:'Google Sans';-fx-font-size:12px;" +
                        "-fx-border-color:%s;-fx-border-radius:8;-fx-background-radius:8;", ac));
        bodyBox.getChildren().addAll(changelogTitle, changelogArea);

        // ── Przyciski ─────────────────────────────────────────────────────────
        HBox btnBox = new HBox(10);
        btnBox.setPadding(new Insets(16, 20, 20, 20));
        btnBox.setStyle("-fx-background-color:" + BG + ";-fx-background-radius:0 0 12 12;");
        btnBox.setAlignment(Pos.CENTER_RIGHT);

        Button skipBtn = new Button("Pomiń");
        skipBtn.setStyle("-fx-background-color:" + CARD2 + ";-fx-text-fill:" + TEXT2 +
                ";-fx-font-size:13px;-fx-font-family:'Google Sans';" +
                "-fx-cursor:hand;-fx-border-color:" + BORDER2 + ";" +
                "-fx-border-radius:8;-fx-background-radius:8;-fx-padding:8 20 8 20;");
        skipBtn.setOnAction(e -> dialog.close());

        Button downloadBtn = new Button("Pobierz aktualizację");
        downloadBtn.setStyle(String.format(
                "-fx-background-color:%s;-fx-text-fill:" + UiTheme.contrastText(ac) +
                ";-fx-font-size:13px;-fx-font-weight:bold;" +
                "-fx-font-family:'Google Sans';-fx-cursor:hand;" +
                "-fx-background-radius:8;-fx-padding:8 20 8 20;", ac));
        downloadBtn.setOnAction(e -> {
            downloadBtn.setDisable(true);
            downloadBtn.setText("Pobieranie...");
            skipBtn.setDisable(true);

            // ── Logika updatera: pobierz → podmień exe → restartuj ──────────
            new Thread(() -> {
                try {
                    Path appDir   = Paths.get(System.getenv("LOCALAPPDATA"), "LumaClient");
                    Path exePath  = appDir.resolve("LumaClient.exe");
                    Path tmpPath  = appDir.resolve("LumaClient_new.exe");
                    Path batPath  = appDir.resolve("luma_update.bat");

                    // Pobierz nowy exe
                    HttpURLConnection conn = (HttpURLConnection)
                            new URL(downloadUrl).openConnection();
                    conn.setRequestProperty("User-Agent", "LumaClient/updater");
                    long total = conn.getContentLengthLong();
                    long downloaded = 0;

                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(tmpPath.toFile())) {
                        byte[] buf = new byte[65536];
                        int r;
                        while ((r = in.read(buf)) != -1) {
                            out.write(buf, 0, r);
                            downloaded += r;
                            if (total > 0) {
                                int pct = (int)(downloaded * 100 / total);
                                Platform.runLater(() ->
                                        downloadBtn.setText("Pobieranie... " + pct + "%"));
                            }
                        }
                    }

                    // Bat: czeka 2s, podmienia exe, uruchamia, usuwa siebie
                    String tmp  = tmpPath.toAbsolutePath().toString();
                    String exe  = exePath.toAbsolutePath().toString();
                    String bat  =
                        "@echo off\r\n" +
                        "timeout /t 2 /nobreak >nul\r\n" +
                        "move /y \"" + tmp + "\" \"" + exe + "\"\r\n" +
                        "start \"\" \"" + exe + "\"\r\n" +
                        "del \"%~f0\"\r\n";
                    Files.writeString(batPath, bat,
                            StandardCharsets.UTF_8);

                    Platform.runLater(() -> {
                        downloadBtn.setText("Restartuję...");
                        try {
                            new ProcessBuilder("cmd.exe", "/c", batPath.toAbsolutePath().toString())
                                    .start();
                            Platform.exit();
                        } catch (Exception ex) {
                            downloadBtn.setText("Błąd — sprawdź internet");
                            downloadBtn.setDisable(false);
                            skipBtn.setDisable(false);
                        }
                    });

                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        downloadBtn.setText("Błąd — spróbuj ponownie");
                        downloadBtn.setDisable(false);
                        skipBtn.setDisable(false);
                    });
                }
            }, "Luma-Updater").start();
        });
        downloadBtn.setOnMouseEntered(e -> downloadBtn.setOpacity(0.85));
        downloadBtn.setOnMouseExited(e  -> downloadBtn.setOpacity(1.0));

        btnBox.getChildren().addAll(skipBtn, downloadBtn);
        root.getChildren().addAll(header, bodyBox, btnBox);

        // Aplikuj tłumaczenia do okna aktualizacji
        UiLanguage.apply(root, cfg.language);

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        dialog.setScene(scene);

        // Drag okna za nagłówek
        double[] dragOffset = {0, 0};
        header.setOnMousePressed(ev -> { dragOffset[0] = ev.getSceneX(); dragOffset[1] = ev.getSceneY(); });
        header.setOnMouseDragged(ev -> {
            dialog.setX(ev.getScreenX() - dragOffset[0]);
            dialog.setY(ev.getScreenY() - dragOffset[1]);
        });

        dialog.show();
        if (owner.isShowing()) {
            dialog.setX(owner.getX() + (owner.getWidth()  - dialog.getWidth())  / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - dialog.getHeight()) / 2);
        }
    }
}
