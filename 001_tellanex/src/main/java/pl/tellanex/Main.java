/*
 * Runs a JavaFX desktop game launcher from a single application class. At start it loads the
 * config, applies forced language and theme from system properties, and restores a saved Microsoft
 * session or falls back to offline play behind a splash screen. It then builds an undecorated
 * window: a sidebar, a top bar, nine content panels stacked in one pane and switched by index, and
 * overlay layers for login, text input and account choice. The fields cfg, session and
 * activeInstall are shared by every panel, and any theme, accent or language change goes through
 * applyTheme, which regenerates a data-URI stylesheet and rebuilds the sidebar, panels and
 * overlays. Launching runs on one worker thread: onPlay refreshes a Microsoft token if needed,
 * then doLaunch resolves a Java runtime, configures a LauncherEngine and reports progress back
 * through Platform.runLater, while log lines are queued from any thread and drained to the console
 * in small batches on the FX thread.
 */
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
import com.google.gson.JsonArray;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.shape.Rectangle;
import org.kordamp.ikonli.javafx.FontIcon;
import pl.tellanex.ui.GrassBlockView;
import pl.tellanex.ui.HeroScene;
import pl.tellanex.ui.LocalServerPanel;
import pl.tellanex.ui.SmoothScroll;
import pl.tellanex.ui.UiAssets;
import pl.tellanex.ui.UiFonts;
import pl.tellanex.ui.UiIcons;

/**
 * JavaFX constructs this class, calls start on the FX application thread and calls stop on exit.
 * Most node fields below are reassigned whenever applyTheme rebuilds the UI, so code that runs
 * later and reads a field reaches the current node rather than the one built first.
 */
public class Main extends Application {

    private static final String MOJANG_MANIFEST_URL =
            "https://launchermeta.mojang.com/mc/game/version_manifest.json";

    // ── UPDATER ──────────────────────────────────────────────────────────────
    private static final String CURRENT_VERSION = "v5.0.0";
    /**
     * Latest-release endpoint read by checkForUpdates, which uses its tag_name, name, body and
     * assets fields. The tag is compared with CURRENT_VERSION only for equality, ignoring case, so
     * any tag that differs counts as an update.
     */
    private static final String GITHUB_API_URL = "https://api.github.com/repos/example-owner/LumaClientUpdates/releases/latest";
    private static final String DOWNLOAD_PAGE   = "https://github.com/example-owner/LumaClientUpdates/releases/latest";

    // ── THEME ────────────────────────────────────────────────────────────────
    private String BG      = UiHelpers.BG;
    /**
     * Palette strings are copied from UiHelpers by refreshPalette each time the theme changes.
     * Builders read them when they run, so nodes built before a palette change keep their old
     * colors until applyTheme rebuilds them. CARD2 and TEXT are package-private, unlike the other
     * palette fields.
     */
    private String CARD    = UiHelpers.CARD;
    String CARD2   = UiHelpers.CARD2;
    private String BORDER  = UiHelpers.BORDER;
    private String BORDER2 = UiHelpers.BORDER2;
    String TEXT    = UiHelpers.TEXT;
    private String TEXT2   = UiHelpers.TEXT2;
    private String TEXT3   = UiHelpers.TEXT3;
    private String GREEN  = UiHelpers.GREEN;
    private String GREEN_DIM = UiHelpers.GREEN_DIM;
    private String ORANGE = UiHelpers.ORANGE;
    private String RED    = UiHelpers.RED;
    private String BLUE   = UiHelpers.BLUE;
    // ── STATE ─────────────────────────────────────────────────────────────────
    private Models.Config         cfg;
    /**
     * Current player session, replaced on login, account switch or token refresh. The sidebar and
     * profile builders read session.username directly, so start must set it during the splash
     * phase before any UI is built.
     */
    private AuthService.PlayerSession session;
    /**
     * Installation that the Play button launches. At start it is picked by
     * cfg.selectedInstallationName, falling back to the first installation, and selectInstallation
     * keeps the two in step afterwards.
     */
    private Models.Installation   activeInstall;

    private final AuthService    auth     = new AuthService();
    private final DiscordRPC     rpc      = new DiscordRPC();
    private final ModrinthService modrinth = new ModrinthService();
    private final Gson gson = new Gson();
    /**
     * One shared client handed to ModsPanel. It follows normal redirects and fails a connection
     * attempt after 15 seconds.
     */
    private final HttpClient    http     = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    // JEDEN wątek dla UI logic, ODDZIELNY dla obrazków
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        // The single worker means launches, JRE downloads and panel jobs submitted to exec run one
        // at a time in submission order, so a JRE download clicked during a launch waits for the
        // launch to finish. The thread is a daemon so it never keeps the JVM alive on its own.
        Thread t = new Thread(r, "Luma-Worker");
        t.setDaemon(true);
        return t;
    });
    // Thread pool (max 4 wątki) tylko do pobierania obrazków
    private final ExecutorService imgExec = Executors.newFixedThreadPool(4, r -> {
        // Avatar downloads use their own pool of four daemon threads so they never queue behind a
        // long launch on exec, and up to four heads can load at once.
        Thread t = new Thread(r, "Luma-ImgLoader");
        t.setDaemon(true);
        return t;
    });

    /**
     * Re-entry guard for the launch flow. onPlay sets it and returns early while it is set, and it
     * is cleared on launch success, on launch failure, on game exit and when an expired Microsoft
     * session aborts the launch.
     */
    private boolean launching  = false;
    /**
     * Scene-relative position of the last press on the top bar. The drag handler subtracts it from
     * the screen position so the window moves with the cursor without jumping.
     */
    private double xOff = 0, yOff = 0;

    // ── UI REFS ───────────────────────────────────────────────────────────────
    private StackPane rootStack;
    /**
     * The child order is the view index that showView and rebuildAllPanels rely on: 0 home, 1
     * mods, 2 settings, 3 an empty placeholder, 4 profile, 5 skins, 6 tasks, 7 servers, 8
     * versions. Adding a panel anywhere but the end shifts every index that comes after it.
     */
    private StackPane contentArea;

    private Circle    sidebarDot, profileDot;
    private DropShadow avatarGlowEffect;
    private Label     sidebarInitials, sidebarUsername, sidebarSubText;
    private ImageView sidebarSkinIv, profileSkinIv;
    private ImageView skinPreviewIv;
    private Label     skinPreviewFallback;

    private VBox accountsList;

    /**
     * Status line in the home hero. Many callbacks, including auth, mods and launch callbacks,
     * write to it, so the home panel must be built before any of them can fire.
     */
    private Label       playStatus;
    /**
     * Launch progress bar. It is set to -1 (indeterminate) while initialising, filled from 0 to
     * 0.3 during the Java runtime check and from 0.3 to 1.0 during the engine phase.
     */
    private ProgressBar playProg;
    private VBox consolePane;
    private TextArea consoleArea;

    // BATCH LOGGER — kolejka na logi konsoli
    private final ConcurrentLinkedQueue<String> pendingConsoleLogs = new ConcurrentLinkedQueue<>();
    /**
     * Any thread may offer lines to the queue. The flag, switched with compareAndSet, makes sure
     * at most one drain is pending on the FX thread at a time, so a flood of log calls does not
     * flood runLater.
     */
    private final AtomicBoolean consoleDrainScheduled = new AtomicBoolean(false);

    // BARIERY WYDAJNOŚCI — twarde limity na rozmiar konsoli i batch UI
    private static final int MAX_CONSOLE_CHARS = 240_000;
    /**
     * At most 12 lines move per drain, and MAX_CONSOLE_CHARS caps the console at 240,000
     * characters, with older text cut from the front. For example, a burst of 100 lines needs 9
     * drains; the first runs at once and the rest follow 120 ms pauses, so the burst takes roughly
     * one second to appear.
     */
    private static final int MAX_LOG_LINES_PER_DRAIN = 12;
    /**
     * Pause before the next drain when lines remain after a batch. It lets the FX thread render
     * between batches instead of appending everything in a single pulse.
     */
    private static final long CONSOLE_DRAIN_DELAY_MS = 120;


    // Settings fields
    private Label profileName, profileMode, profileInitials;
    private Label ramValLabel;
    private HBox  accentPicker;
    private VBox  settingsWrapper;

    // Sidebar cachowanie stanu
    private VBox sidebarVBox;
    /**
     * Child 0 is always the sidebar. applyTheme swaps that slot for a freshly built sidebar, and
     * child 1 is the column holding the top bar and content area.
     */
    private HBox mainLayout;
    private Label sidebarLogo;
    private ImageView logoImageView;
    private VBox  homeWrapper;
    private Node serversWrapper;
    private Node versionsWrapper;
    private BorderPane windowRoot;
    private ComboBox<String> verCombo;
    /**
     * Raised while syncVerCombo clears and refills the combo, and lowered in a finally block so an
     * exception during the refill cannot leave it stuck on.
     */
    private boolean syncingVerCombo;
    private Label verSelectLabel;
    private VBox  newsPane;
    private Label welcomeName;
    private Button bigPlay;
    /**
     * True from a successful launch until the engine's exit callback runs. updatePlayButton uses
     * it to choose between the Play and Stop styling and action.
     */
    private boolean gameRunning = false;
    /**
     * Last engine created by doLaunch. The Stop action calls stopGame on it, and
     * updateSessionDisplay derives gameRunning from whether it still has a running process.
     */
    private LauncherEngine activeEngine;
    private ScrollPane homeScroll;
    private VBox modsWrapper;
    /**
     * An empty Region keeps index 3 of contentArea occupied so the indices of the later panels
     * stay fixed.
     */
    private Node historyWrapper = new Region();
    private VBox profileWrapper;
    private VBox skinsWrapper;
    private Node todoWrapper;
    private TodoPanel todoPanel;
    /**
     * Data URI of the generated stylesheet currently on the scene. applyTheme finds the sheet by
     * equality with this string and replaces it at the same position.
     */
    private String dynamicStyleUri = "";
    // Animacja czasteczek na tle launchera
    private AnimationTimer particleTimer;
    /**
     * While particles run, this canvas sits in rootStack at index 1, above the window root and
     * below the overlays. stopParticles removes it and sets it back to null.
     */
    private Canvas particleCanvas;
    private final Random particleRng = new Random();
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
    /**
     * Wall-clock deadline in milliseconds for the current Microsoft login. The countdown bar shows
     * the remaining time divided by 300,000 ms, the same five minutes that startMicrosoftLogin
     * adds.
     */
    private long authDeadlineMs = 0;
    private AnimationTimer authCountdownTimer;

    // ── Modal ─────────────────────────────────────────────────────────────────
    private StackPane modalOverlay;
    private Label modalTitleLabel;
    private Label modalHintLabel;
    private TextField modalField;
    /**
     * Action the modal runs after OK has hidden it. The action reads modalField itself, so the
     * field still holds the typed text when it runs.
     */
    private Runnable modalOnOk;

    // ── Add Account Panel ───────────────────────────────────────────────────
    private StackPane addAccountOverlay;
    private ModernColorPicker modernColorPicker;

    // ── Uchwyty aktywnego widoku ──
    private final List<Button> sideNavBtns = new ArrayList<>();
    private VersionsPanel versionsPanel;
    private ModsPanel uiModsPanel;
    private SkinsPanel uiSkinsPanel;
    /**
     * It is -1 until the first showView. The hover handlers of the sidebar buttons compare against
     * it so they never overwrite the styling of the active button.
     */
    private int activeViewIdx = -1;

    // ═════════════════════════════════════════════════════════════════════════
    //  UPDATER
    // ═════════════════════════════════════════════════════════════════════════

    private void checkForUpdates(Stage ownerStage) {
        // The check runs on its own plain thread with 5-second connect and read timeouts. A
        // non-200 reply, an equal tag, a missing executable asset or any exception ends it without
        // showing anything; only a complete match reaches the dialog, which is built on the FX
        // thread.
        new Thread(() -> {
            try {
                URL url = new URL(GITHUB_API_URL);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestProperty("User-Agent", "LumaClient/" + CURRENT_VERSION);
                c.setConnectTimeout(5000); c.setReadTimeout(5000);
                // A non-200 status, such as a rate-limit reply, ends the check quietly; no error
                // is shown to the user.
                if (c.getResponseCode() != 200) return;

                JsonObject json;
                try (InputStreamReader r = new InputStreamReader(c.getInputStream())) {
                    json = new Gson().fromJson(r, JsonObject.class);
                }

                // tag_name is required. If it is absent, get returns null, the call throws, and
                // the outer catch drops the whole check.
                String latestTag  = json.get("tag_name").getAsString().trim();
                String releaseName = json.has("name") ? json.get("name").getAsString() : latestTag;
                // A missing or JSON-null body becomes an empty string, which is replaced later by
                // a fixed placeholder text.
                String body        = json.has("body") && !json.get("body").isJsonNull()
                        ? json.get("body").getAsString().trim() : "";

                // Both values are compared after trimming and ignoring case, so a release tagged
                // "V5.0.0" counts as the current version and ends the check.
                if (latestTag.equalsIgnoreCase(CURRENT_VERSION)) return;

                // znajdź LumaClient.exe w assets
                String downloadUrl = null;
                // Assets are scanned in order, and the first one named LumaClient.exe in any
                // letter case that also has a download URL is taken. A release with no such asset
                // shows no dialog.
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
                // An empty changelog is shown as a fixed Polish placeholder instead of an empty
                // text area.
                final String fBody     = body.isEmpty() ? "Brak opisu." : body;
                final String fTag      = latestTag;

                // A Stage must be created on the FX application thread, so the dialog is built
                // there with the values copied into final locals.
                Platform.runLater(() -> showUpdateDialog(ownerStage, fName, fTag, fBody, fDl));

            } catch (Exception ignored) {}
        }, "Luma-UpdateCheck").start();
    }

    /**
     * Builds a transparent, application-modal dialog with the release name, a version arrow, the
     * changelog and two buttons. Download saves the new executable next to the current one, writes
     * a batch script that swaps the files after a delay and restarts, then starts that script and
     * exits. Skip only closes the dialog.
     */
    private void showUpdateDialog(Stage owner, String releaseName, String tag,
                                  String body, String downloadUrl) {
        String ac      = accent();
        String acDim   = dimOf(ac);

        Stage dialog = new Stage();
        dialog.initOwner(owner);
        // Application-modal, so the main window cannot be used until the dialog is closed or the
        // app exits.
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

        // This one label is translated by UiLanguage.text when built; the whole dialog is
        // translated again by UiLanguage.apply just before the scene is created.
        Label changelogTitle = lbl(UiLanguage.text("Co nowego w", cfg.language) + " " + releaseName + ":", 11, TEXT2, false);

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
        // Both buttons are disabled for the whole download so a second download cannot start. They
        // are enabled again only on the error paths; on success the app exits.
        downloadBtn.setOnAction(e -> {
            downloadBtn.setDisable(true);
            downloadBtn.setText("Pobieranie...");
            skipBtn.setDisable(true);

            // ── Logika updatera: pobierz → podmień exe → restartuj ──────────
            new Thread(() -> {
                try {
                    // The target folder comes from the LOCALAPPDATA environment variable. If that
                    // variable is unset, Paths.get throws, the catch below runs, and the button
                    // shows the retry text.
                    Path appDir   = Paths.get(System.getenv("LOCALAPPDATA"), "LumaClient");
                    Path exePath  = appDir.resolve("LumaClient.exe");
                    Path tmpPath  = appDir.resolve("LumaClient_new.exe");
                    Path batPath  = appDir.resolve("luma_update.bat");

                    // Pobierz nowy exe
                    HttpURLConnection conn = (HttpURLConnection)
                            new URL(downloadUrl).openConnection();
                    conn.setRequestProperty("User-Agent", "LumaClient/updater");
                    // getContentLengthLong returns -1 when the server sends no length. In that
                    // case total is not positive and the button never shows a percentage.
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
                                // The product is computed in long, so large files cannot overflow.
                                // For example, 3,000,000 of 12,000,000 bytes gives 25, and the FX
                                // thread shows "Pobieranie... 25%".
                                int pct = (int)(downloaded * 100 / total);
                                Platform.runLater(() ->
                                        downloadBtn.setText("Pobieranie... " + pct + "%"));
                            }
                        }
                    }

                    // Bat: czeka 2s, podmienia exe, uruchamia, usuwa siebie
                    String tmp  = tmpPath.toAbsolutePath().toString();
                    String exe  = exePath.toAbsolutePath().toString();
                    // The script waits 2 seconds so this process can exit and release the
                    // executable, then moves the new file over the old one with /y so no overwrite
                    // prompt appears. It then starts the new executable and deletes itself through
                    // %~f0, its own full path.
                    String bat  =
                        "@echo off\r\n" +
                        "timeout /t 2 /nobreak >nul\r\n" +
                        "move /y \"" + tmp + "\" \"" + exe + "\"\r\n" +
                        "start \"\" \"" + exe + "\"\r\n" +
                        "del \"%~f0\"\r\n";
                    // The script is written as UTF-8. cmd.exe reads the file in the console code
                    // page, so any non-ASCII characters in the paths depend on that page.
                    Files.writeString(batPath, bat,
                            StandardCharsets.UTF_8);

                    // The script is started and the app exits on the FX thread. Platform.exit
                    // makes JavaFX call stop, which shuts down the executors and Discord presence.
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
        // Drag offsets live in a two-element array because the lambdas can only capture
        // effectively final locals, yet the values must change on every press.
        header.setOnMousePressed(ev -> { dragOffset[0] = ev.getSceneX(); dragOffset[1] = ev.getSceneY(); });
        header.setOnMouseDragged(ev -> {
            dialog.setX(ev.getScreenX() - dragOffset[0]);
            dialog.setY(ev.getScreenY() - dragOffset[1]);
        });

        // Centering happens after show because the dialog's width and height are known only once
        // it is laid out. If the owner is not showing yet, the dialog stays where the platform
        // placed it.
        dialog.show();
        if (owner.isShowing()) {
            dialog.setX(owner.getX() + (owner.getWidth()  - dialog.getWidth())  / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - dialog.getHeight()) / 2);
        }
    }

    // ============================================================
    // APP START
    // ============================================================
    @Override
    public void start(Stage stage) {
        // The steps run in this order: fonts, then config, then forced language and theme, then
        // the palette, so that the splash and every builder after it see the final colors. The
        // work below runs through the splash's callback, and the UI is built only in the finish
        // continuation.
        primaryStage = stage;
        UiFonts.load();
        cfg = Models.loadConfig();
        // Only "pl" or "en" in any case overrides the saved language; any other value of the
        // luma.language property is ignored.
        String forcedLanguage = System.getProperty("luma.language", "");
        if ("pl".equalsIgnoreCase(forcedLanguage) || "en".equalsIgnoreCase(forcedLanguage)) {
            cfg.language = forcedLanguage.toLowerCase(Locale.ROOT);
        }
        String forcedTheme = System.getProperty("luma.theme", "");
        if (!forcedTheme.isBlank()) {
            cfg.theme = UiTheme.normalize(forcedTheme);
        }
        // The palette must be refreshed before anything reads BG, CARD or the other palette
        // fields, or those builders would use the UiHelpers defaults.
        refreshPalette();
        // ── SPLASH SCREEN ──
        String accentColor = cfg.accentColor != null ? cfg.accentColor : "#a855f7";
        SplashScreen splash = new SplashScreen(accentColor, cfg.language);
        // The lambda receives a status consumer. Each message carries a progress value and a text
        // separated by a vertical bar, for example 0.1 with a loading message.
        splash.show(setStatus -> {

            setStatus.accept("0.1|Ładowanie konfiguracji...");

            // On a first run, or with an empty list, one default vanilla installation is created
            // and saved, so the lookup further down always finds at least one entry.
            if (cfg.installations == null || cfg.installations.isEmpty()) {
                cfg.installations = new ArrayList<>();
                cfg.installations.add(new Models.Installation("Luma Main", "1.21.4", Models.Engine.VANILLA));
                Models.saveConfig(cfg);
            }
            // Przywraca sesję Microsoft zapisaną z poprzedniego logowania, w przeciwnym razie logowanie offline.
            try {
                // A Microsoft session is restored only when both the access token and the UUID are
                // non-blank. Anything else, including an offline account whose token was cleared
                // to "", takes the offline branch.
                if (cfg.lastToken != null && !cfg.lastToken.isBlank()
                        && cfg.lastUuid != null && !cfg.lastUuid.isBlank()) {
                    // Wczytaj refreshToken - najpierw top-level, fallback na accounts[]
                    String savedRefresh = cfg.lastRefreshToken != null ? cfg.lastRefreshToken : "";
                    // When no top-level refresh token is stored, the first MICROSOFT account with
                    // the same username and a non-blank refresh token supplies it. If none exists,
                    // the session keeps an empty refresh token.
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
                    // The restored session is marked MICROSOFT and gets a fallback expiry of now
                    // plus 86,400,000 ms (one day) when none was stored.
                    session = new AuthService.PlayerSession(
                            cfg.username, cfg.lastUuid, cfg.lastToken,
                            savedRefresh, AuthService.AuthMode.MICROSOFT, expiresAt);
                } else {
                    // Offline login uses the saved username, or "Gracz" when none is saved.
                    session = AuthService.loginOffline(
                            cfg.username != null && !cfg.username.isBlank() ? cfg.username : "Gracz");
                }
            } catch (Exception ex) {
                // Any failure while restoring, such as an invalid saved nick, falls back to an
                // offline "Gracz" session so that the UI builders always have a session.
                session = AuthService.loginOffline("Gracz");
            }

            setStatus.accept("0.5|Budowanie interfejsu...");

            // Everything inside runs on the FX thread after the splash has finished, which window
            // and node construction requires.
            splash.finish(() -> Platform.runLater(() -> {

                // The installation is chosen by its saved name, or the first one is used. The
                // chosen name is written back and saved, so a stale selectedInstallationName is
                // corrected on the next start.
                activeInstall = cfg.installations.stream()
                        .filter(i -> i.name.equals(cfg.selectedInstallationName))
                        .findFirst()
                        .orElse(cfg.installations.get(0));
                cfg.selectedInstallationName = activeInstall.name;
                Models.saveConfig(cfg);

                // The presence is set before the connection starts, so the first status sent
                // already has the player and installation.
                if (cfg.discordRpc) { updateDiscordPresence(false); rpc.start(); }

                // The update check runs in the background while the window is being built. If its
                // dialog arrives before the stage is showing, it is not centered on the stage.
                checkForUpdates(stage);
                // initStyle must be called before the stage is first shown; JavaFX rejects it
                // afterwards, which is why it sits before stage.show.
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
                // The order of this call defines the view indices used by showView and the
                // navigation buttons.
                contentArea.getChildren().addAll(homeWrapper, modsWrapper, settingsWrapper, historyWrapper, profileWrapper, skinsWrapper, todoWrapper, serversWrapper, versionsWrapper);

                VBox rightColMain = new VBox(buildTopBar(stage), contentArea);
                VBox.setVgrow(contentArea, Priority.ALWAYS);
                HBox.setHgrow(rightColMain, Priority.ALWAYS);
                mainLayout.getChildren().add(rightColMain);

                windowRoot.setCenter(mainLayout);

                // Warstwy overlay
                authOverlay    = buildAuthOverlay();
                // The overlays are built after the panels because their handlers write to
                // playStatus, which the home panel creates.
                modalOverlay   = buildModalOverlay();
                addAccountOverlay = buildAddAccountOverlay();

                // A color chosen in the custom picker is saved and reapplied at once; closing the
                // picker does nothing more.
                modernColorPicker = new ModernColorPicker(
                        hex -> { cfg.setAccentColor(hex); Models.saveConfig(cfg); applyTheme(); },
                        ()  -> { /* closed */ }
                );

                // StackPane paints later children on top, so the overlays cover the window root
                // and the color picker sits above everything else. startParticles later inserts
                // its canvas at index 1.
                rootStack = new StackPane(windowRoot, authOverlay, modalOverlay, addAccountOverlay,  modernColorPicker.getOverlay());

                Scene scene = new Scene(rootStack, 1200, 720);
                stage.setMinWidth(980);
                stage.setMinHeight(600);
                stage.setWidth(1200);
                stage.setHeight(720);

                // The static stylesheet from resources is added first. The generated sheet goes
                // after it, and applyTheme later replaces it at that same position.
                scene.getStylesheets().add(Objects.requireNonNull(getClass().getResource("/pl/tellanex/style.css")).toExternalForm());
                dynamicStyleUri = buildDynamicCss(accent());
                scene.getStylesheets().add(dynamicStyleUri);

                primaryScene = scene;
                stage.setScene(scene);

                // Resize handling is installed on the whole scene because the undecorated stage
                // has no native borders.
                enableWindowResize(stage, scene);

                applyTheme();
                UiAssets.applyApplicationIcons(stage);
                stage.show();

                // The listener reacts only to the accentColor property. It posts the refresh
                // through runLater, so a change made off the FX thread still updates nodes on the
                // FX thread.
                cfg.addPropertyChangeListener(evt -> {
                    if ("accentColor".equals(evt.getPropertyName())) {
                        Platform.runLater(() -> {
                            applyTheme();
                            refreshInstallList();
                            refreshAccounts();
                        });
                    }
                });
                // The home view is shown first. A null showParticles counts as enabled, so
                // first-run users get the snow effect.
                showView(0);
                if (cfg.showParticles == null || cfg.showParticles) startParticles();

            }));
        });
    }

    // ============================================================
    // TOP BAR
    // ============================================================
    private HBox buildTopBar(Stage stage) {
        // A 48-pixel bar: dragging it moves the window, double-clicking it with the primary button
        // toggles maximize, and its controls on the right switch language, open views and handle
        // the window.
        HBox top = new HBox(8);
        top.setPrefHeight(48); top.setMinHeight(48);
        top.setPadding(new Insets(0, 10, 0, 24));
        top.setAlignment(Pos.CENTER_LEFT);
        top.getStyleClass().add("luma-topbar");

        // Okno ładnie można przesuwać chwytając gdziekolwiek na pasku
        top.setOnMousePressed(e -> { xOff = e.getSceneX(); yOff = e.getSceneY(); });
        // The window is placed at the screen position minus the press offset, so the grabbed point
        // stays under the cursor.
        top.setOnMouseDragged(e -> { stage.setX(e.getScreenX()-xOff); stage.setY(e.getScreenY()-yOff); });
        // Only a primary-button double click toggles maximize; a single click or a right click
        // does nothing here.
        top.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY)
                stage.setMaximized(!stage.isMaximized());
        });

        topbarTitleLabel = lbl("LumaClient", 13, TEXT, true);
        topbarVersionLabel   = lbl("Wersja 5.0.0", 10, TEXT3, false);

        languageButton = new Button();
        languageButton.setPrefSize(38, 32); languageButton.setMinSize(38, 32);
        updateLanguageButton();
        // The language flips between pl and en, is saved, and then the whole UI is rebuilt by
        // applyTheme, which also reapplies translations.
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
        // Two inline styles are swapped on focus. The focused style embeds the accent as it was
        // when the bar was built; applyTheme does not rebuild the top bar.
        String unfocusedTopSearch = "-fx-background-color: rgba(255, 255, 255, 0.06); -fx-text-fill: #ffffff; -fx-prompt-text-fill: #716b84;"
                + "-fx-border-color: rgba(255, 255, 255, 0.10); -fx-border-radius: 12; -fx-background-radius: 12; -fx-padding: 8 14; -fx-font-size: 12px;";
        String focusedTopSearch = "-fx-background-color: rgba(255, 255, 255, 0.08); -fx-text-fill: #ffffff; -fx-prompt-text-fill: #716b84;"
                + "-fx-border-color: " + accent() + "; -fx-border-radius: 12; -fx-background-radius: 12; -fx-padding: 8 14; -fx-font-size: 12px;"
                + "-fx-effect: dropshadow(gaussian, " + accent() + "44, 8, 0.3, 0, 0);";
        search.setStyle(unfocusedTopSearch);
        search.focusedProperty().addListener((o, ov, nv) -> search.setStyle(nv ? focusedTopSearch : unfocusedTopSearch));
        // Pressing Enter switches to the mods view only; the typed text is not passed to the mods
        // panel by this handler.
        search.setOnAction(e -> showView(1));

        Button gear = topSquareBtn("mdomz-settings");
        gear.setOnAction(e -> showView(2));

        Button prof = topSquareBtn("mdoal-face");
        prof.setOnAction(e -> showView(4));

        // Przyciski okna na skrajnym prawym końcu
        Button min   = winBtn("—", false); min.setOnAction(e -> stage.setIconified(true));
        Button max   = winBtn("□", false); max.setOnAction(e -> stage.setMaximized(!stage.isMaximized()));
        // stop shuts down the executors and Discord presence before exit, and System.exit also
        // ends non-daemon threads such as an update download still in progress.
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

    /**
     * Runs from applyTheme and from the top-bar builder, so it returns early until both the button
     * and the config exist.
     */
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

    /**
     * Draws a 24x16 flag on a canvas for the current language. Polish is white over red halves;
     * English is a blue field with white and red diagonals under a white and red upright cross,
     * all painted in that order so each layer covers the one below.
     */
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

    /**
     * Edge zones are 8 pixels wide on the right, bottom and left sides only, so the top edge stays
     * free for dragging the top bar. Resizing is disabled while maximized. The one-element arrays
     * carry state between the press, drag and release handlers.
     */
    private void enableWindowResize(Stage stage, Scene scene) {
        int border = 8;
        final boolean[] resizing = {false};
        final double[] start = {0, 0, 0, 0, 0};
        // resizeMode: 1 = prawa krawędź, 2 = dolna krawędź, 3 = prawy dolny róg, 4 = lewy dolny róg, 5 = lewa krawędź
        final int[] resizeMode = {0};

        scene.setOnMouseMoved(e -> {
            if (stage.isMaximized()) { scene.setCursor(Cursor.DEFAULT); return; }
            double x = e.getSceneX(), y = e.getSceneY();
            double w = scene.getWidth(), h = scene.getHeight();
            // The three flags are tested on every move; when the pointer is near both the bottom
            // and a side, the corner cursors come first.
            boolean r = x > w - border, b = y > h - border, l = x < border;
            if (r && b) scene.setCursor(Cursor.SE_RESIZE);
            else if (r) scene.setCursor(Cursor.E_RESIZE);
            else if (l && b) scene.setCursor(Cursor.SW_RESIZE);
            else if (b) scene.setCursor(Cursor.S_RESIZE);
            else if (l) scene.setCursor(Cursor.W_RESIZE);
            else scene.setCursor(Cursor.DEFAULT);
        });
        scene.setOnMousePressed(e -> {
            if (stage.isMaximized()) return;
            double x = e.getSceneX(), y = e.getSceneY();
            double w = scene.getWidth(), h = scene.getHeight();
            boolean r = x > w - border, b = y > h - border, l = x < border;
            // The checks run corner-first, matching the cursor logic, so a press in the
            // bottom-right 8x8 area resizes both width and height.
            if (r && b) { resizing[0] = true; resizeMode[0] = 3; }
            else if (r) { resizing[0] = true; resizeMode[0] = 1; }
            else if (l && b) { resizing[0] = true; resizeMode[0] = 4; }
            else if (b) { resizing[0] = true; resizeMode[0] = 2; }
            else if (l) { resizing[0] = true; resizeMode[0] = 5; }
            else { resizing[0] = false; resizeMode[0] = 0; }

            // The start pointer position, the size and the left X are captured once per press.
            // Every drag step works from these values, so rounding does not build up over many
            // small moves.
            if (resizing[0]) {
                start[0] = e.getScreenX(); start[1] = e.getScreenY();
                start[2] = stage.getWidth(); start[3] = stage.getHeight(); start[4] = stage.getX();
            }
        });
        scene.setOnMouseDragged(e -> {
            if (!resizing[0] || stage.isMaximized()) return;
            double dx = e.getScreenX() - start[0], dy = e.getScreenY() - start[1];
            // Each size is clamped to the stage minimum (980x600 as set in start) so dragging past
            // it stops shrinking the window.
            switch (resizeMode[0]) {
                case 1: stage.setWidth(Math.max(stage.getMinWidth(), start[2] + dx)); break;
                case 2: stage.setHeight(Math.max(stage.getMinHeight(), start[3] + dy)); break;
                case 3: stage.setWidth(Math.max(stage.getMinWidth(), start[2] + dx));
                    stage.setHeight(Math.max(stage.getMinHeight(), start[3] + dy)); break;
                case 4: stage.setHeight(Math.max(stage.getMinHeight(), start[3] + dy)); // dalej jak lewa krawędź
                // On the left edge the right edge must stay fixed. For example, a width of 1200 at
                // x 100 dragged 50 pixels left (dx -50) gives w 1250 and x 100 + 1200 - 1250 = 50.
                case 5: double w = Math.max(stage.getMinWidth(), start[2] - dx);
                    stage.setX(start[4] + start[2] - w); stage.setWidth(w); break;
            }
        });
        // Releasing anywhere ends the resize and resets the cursor, even if the pointer has left
        // the edge zone.
        scene.setOnMouseReleased(e -> { resizing[0] = false; resizeMode[0] = 0; scene.setCursor(Cursor.DEFAULT); });
    }

    /**
     * Aktualizuje kolor logo żeby pasował do akcentu użytkownika.
     * Każdy piksel dostaje kolor akcentu, a jego krycie wynika z jasności
     * i przezroczystości piksela oryginału; prawie ciemne piksele stają się przezroczyste.
     */
    private void applyLogoColor(ImageView iv, String hexColor) {
        // The logo resource is reloaded on every call, so the tint always starts from the untinted
        // original rather than from the image already in iv. For example, an opaque mid-gray pixel
        // (0.5 luminance) gets accent color with alpha 0.55, while pure black falls below 0.02 and
        // becomes transparent.
        if (iv == null) return;
        try {
            Color ac = Color.web(hexColor);
            InputStream stream = getClass()
                    .getResourceAsStream("/pl/tellanex/logo.png");
            if (stream == null) return;

            Image original = new Image(stream);
            int W = (int) original.getWidth();
            int H = (int) original.getHeight();
            PixelReader pr = original.getPixelReader();
            WritableImage colored =
                    new WritableImage(W, H);
            PixelWriter pw = colored.getPixelWriter();

            // The accent is converted to 0–255 integers and divided back when each pixel is
            // written, so all pixels share one fixed color and only their alpha varies.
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

    // Builds the left-hand sidebar of the app.
    // It contains the LumaClient logo and name at the top,
    // then the main navigation buttons (Home, Mods, My server, Settings),
    // and a player box at the bottom showing the logged-in user's avatar, name, and account status.
    private VBox buildSidebar() {
        // The list is cleared because applyTheme builds a new sidebar; without this, showView
        // would keep styling the buttons of sidebars that are no longer shown, and the list would
        // grow on every theme change.
        sideNavBtns.clear();
        VBox sb = new VBox();
        sidebarVBox = sb;
        sb.setPrefWidth(192); sb.setMinWidth(192); sb.setMaxWidth(192);
        sb.getStyleClass().add("luma-sidebar");

        logoImageView = new ImageView();
        try {
            InputStream s = getClass().getResourceAsStream("/pl/tellanex/logo.png");
            if (s != null) logoImageView.setImage(new Image(s));
        } catch (Exception ignored) {}
        logoImageView.setFitWidth(26); logoImageView.setFitHeight(26);
        logoImageView.setPreserveRatio(true); logoImageView.setSmooth(true);
        applyLogoColor(logoImageView, accent());
        StackPane logoBox = new StackPane(logoImageView);
        logoBox.setPrefSize(38, 38); logoBox.setMinSize(38, 38);
        logoBox.setStyle("-fx-background-color:" + dimOf(accent()) + ";-fx-background-radius:10;-fx-border-color:" + accent() + "55;-fx-border-radius:10;");
        HBox brand = new HBox(10, logoBox, lbl("LumaClient", 15, TEXT, true));
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.setPadding(new Insets(22, 16, 20, 18));

        VBox nav = new VBox(6);
        nav.setPadding(new Insets(0, 12, 0, 12));
        VBox.setVgrow(nav, Priority.ALWAYS);
        // Each button carries the contentArea index it opens, so the order in the sidebar, with
        // servers 7 before tasks 6, can differ from the panel order without breaking showView.
        nav.getChildren().addAll(
            sideNavBtn("mdoal-home", "Dom",        0),
            sideNavBtn("mdoal-extension", "Modyfikacje", 1),
            sideNavBtn("mdomz-play_arrow", "Mój serwer",7),
            sideNavBtn(UiIcons.TODO, "Zadania", 6),
            sideNavBtn("mdomz-settings", "Ustawienia", 2)
        );

        VBox playerBox = new VBox(0);
        playerBox.getStyleClass().add("luma-sidebar-playerbox");
        playerBox.setPadding(new Insets(10, 12, 10, 12));
        playerBox.setCursor(Cursor.HAND);
        // Clicking anywhere in the player box opens the profile view at index 4.
        playerBox.setOnMouseClicked(e -> showView(4));
        // The hover fades the background from transparent to the border color over 0.3 seconds
        // instead of switching it at once.
        installHoverBg(playerBox, Color.TRANSPARENT, Color.web(BORDER));
        VBox.setMargin(playerBox, new Insets(0, 12, 14, 12));

        sidebarDot = new Circle(17); sidebarDot.getStyleClass().add("luma-accent-avatar");
        // Reads session.username directly, so this method must not run before start has assigned a
        // session.
        sidebarInitials = lbl(initials(session.username), 12, "white", true);
        sidebarSkinIv = new ImageView(); sidebarSkinIv.setFitWidth(34); sidebarSkinIv.setFitHeight(34);
        sidebarSkinIv.setPreserveRatio(false); sidebarSkinIv.setVisible(false);
        sidebarSkinIv.setClip(new Circle(17, 17, 17));
        avatarGlowEffect = new javafx.scene.effect.DropShadow(10, Color.web(accent()));
        avatarGlowEffect.setSpread(0.12);
        StackPane avatarStack = new StackPane(sidebarDot, sidebarInitials, sidebarSkinIv);
        avatarStack.setPrefSize(34, 34); avatarStack.setMaxSize(34, 34);
        avatarStack.setEffect(avatarGlowEffect);
        // The initials label shows first and is hidden once a head image loads; for Microsoft
        // accounts that load is asynchronous.
        loadPlayerHead(session, sidebarSkinIv, sidebarInitials);

        sidebarUsername = lbl(session.username, 13, TEXT, true);
        // Any mode other than OFFLINE is labeled premium here; updateSessionDisplay later rewrites
        // this text in the chosen language.
        sidebarSubText  = lbl(session.mode == AuthService.AuthMode.OFFLINE ? "Konto offline" : "Konto premium", 10, TEXT2, false);
        VBox nameBox = new VBox(1, sidebarUsername, sidebarSubText);
        nameBox.setAlignment(Pos.CENTER_LEFT);
        HBox playerRow = new HBox(10, avatarStack, nameBox);
        playerRow.setAlignment(Pos.CENTER_LEFT);
        playerBox.getChildren().add(playerRow);

        GrassBlockView grassBlock = new GrassBlockView();
        VBox.setMargin(grassBlock, new Insets(0, 12, 6, 12));
        sb.getChildren().addAll(brand, nav, grassBlock, playerBox);
        return sb;
    }

    /**
     * The index is kept in userData for showView. The hover handlers return early for the active
     * view so they do not undo the active styling that showView applies.
     */
    private Button sideNavBtn(String iconLiteral, String text, int idx) {
        Button b = new Button();
        b.setMaxWidth(Double.MAX_VALUE);
        b.setUserData(idx);
        b.setAlignment(Pos.CENTER_LEFT);
        b.getStyleClass().add("luma-sidebar-nav");
        FontIcon icon = UiIcons.icon(iconLiteral, 17, TEXT2);
        Label label  = lbl(text, 13, TEXT2, false);
        HBox g = new HBox(10, icon, label);
        g.setPadding(new Insets(6, 0, 6, 2));
        g.setAlignment(Pos.CENTER_LEFT);
        b.setGraphic(g);
        b.setOnMouseEntered(e -> {
            if (activeViewIdx == idx) return;
            String ac = accent();
            javafx.scene.effect.DropShadow glow = new javafx.scene.effect.DropShadow(10, Color.web(ac));
            glow.setSpread(0.15);
            icon.setIconColor(Color.web(ac));
            icon.setEffect(glow);
            label.setTextFill(Color.web(TEXT));
            b.setStyle("-fx-background-color:" + dimOf(ac) + ";-fx-background-radius:10px;-fx-cursor:hand;-fx-border-color:" + ac + "44;-fx-border-radius:10px;-fx-border-width:1px;");
        });
        b.setOnMouseExited(e -> {
            if (activeViewIdx == idx) return;
            icon.setIconColor(Color.web(TEXT2));
            icon.setEffect(null);
            label.setTextFill(Color.web(TEXT2));
            b.setStyle("-fx-background-color:transparent;-fx-background-radius:10px;-fx-cursor:hand;");
        });
        b.setOnAction(e -> showView(idx));
        sideNavBtns.add(b);
        return b;
    }


    /**
     * Builds the home view: a hero area with a greeting, the Play button, an installation picker
     * and shortcut tiles over a drawn scene, then a lower row holding a news card that swaps with
     * the launch console, next to a quick-actions card, all inside one scroll pane.
     */
    private VBox buildHomePanel() {
        VBox home = new VBox(0);
        home.setStyle("-fx-background-color:transparent;");

        // The accent is read once for the accent bars; applyTheme rebuilds this whole panel, so a
        // changed accent shows up after the rebuild.
        String acH = accent();

        // ══════════════════════════════════════════════════════════
        // HERO SECTION
        // ══════════════════════════════════════════════════════════

        // Background: Minecraft scene behind a dark overlay so UI stays readable
        HeroScene heroArt = new HeroScene();

        Region heroShade = new Region();
        heroShade.setMouseTransparent(true);
        // Two stacked gradients fade the scene from an almost opaque background on the left and at
        // the bottom toward transparent, keeping the text readable on the left side.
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
        // The status line hides itself when its text is blank or equals the idle text in either
        // language, so setting "Gotowy do gry" after the game exits makes it disappear.
        playStatus.textProperty().addListener((o,ov,nv) -> {
            boolean show = nv != null && !nv.isBlank() && !nv.equalsIgnoreCase("Gotowy do gry") && !nv.equalsIgnoreCase("Ready to play");
            playStatus.setVisible(show); playStatus.setManaged(show);
        });

        playProg = new ProgressBar(0);
        playProg.setPrefHeight(6);
        playProg.setMaxWidth(460);
        playProg.setVisible(false); playProg.setManaged(false);
        // Managed follows visible, so a hidden bar takes no space in the hero layout.
        playProg.visibleProperty().addListener((o,ov,nv) -> playProg.setManaged(nv));

        // Big "Graj" button
        bigPlay = accentBtn("▶    Graj");
        bigPlay.setPrefSize(160, 48); bigPlay.setMinSize(160, 48);
        bigPlay.setStyle("-fx-cursor:hand;-fx-font-size:16px;-fx-font-weight:bold;-fx-background-radius:12;");
        // updatePlayButton posts its work through runLater, so the label and action are applied
        // after this builder returns.
        updatePlayButton();

        // Version selector button (clickable → opens the installations view)
        verCombo = new ComboBox<>();
        // Shows the active installation name with a down-arrow glyph. syncVerCombo rewrites it
        // whenever the selection changes.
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
        // Clicking the picker opens the versions view at index 8, where installations are chosen.
        verSelectBtn.setOnAction(e -> showView(8));

        // Fills the off-screen combo and the label from cfg.installations and activeInstall.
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
        // Two tiles both open view 7. The tile row sits 14 pixels under the play row.
        VBox.setMargin(tilesRow, new Insets(14, 0, 0, 0));

        VBox heroContent = new VBox(0, topText, playRow, playStatus, playProg, tilesRow);
        heroContent.setPadding(new Insets(26, 32, 28, 32));

        StackPane hero = new StackPane(heroArt, heroShade, heroContent);
        hero.setPrefHeight(340);
        hero.setMinHeight(315);
        StackPane.setAlignment(heroContent, Pos.TOP_LEFT);
        // Background covers entire hero
        heroArt.setManaged(false);
        // The scene is unmanaged and bound to the hero's size, so it fills the hero without its
        // own preferred size changing the hero's layout.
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
        // Opens the changelog page in the system browser through the application's host services.
        viewAll.setOnMouseClicked(e -> getHostServices().showDocument("https://launcher-site.example/changelog.html"));
        HBox newsHead = new HBox(10, newsBar, lbl("Najnowsze o kliencie", 15, TEXT, true), newsSp, viewAll);
        newsHead.setAlignment(Pos.CENTER_LEFT);

        // Card body: thumbnail (left) + description (right)
        HeroScene thumb = new HeroScene();
        // A second drawn scene, fixed at 240x135 and clipped to rounded corners, serves as the
        // news thumbnail.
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
        // The console card swaps places with the news card; onPlay shows it and the "✕ Newsy"
        // button hides it again.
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
        // Only visibility and layout participation change, so the console text stays in place for
        // the next time it is shown.
        hideConsole.setOnAction(ev -> {
            consolePane.setVisible(false); consolePane.setManaged(false);
            newsPane.setVisible(true);  newsPane.setManaged(true);
        });
        consoleTitleRow.getChildren().addAll(consoleTitle, analyzeBtn, hideConsole);
        // Receives batched lines from drainConsoleLogs, which trims its start once it passes
        // MAX_CONSOLE_CHARS.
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

        // The whole console text is sent for analysis. A blank log shows a hint and sends nothing.
        // Otherwise the call runs on its own thread, and the button stays disabled until the
        // result or the error text arrives on the FX thread.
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
                    // The configured language is passed along with the log text; the call blocks
                    // the LumaAI thread, not the UI.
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
        // News and console share one StackPane, and only one is visible and managed at a time.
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
        // Opening the folder runs on a new thread because Desktop.open can block; on failure the
        // status shows the folder path instead. Clearing the cache runs on the FX thread: paths
        // are sorted in reverse order so files come before their parent folders, the cache folder
        // itself is kept, and single delete failures are skipped while the status still reports
        // success.
        quick.getChildren().addAll(qHead,
            quickAction("mdoal-folder_open", "Otwórz folder gry", () -> new Thread(() -> { try { Desktop.getDesktop().open(Models.GAME_DIR.toFile()); } catch(Exception ex){ Platform.runLater(() -> playStatus.setText("Otwórz: "+Models.GAME_DIR)); } }).start()),
            quickAction("mdomz-play_arrow",   "Menedżer serwera (Mój serwer)",    () -> showView(7)),
            quickAction("mdoal-face",   "Studio skinów i peleryn",      () -> showView(5)),
            quickAction("mdoal-delete_outline", "Wyczyść pamięć podręczną",      () -> { try { Path cacheDir = Models.GAME_DIR.resolve("cache"); if (Files.exists(cacheDir)) { try(Stream<Path> stream = Files.walk(cacheDir)) { stream.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(cacheDir)).forEach(p -> { try { Files.deleteIfExists(p); } catch(Exception ignored){} }); } } playStatus.setText("✓ Pamięć podręczna została wyczyszczona"); } catch(Exception ex) { playStatus.setText("✕ Nie udało się wyczyścić pamięci: " + ex.getMessage()); } })
        );

        // ── Bottom row: news (left, growing) + quick actions (right, fixed) ──
        HBox bottomRow = new HBox(14, leftStack, quick);
        bottomRow.setAlignment(Pos.TOP_LEFT);
        bottomRow.setPadding(new Insets(8, 24, 16, 24));
        VBox.setVgrow(bottomRow, Priority.ALWAYS);

        // ScrollPane so all content scrolls if window is too small
        ScrollPane homeSp = new ScrollPane();
        homeScroll = homeSp;
        // Fit-to-height lets the lower row stretch to fill a tall window, while the scroll pane
        // still scrolls when the window is smaller than the content.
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
        // The panel receives suppliers and callbacks, not copies: it reads activeInstall through a
        // supplier, selects through selectInstallation followed by syncVerCombo, launches through
        // onPlay, and goes back to home with view 0.
        versionsPanel = new VersionsPanel(cfg,
            () -> activeInstall,
            inst -> {selectInstallation(inst);syncVerCombo();},
            inst -> onPlay(inst),
            () -> showView(0));
        return versionsPanel.build();
    }

    /** Aktualizuje przycisk GRAJ/ZATRZYMAJ na panelu Home zgodnie z aktualnym stanem gry i akcentem. */
    private void updatePlayButton() {
        // Returns early until the home panel exists. Otherwise it switches the label, red or
        // accent styling and click action between Stop and Play according to gameRunning, choosing
        // English or Polish text from cfg.language. The base-text property always holds the Polish
        // label.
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
                // Stop only asks the engine to end the game; gameRunning and the button are reset
                // later by the engine's exit callback.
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
                // Play falls back to the first installation when none is active. With an empty
                // list it only shows a hint, and onPlay is never reached.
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
        // A tiny preferred width combined with ALWAYS grow makes the row share its space among the
        // four tiles almost evenly, whatever the length of their text.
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

    /**
     * The label is updated even when the combo is missing. The combo is refilled from
     * cfg.installations and given the active name, or null when nothing is active.
     */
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
        // Reads my_servers.txt from the game folder as trimmed, non-empty lines. A missing file or
        // any read error gives an empty list, and the returned list is a mutable ArrayList.
        try {
            Path f = Models.GAME_DIR.resolve("my_servers.txt");
            if (Files.exists(f))
                return new ArrayList<>(Files.readAllLines(f, StandardCharsets.UTF_8).stream()
                        .map(String::trim).filter(s -> !s.isEmpty()).toList());
        } catch (Exception ignored) {}
        return new ArrayList<>();
    }

    /**
     * Creates the game folder if needed and writes one entry per line as UTF-8; failures are
     * ignored.
     */
    private void saveServers(List<String> list) {
        try {
            Files.createDirectories(Models.GAME_DIR);
            Files.write(Models.GAME_DIR.resolve("my_servers.txt"), list, StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /**
     * Splits "host:port" at the first colon only. For example, "example.net:25570" gives host
     * example.net and port 25570, while "example.net" alone gives port 25565. Both values go into
     * cfg, and doLaunch passes them to the engine and then clears them.
     */
    private void quickJoin(String addr) {
        addr = addr == null ? "" : addr.trim();
        if (addr.isBlank()) return;
        // Wybierz aktualną instalację lub pierwszą z listy
        if (activeInstall == null && !cfg.installations.isEmpty())
            activeInstall = cfg.installations.get(0);
        if (activeInstall == null) {
            // With no installation at all, the home view opens with an error hint instead of
            // launching.
            playStatus.setText("✕ Brak instalacji — najpierw utwórz instancję.");
            showView(0);
            return;
        }
        String[] parts = addr.split(":", 2);
        cfg.quickJoinHost = parts[0];
        cfg.quickJoinPort = parts.length > 1 ? parts[1] : "25565";
        showView(0);
        onPlay(activeInstall);
    }

    // ── Panel Serwery — lokalne serwery gracza ────────────────────────────────

    private Node buildServersPanel() {
        return new LocalServerPanel(
                this::accent,
                () -> activeInstall != null ? activeInstall.version : "1.21.4",
                this::quickJoin,
                () -> cfg.language).build();
    }





    private void refreshInstallList() {
        if (versionsPanel != null) versionsPanel.refresh();
        syncVerCombo();
    }

    /**
     * A null installation or one not in cfg.installations is ignored. Otherwise the choice is
     * saved, the versions list, combo and mods panel are refreshed, and Discord presence is
     * updated; the status line is left alone during a launch.
     */
    private void selectInstallation(Models.Installation inst) {
        if (inst == null || !cfg.installations.contains(inst)) return;
        activeInstall = inst;
        cfg.selectedInstallationName = inst.name;
        Models.saveConfig(cfg);
        refreshInstallList();
        if (uiModsPanel != null) uiModsPanel.refresh();
        if (playStatus != null && !launching)
            playStatus.setText("Wybrano instalację: " + inst.name);
        updateDiscordPresence(launching);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LAUNCH FLOW
    // ─────────────────────────────────────────────────────────────────────────
    private void onPlay(Models.Installation inst) {
        // Ignored while a launch is in progress. It selects the installation, swaps the news card
        // for the console, and for Microsoft sessions refreshes the token before doLaunch runs;
        // offline sessions go straight to doLaunch.
        if (launching) return;
        selectInstallation(inst);
        launching = true;
        playStatus.setText("Inicjalizacja...");
        playProg.setVisible(true);
        playProg.setProgress(-1);
        consolePane.setVisible(true);
        consolePane.setManaged(true);
        if (newsPane != null) {
            newsPane.setVisible(false);
            newsPane.setManaged(false);
        }
        // The first console lines record the installation, engine and version, then the player,
        // RAM and auth mode, before any slower work starts.
        log("Uruchamianie: " + inst.name + " (" + inst.engineLabel() + " " + inst.version + ")");
        log("Gracz: " + session.username + " | RAM: " + cfg.ramMb + "MB | Tryb: " + session.mode);
        updateDiscordPresence(true);

        // RAM is read once here, so moving the slider during the token refresh does not change
        // this launch.
        int ram = cfg.ramMb;

        // ── AUTO-REFRESH TOKENA ──────────────────────────────────────────────
        // Dla kont Microsoft ensureValidSession zwraca wynik przez callback,
        // launch kontynuowany jest dopiero po otrzymaniu sesji
        if (session.mode == AuthService.AuthMode.MICROSOFT) {
            playStatus.setText("Odświeżanie sesji Microsoft...");
            log("[AUTH] Odświeżam token Minecraft...");
            // On success the fresh tokens, expiry, UUID and username are written both to the
            // top-level fields used at start and to the account entry with the same username, then
            // saved before launching with the new session.
            auth.ensureValidSession(session, freshSession -> {
                session = freshSession;
                cfg.lastToken = freshSession.accessToken;
                cfg.lastRefreshToken = freshSession.refreshToken;
                cfg.tokenExpiresAt = freshSession.expiresAtMs;
                cfg.lastUuid = freshSession.uuid;
                cfg.username = freshSession.username;
                if (cfg.accounts != null)
                    cfg.accounts.stream()
                            .filter(a -> a.username.equals(freshSession.username))
                            .findFirst()
                            .ifPresent(a -> {
                                a.token = freshSession.accessToken;
                                a.refreshToken = freshSession.refreshToken;
                                a.uuid = freshSession.uuid;
                                a.tokenExpiresAt = freshSession.expiresAtMs;
                            });
                Models.saveConfig(cfg);
                log("[AUTH] ✓ Token odświeżony, ważny do: "
                        + new SimpleDateFormat("HH:mm dd.MM").format(new Date(freshSession.expiresAtMs)));
                doLaunch(inst, freshSession, ram);
            }, errorMsg -> {
                // If the refresh fails but the current token has not expired, the launch goes
                // ahead with it; otherwise the launch ends here with a re-login hint and the guard
                // is cleared.
                log("[AUTH] ⚠ Nie udało się odświeżyć tokena: " + errorMsg);
                if (!session.isExpired()) {
                    log("[AUTH] Token jeszcze ważny — uruchamiam z obecnym.");
                    doLaunch(inst, session, ram);
                } else {
                    playProg.setVisible(false);
                    playStatus.setText("✕ Sesja wygasła — zaloguj się ponownie");
                    log("[AUTH] ✕ Token wygasł. Zaloguj się ponownie przez zakładkę Konta.");
                    launching = false;
                }
            });
        } else {
            doLaunch(inst, session, ram);
        }
    }

    private void doLaunch(Models.Installation inst, AuthService.PlayerSession s, int ram) {
        // The launch runs on the single worker thread. Every UI change inside goes through
        // Platform.runLater, while log is safe to call from here because it only queues text.
        exec.submit(() -> {
            try {
                Platform.runLater(() -> playStatus.setText("Sprawdzanie środowiska Java…"));
                // The Java runtime check fills the first 30 percent of the bar; for example, a
                // reported 0.5 shows 0.15.
                Path javaExe = JavaRuntimeManager.getJavaExeForMinecraft(inst.version,
                        (pct, msg) -> Platform.runLater(() -> {
                            playStatus.setText(msg);
                            playProg.setProgress(pct * 0.3);
                        })
                );
                log("[JRE] Używam: " + javaExe);
                Platform.runLater(() -> playProg.setProgress(0.3));

                // Zapisz ścieżkę JRE jako system property
                System.setProperty("luma.javaExe", javaExe.toString());

                // Engine progress fills the remaining 70 percent: a reported 0.5 shows 0.3 + 0.35
                // = 0.65. Status and log callbacks are routed to the FX thread and the console
                // queue.
                LauncherEngine eng = new LauncherEngine(
                        msg -> Platform.runLater(() -> playStatus.setText(msg)),
                        (pct, b) -> Platform.runLater(() -> playProg.setProgress(0.3 + pct * 0.7)),
                        line -> log(line)
                );
                eng.setJavaExe(javaExe);
                // Stored before the launch so the Stop button and updateSessionDisplay can reach
                // this engine while the game runs.
                activeEngine = eng;

                // ── OFFLINE SKIN ─────────────────────────────────────────────────
                // Jeśli gracz offline ma ustawiony skin, przekaż ścieżkę przez system property
                if (s.mode == AuthService.AuthMode.OFFLINE
                        && cfg.offlineSkinPath != null && !cfg.offlineSkinPath.isBlank()) {
                    // The property is set or cleared on every launch, so a skin path from an
                    // earlier offline account never carries over to a Microsoft launch or to an
                    // offline account without a skin.
                    System.setProperty("luma.offlineSkinPath", cfg.offlineSkinPath);
                } else {
                    System.clearProperty("luma.offlineSkinPath");
                }

                // ── ON GAME EXIT CALLBACK ────────────────────────────────────────
                eng.setOnGameExit(() -> Platform.runLater(() -> {
                    // When the game exits, the Play state, status, progress bar and presence are
                    // reset; the window comes back if it was hidden, and particles restart unless
                    // disabled.
                    gameRunning = false;
                    updatePlayButton();
                    launching = false;
                    playStatus.setText("Gotowy do gry");
                    playProg.setVisible(false);
                    updateDiscordPresence(false);
                    // Pokaż okno z powrotem jeśli było ukryte
                    if ("HIDE".equals(cfg.launchBehavior)) {
                        primaryStage.show();
                    }
                    // Wznów cząsteczki po zamknięciu gry
                    if (cfg.showParticles == null || cfg.showParticles) startParticles();
                }));
                // Particles stop while the game runs so the launcher stops redrawing the canvas
                // every frame.
                Platform.runLater(this::stopParticles);
                // ukryte okno nie może zamknąć aplikacji (JavaFX kończy ją, gdy znika ostatnie okno)
                if ("HIDE".equals(cfg.launchBehavior)) Platform.runLater(() -> { Platform.setImplicitExit(false); primaryStage.hide(); });

                // "1280x720" is split at x into 1280 and 720. A value that does not parse leaves
                // the engine's default size.
                if (cfg.resolution != null && cfg.resolution.contains("x")) {
                    var parts = cfg.resolution.split("x");
                    try {
                        eng.setWindowSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                    } catch (Exception ignored) {
                    }
                }
                // The window title includes the launcher version only when cfg.lumaClientEnabled
                // is true.
                eng.setWindowTitle(cfg.lumaClientEnabled
                        ? "Luma Client v5.0.0 — Minecraft " + inst.version
                        : "Minecraft " + inst.version);
                if (cfg.jvmArgs != null && !cfg.jvmArgs.isBlank())
                    eng.setExtraJvmArgs(cfg.jvmArgs);
                // Quick-join data is one-shot: it is handed to the engine, then cleared and saved,
                // so the next normal launch does not join that server again.
                if (cfg.quickJoinHost != null) {
                    eng.setQuickJoinHost(cfg.quickJoinHost);
                    eng.setQuickJoinPort(cfg.quickJoinPort != null ? cfg.quickJoinPort : "25565");
                    // Czyść dane szybkiego dołączania po uruchomieniu
                    cfg.quickJoinHost = null;
                    cfg.quickJoinPort = null;
                    Models.saveConfig(cfg);
                }
                eng.setConfig(cfg);
                // Launch settings are all applied to eng before this call. With the CLOSE behavior
                // the launcher shuts down right after it returns; otherwise the game is marked as
                // running and the guard is cleared.
                eng.launchGame(s, inst, ram);
                if ("CLOSE".equals(cfg.launchBehavior)) {
                    Platform.runLater(() -> {
                        stop();
                        Platform.exit();
                        System.exit(0);
                    });
                    return;
                }
                Platform.runLater(() -> {
                    gameRunning = true;
                    updatePlayButton();
                    playProg.setProgress(1.0);
                    playStatus.setText(UiLanguage.isEnglish(cfg != null ? cfg.language : "pl")
                            ? "✓ Launched!"
                            : "✓ Uruchomiono!");
                    launching = false;
                });

            } catch (Exception ex) {
                // Falls back to the exception class name when the message is null, so the status
                // never reads "✕ null".
                String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                Platform.runLater(() -> {
                    gameRunning = false;
                    updatePlayButton();
                    // A hidden launcher window is shown again so the user can see the error.
                    if ("HIDE".equals(cfg.launchBehavior)) primaryStage.show();
                    playProg.setVisible(false);
                    playStatus.setText("✕ " + msg);
                    log("[ERR] " + msg);
                    launching = false;
                });
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MODS
    // ─────────────────────────────────────────────────────────────────────────
    private void refreshMods() {
        // Only refreshes when the mods panel exists; showView calls this whenever view 1 opens.
        if (uiModsPanel != null) uiModsPanel.refresh();
    }

    private VBox buildUiModsPanel() {
        // The mods panel shares the worker and image executors, the HTTP client and the Modrinth
        // service, reads the active installation through a supplier, and gets the icon reader for
        // mod archives.
        uiModsPanel = new ModsPanel(cfg, exec, imgExec, http, modrinth,
                () -> activeInstall,
                msg -> Platform.runLater(() -> {
                    if (playStatus != null) playStatus.setText(msg);
                }),
                primaryStage,
                this::readIconFromZip);
        return uiModsPanel.build();
    }

    private VBox buildSettingsPanel() {
        String ac = accent();

        // The content is capped at 860 pixels wide and placed in a scroll pane at the end of this
        // method; every control saves cfg as soon as it changes.
        VBox p = new VBox(18);
        p.setPadding(new Insets(24, 32, 28, 32));
        p.setMaxWidth(860);
        p.setStyle("-fx-background-color: transparent;");

        // Cabecera (Header) de Ajustes
        Label title = lbl("Ustawienia", 22, TEXT, true);
        Label sub   = lbl("Dostosuj wydajność, wygląd i parametry gry.", 12, TEXT2, false);
        VBox headerLeft = new VBox(3, title, sub);
        Region headerSp = new Region(); HBox.setHgrow(headerSp, Priority.ALWAYS);
        Label autoSave = lbl("Zapis automatyczny ✓", 11, ac, true);
        autoSave.setPadding(new Insets(6, 12, 6, 12));
        autoSave.setStyle("-fx-background-color:" + dimOf(ac) + ";-fx-text-fill:" + ac + ";-fx-border-color:" + ac + "44;-fx-border-radius:20;-fx-background-radius:20;-fx-font-weight:bold;-fx-font-size:11px;");
        HBox header = new HBox(12, headerLeft, headerSp, autoSave);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 4, 0));
        p.getChildren().add(header);

        // =====================================================================
        // SECCIÓN 1: RENDIMIENTO Y MEMORIA (SLIDER RAM + FLAGS JVM)
        // =====================================================================
        p.getChildren().add(settingsSectionHeader("Wydajność i pamięć", "Optymalizacja silnika Java, RAM i garbage collectora"));

        VBox perfCard = settingsCard();

        // Slider de RAM con lectura numérica dinámica y saltos de 512MB
        HBox ramHdr = new HBox(10); ramHdr.setAlignment(Pos.CENTER_LEFT);
        Label ramTitle = lbl("Pamięć RAM", 13, TEXT, true);
        Label ramDesc  = lbl("Przydział pamięci RAM dla procesu gry Minecraft.", 11, TEXT3, false);
        VBox ramTitleBox = new VBox(2, ramTitle, ramDesc);
        HBox.setHgrow(ramTitleBox, Priority.ALWAYS);
        
        // Shows the saved RAM with ramLabel, for example 4096 as "4.0 GB" (the decimal mark
        // follows the default locale).
        ramValLabel = lbl(ramLabel(cfg.ramMb), 13, ac, true);
        ramValLabel.setPadding(new Insets(4, 12, 4, 12));
        ramValLabel.setStyle("-fx-background-color:" + dimOf(ac) + ";-fx-text-fill:" + ac + 
            ";-fx-font-size:13px;-fx-font-weight:bold;-fx-background-radius:14;" +
            "-fx-border-color:" + ac + "55;-fx-border-radius:14;-fx-border-width:1;");
        ramHdr.getChildren().addAll(ramTitleBox, ramValLabel);

        // The range is 1024 to 16384 MB; a saved value outside it is clamped by the Slider itself,
        // and the listener below then snaps it.
        Slider ramSlider = new Slider(1024, 16384, cfg.ramMb);
        // FIJANDO TICKS DE 512MB
        ramSlider.setMajorTickUnit(512);
        ramSlider.setSnapToTicks(false); // false para mover suave, pero aplicaremos el redondeo matemático en el listener
        ramSlider.setShowTickLabels(false);
        ramSlider.setShowTickMarks(false);
        ramSlider.setMaxWidth(Double.MAX_VALUE);
        ramSlider.setPrefHeight(28); // Altura general del contenedor tocable

        // Inyección de CSS (Data-URI) para el diseño circular del slider
        String sliderCss = 
            ".slider .track { " +
            "-fx-background-color: " + BORDER2 + "; " +
            "-fx-background-radius: 4; " +
            "-fx-pref-height: 6; " +
            "}" +
            ".slider .thumb { " +
            "-fx-background-color: " + CARD + "; " +
            "-fx-border-color: " + ac + "; " +
            "-fx-border-width: 2.5;  " +
            "-fx-border-radius: 50%; " +
            "-fx-background-radius: 50%; " +
            "-fx-pref-width: 20; " +
            "-fx-pref-height: 20;  " +
            "-fx-effect: dropshadow(gaussian, " + ac + ", 10, 0.4, 0, 0); " +
            "}" +
            ".slider .thumb:hover { " +
            "-fx-background-color: " + ac + "22; " +
            "-fx-scale-x: 1.15; " +
            "-fx-scale-y: 1.15; " +
            "}" +
            ".slider .thumb:pressed { " +
            "-fx-background-color: " + ac + "44; " +
            "-fx-scale-x: 1.25; " +
            "-fx-scale-y: 1.25; " +
            "}" +
            ".slider:focused .thumb { " +
            "-fx-border-color: " + ac + "; " +
            "}";
            
       // 1. Codifica el texto del CSS a Base64
       String cssDataUri = "data:text/css;base64," + 
       Base64.getEncoder().encodeToString(sliderCss.getBytes(StandardCharsets.UTF_8));
        
       // 2. Elimina cualquier hoja de estilo previa y añade el Data-URI
       ramSlider.getStylesheets().clear();
        // The slider's stylesheet is a base64 data URI built from the current palette and accent,
        // so only this slider gets the round thumb.
        ramSlider.getStylesheets().add(cssDataUri);

        // Botones de presets rápidos
        int[]   presets      = {2048, 4096, 6144, 8192, 12288, 16384};
        String[] presetLabels = {"2 GB","4 GB","6 GB","8 GB","12 GB","16 GB"};
        HBox presetRow = new HBox(8);
        presetRow.setAlignment(Pos.CENTER_LEFT);

        // A preset is shown active when it lies within 256 MB of the saved RAM. Because the slider
        // snaps to multiples of 512, this means an exact match: 4096 lights the 4 GB preset, while
        // 3584 lights none.
        Runnable refreshPresets = () -> {
            for (Node n : presetRow.getChildren()) {
                if (n instanceof Button btn) {
                    Object data = btn.getUserData();
                    if (data instanceof Integer iv) {
                        boolean active = Math.abs(cfg.ramMb - iv) < 256;
                        String bac = accent();
                        btn.setStyle("-fx-background-color:" + (active ? bac : CARD2) + 
                            ";-fx-text-fill:" + (active ? UiTheme.contrastText(bac) : TEXT2) + 
                            ";-fx-font-size:11px;-fx-cursor:hand;-fx-background-radius:8;" +
                            "-fx-padding:5 14;-fx-border-color:" + (active ? bac : BORDER2) +
                            ";-fx-border-radius:8;-fx-border-width:1;" +
                            (active ? "-fx-effect:dropshadow(gaussian," + bac + ",8,0.3,0,0);" : ""));
                    }
                }
            }
        };

        // Al mover el slider se redondea a múltiplos de 512MB
        ramSlider.valueProperty().addListener((obs, ov, nv) -> {
            // The value is rounded to the nearest 512 and clamped to 1024–16384; for example, 3000
            // / 512 = 5.86 rounds to 6, giving 3072. Every change is saved, including each step of
            // a drag.
            int snapped = (int)(Math.round(nv.doubleValue() / 512.0) * 512L); // Saltos de 512 MB
            snapped = Math.max(1024, Math.min(16384, snapped)); // Limite seguro
            
            String bac = accent();
            ramValLabel.setText(ramLabel(snapped));
            ramValLabel.setStyle("-fx-background-color:" + dimOf(bac) + ";-fx-text-fill:" + bac + 
                ";-fx-font-size:13px;-fx-font-weight:bold;-fx-background-radius:14;" +
                "-fx-border-color:" + bac + "55;-fx-border-radius:14;-fx-border-width:1;");
            cfg.ramMb = snapped;
            Models.saveConfig(cfg);
            refreshPresets.run();
        });

        // A preset button only moves the slider, so saving, the label and the preset highlight all
        // go through the slider listener.
        for (int i = 0; i < presets.length; i++) {
            int pval = presets[i]; String plbl = presetLabels[i];
            Button pb = new Button(plbl);
            pb.setUserData(pval); // Asignación directa del valor entero exacto a los botones
            pb.setOnAction(e -> ramSlider.setValue(pval)); 
            presetRow.getChildren().add(pb);
        }
        refreshPresets.run();

        // Sección de Flags JVM
        Label jvmTitle = lbl("Flagi JVM (zaawansowane)", 13, TEXT, true);
        Label jvmDesc  = lbl("Optymalizacja silnika Java i odśmiecacza pamięci (GC).", 11, TEXT3, false);
        VBox jvmTitleBox = new VBox(2, jvmTitle, jvmDesc);

        TextArea jvmField = new TextArea(cfg.jvmArgs != null ? cfg.jvmArgs : "");
        jvmField.setPromptText("np. -XX:+UseZGC lub pozostaw puste");
        jvmField.setPrefRowCount(2);
        jvmField.setWrapText(true);
        jvmField.setStyle("-fx-control-inner-background:" + CARD2 + ";-fx-text-fill:" + TEXT +
            ";-fx-prompt-text-fill:" + TEXT3 + ";-fx-border-color:" + BORDER2 +
            ";-fx-border-radius:8;-fx-background-radius:8;-fx-font-family:Consolas;" +
            "-fx-font-size:11px;");
        // Saved on every keystroke. A blank field is stored as null, so doLaunch passes no extra
        // JVM arguments.
        jvmField.textProperty().addListener((o, ov, nv) -> { 
            cfg.jvmArgs = nv.trim().isEmpty() ? null : nv.trim(); 
            Models.saveConfig(cfg); 
        });

        // BOTONES RÁPIDOS JVM QUE RELLENAN EL TEXTAREA
        HBox presetBtns = new HBox(8);
        presetBtns.setAlignment(Pos.CENTER_LEFT);
        
        // Nazwy i wartości presetów jako dwie równoległe tablice
        String[] presetNames = {"Flagi Aikara", "ZGC", "Ulepszony G1GC", "Wyczyść"};
        // Parallel to presetNames by index. The last entry is empty, so "Wyczyść" empties the
        // field, and the listener then stores null.
        String[] presetValues = {
            "-XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200 -XX:+UnlockExperimentalVMOptions -XX:+DisableExplicitGC -XX:+AlwaysPreTouch -XX:G1NewSizePercent=30 -XX:G1MaxNewSizePercent=40 -XX:G1HeapRegionSize=8M -XX:G1ReservePercent=20 -XX:G1HeapWastePercent=5 -XX:G1MixedGCCountTarget=4 -XX:InitiatingHeapOccupancyPercent=15 -XX:G1MixedGCLiveThresholdPercent=90 -XX:SurvivorRatio=32 -XX:+PerfDisableSharedMem -XX:MaxTenuringThreshold=1",
            "-XX:+UseZGC -XX:+ZUncommit -XX:ZUncommitDelay=30",
            "-XX:+UseG1GC -XX:MaxGCPauseMillis=50 -XX:+UseStringDeduplication",
            ""
        };
        
        for (int i = 0; i < presetNames.length; i++) {
            String pval = presetValues[i]; 
            String pname = presetNames[i];
            Button pb = new Button(pname);
            // The clear button is recognised by its Polish name and given neutral colors instead
            // of the accent colors.
            boolean isDel = pname.equals("Wyczyść");
            pb.setStyle(
                "-fx-background-color:" + (isDel ? CARD2 : dimOf(ac)) + ";" +
                "-fx-text-fill:" + (isDel ? TEXT3 : ac) + ";" +
                "-fx-font-size:10.5px;-fx-cursor:hand;-fx-background-radius:6;" +
                "-fx-padding:4 10;-fx-border-color:" + (isDel ? BORDER2 : ac + "44") + ";" +
                "-fx-border-radius:6;-fx-border-width:1;");
            // Setting the text fires the field's listener, which saves the value; the button
            // itself does not touch cfg.
            pb.setOnAction(e -> jvmField.setText(pval));
            presetBtns.getChildren().add(pb);
        }

        perfCard.getChildren().addAll(ramHdr, ramSlider, presetRow, 
            settingsDivider(), jvmTitleBox, presetBtns, jvmField);
        p.getChildren().add(perfCard);

        // =====================================================================
        // SECCIÓN 2: APARIENCIA
        // =====================================================================
        p.getChildren().add(settingsSectionHeader("Wygląd i personalizacja", "Motyw interfejsu, kolorystyka akcentów i opad śniegu"));

        VBox lookCard = settingsCard();

        // 1. Motyw
        Label themeTitle = lbl("Motyw interfejsu", 13, TEXT, true);
        Label themeDesc  = lbl("Wybierz styl kolorystyczny launchera.", 11, TEXT3, false);
        VBox themeTitleBox = new VBox(2, themeTitle, themeDesc);
        HBox themeChoices = new HBox(6);
        themeChoices.setAlignment(Pos.CENTER_LEFT);
        // Each option rebuilds the UI only when it differs from the current normalized theme.
        themeChoices.getChildren().addAll(
            buildThemeOption("black", "Czarny"),
            buildThemeOption("gray",  "Szary"),
            buildThemeOption("light", "Jasny")
        );

        // 2. Kolor akcentu
        Label accentTitle = lbl("Kolor akcentu", 13, TEXT, true);
        Label accentDesc  = lbl("Wybierz wiodący kolor z palety lub wskaż dowolny własny.", 11, TEXT3, false);
        VBox accentTitleBox = new VBox(2, accentTitle, accentDesc);
        accentPicker = buildAccentPicker();

        // 3. Padające płatki śniegu
        HBox bgRow = new HBox(12); bgRow.setAlignment(Pos.CENTER_LEFT);
        Label bgTitle = lbl("Padający śnieg w tle", 13, TEXT, true);
        Label bgDesc  = lbl("Nastrojowy, delikatny opad płatków śniegu w tle launchera.", 11, TEXT3, false);
        VBox bgTitleBox = new VBox(2, bgTitle, bgDesc);
        HBox.setHgrow(bgTitleBox, Priority.ALWAYS);
        
        // A null setting counts as enabled, matching start and doLaunch.
        boolean particlesOn = cfg.showParticles == null || cfg.showParticles;
        ToggleButton particleTog = new ToggleButton(particlesOn ? "Włączone" : "Wyłączone");
        particleTog.setSelected(particlesOn);
        particleTog.setStyle(particlesOn ?
            "-fx-background-color:" + ac + ";-fx-text-fill:" + UiTheme.contrastText(ac) + ";" +
            "-fx-background-radius:8;-fx-cursor:hand;" +
            "-fx-font-size:11px;-fx-font-weight:bold;-fx-padding:6 16;" :
            "-fx-background-color:transparent;-fx-text-fill:" + TEXT2 + ";" +
            "-fx-border-color:" + BORDER + ";-fx-border-radius:8;-fx-background-radius:8;" +
            "-fx-cursor:hand;-fx-font-size:11px;-fx-padding:6 16;");
        particleTog.setOnAction(e -> {
            cfg.showParticles = particleTog.isSelected();
            particleTog.setText(cfg.showParticles ? "Włączone" : "Wyłączone");
            String bac = accent();
            particleTog.setStyle(cfg.showParticles ?
                "-fx-background-color:" + bac + ";-fx-text-fill:" + UiTheme.contrastText(bac) + ";" +
                "-fx-background-radius:8;-fx-cursor:hand;" +
                "-fx-font-size:11px;-fx-font-weight:bold;-fx-padding:6 16;" :
                "-fx-background-color:transparent;-fx-text-fill:" + TEXT2 + ";" +
                "-fx-border-color:" + BORDER + ";-fx-border-radius:8;-fx-background-radius:8;" +
                "-fx-cursor:hand;-fx-font-size:11px;-fx-padding:6 16;");
            Models.saveConfig(cfg);
            // Toggling starts or stops the canvas at once, as well as saving the choice.
            if (cfg.showParticles) startParticles(); else stopParticles();
        });
        bgRow.getChildren().addAll(bgTitleBox, particleTog);

        lookCard.getChildren().addAll(
            themeTitleBox, themeChoices,
            settingsDivider(),
            accentTitleBox, accentPicker,
            settingsDivider(),
            bgRow
        );
        p.getChildren().add(lookCard);

        // =====================================================================
        // SECCIÓN 3: APLICACIÓN Y JUEGO
        // =====================================================================
        p.getChildren().add(settingsSectionHeader("Launcher i gra", "Rozdzielczość, status Discord i zachowanie okna po uruchomieniu"));

        VBox appCard = settingsCard();

        // Resolución Fija
        HBox resRow = new HBox(12); resRow.setAlignment(Pos.CENTER_LEFT);
        Label resTitle = lbl("Rozdzielczość gry", 13, TEXT, true);
        Label resDesc  = lbl("Domyślny rozmiar okna gry po uruchomieniu.", 11, TEXT3, false);
        VBox resTitleBox = new VBox(2, resTitle, resDesc);
        HBox.setHgrow(resTitleBox, Priority.ALWAYS);
        ComboBox<String> res = new ComboBox<>();
        res.getItems().addAll("854x480","1280x720","1366x768","1600x900","1920x1080","2560x1440");
        res.setValue(cfg.resolution); styleCombo(res); res.setPrefWidth(140);
        // The value is set before the listener is added, so building the panel does not trigger a
        // save.
        res.valueProperty().addListener((o,ov,n)->{ cfg.resolution=n; Models.saveConfig(cfg); });
        resRow.getChildren().addAll(resTitleBox, res);

        // Discord RPC
        HBox rpcRow = new HBox(12); rpcRow.setAlignment(Pos.CENTER_LEFT);
        Label rpcTitle = lbl("Aktywność na Discordzie", 13, TEXT, true);
        Label rpcDesc  = lbl("Pokazuje Twój nick, wersję i status gry na profilu Discord.", 11, TEXT3, false);
        VBox rpcTitleBox = new VBox(2, rpcTitle, rpcDesc);
        HBox.setHgrow(rpcTitleBox, Priority.ALWAYS);
        ToggleButton rpcTog = new ToggleButton(cfg.discordRpc ? "Włączony" : "Wyłączony");
        rpcTog.setSelected(cfg.discordRpc);
        rpcTog.setStyle(cfg.discordRpc ?
            "-fx-background-color:" + ac + ";-fx-text-fill:" + UiTheme.contrastText(ac) + ";" +
            "-fx-background-radius:8;-fx-cursor:hand;-fx-font-size:11px;-fx-font-weight:bold;-fx-padding:6 16;" :
            "-fx-background-color:transparent;-fx-text-fill:" + TEXT2 + ";" +
            "-fx-border-color:" + BORDER + ";-fx-border-radius:8;-fx-background-radius:8;" +
            "-fx-cursor:hand;-fx-font-size:11px;-fx-padding:6 16;");
        rpcTog.setOnAction(e -> {
            cfg.discordRpc = rpcTog.isSelected();
            rpcTog.setText(cfg.discordRpc ? "Włączony" : "Wyłączony");
            String bac = accent();
            rpcTog.setStyle(cfg.discordRpc ?
                "-fx-background-color:" + bac + ";-fx-text-fill:" + UiTheme.contrastText(bac) + ";" +
                "-fx-background-radius:8;-fx-cursor:hand;-fx-font-size:11px;-fx-font-weight:bold;-fx-padding:6 16;" :
                "-fx-background-color:transparent;-fx-text-fill:" + TEXT2 + ";" +
                "-fx-border-color:" + BORDER + ";-fx-border-radius:8;-fx-background-radius:8;" +
                "-fx-cursor:hand;-fx-font-size:11px;-fx-padding:6 16;");
            // Turning presence on publishes the current status before connecting; turning it off
            // stops the connection. The choice is saved either way.
            if (cfg.discordRpc) { updateDiscordPresence(launching); rpc.start(); }
            else { rpc.stop(); }
            Models.saveConfig(cfg);
        });
        rpcRow.getChildren().addAll(rpcTitleBox, rpcTog);

        // ACCIÓN DESPUÉS DEL LANZAMIENTO
        Label bhTitle = lbl("Po uruchomieniu gry", 13, TEXT, true);
        Label bhDesc  = lbl("Zachowanie okna launchera po starcie gry.", 11, TEXT3, false);
        VBox bhTitleBox = new VBox(2, bhTitle, bhDesc);

        ToggleGroup behaviorGroup = new ToggleGroup();
        String[] bhLabels = {"Nic nie rób", "Ukryj launcher", "Zamknij launcher"};
        String[] bhValues = {"NOTHING", "HIDE", "CLOSE"};
        
        HBox bhRow = new HBox(8);
        bhRow.setAlignment(Pos.CENTER_LEFT);
        
        // One toggle per launch behavior. The button whose value matches cfg.launchBehavior starts
        // selected, with NOTHING used when none is saved.
        for (int bi = 0; bi < bhLabels.length; bi++) {
            String val = bhValues[bi];
            ToggleButton tb = new ToggleButton(bhLabels[bi]); 
            tb.setToggleGroup(behaviorGroup); 
            tb.setUserData(val);
            // Selecciona el que corresponde a la configuración (por defecto NOTHING)
            tb.setSelected(val.equals(cfg.launchBehavior != null ? cfg.launchBehavior : "NOTHING"));
            
            // Función para aplicar el dibujo de los botones (Selected vs Unselected)
            Runnable updateBhStyle = () -> {
                // The style follows the selection state, so when the group deselects a sibling,
                // that sibling's listener restyles it too.
                boolean sel = tb.isSelected();
                String bac = accent();
                tb.setStyle(
                    "-fx-background-color:" + (sel ? bac : CARD2) + ";" +
                    "-fx-text-fill:" + (sel ? UiTheme.contrastText(bac) : TEXT2) + ";" +
                    "-fx-border-color:" + (sel ? bac : BORDER2) + ";-fx-border-width:1;" +
                    "-fx-background-radius:8;-fx-border-radius:8;" +
                    "-fx-font-size:11.5px;-fx-cursor:hand;-fx-padding:6 16;");
            };
            
            tb.selectedProperty().addListener((o, ov, nv) -> updateBhStyle.run());
            updateBhStyle.run(); // Pre-renderiza la apariencia correcta al instante

            // The action saves this button's value; doLaunch reads it for HIDE and CLOSE.
            tb.setOnAction(e -> {
                cfg.launchBehavior = val;
                Models.saveConfig(cfg);
            });
            bhRow.getChildren().add(tb);
        }
        
        appCard.getChildren().addAll(resRow, settingsDivider(), rpcRow, settingsDivider(), bhTitleBox, bhRow);
        p.getChildren().add(appCard);

        // =====================================================================
            // 4. JRE
            p.getChildren().add(settingsSectionHeader("Środowiska Java (JRE)", "Automatycznie zarządzane wersje środowiska uruchomieniowego Java"));
            // The JRE card reads each version's install state from disk when the panel is built.
            p.getChildren().add(buildJreCard());


        // Pie informativo sutil
        Label footer = lbl("Wszystkie zmiany zapisują się automatycznie.", 11, TEXT3, false);
        footer.setPadding(new Insets(6, 0, 10, 0));
        p.getChildren().add(footer);

        // Only fit-to-width, so the settings scroll vertically instead of stretching to the height
        // of the window.
        ScrollPane sp = new ScrollPane(p);
        sp.setFitToWidth(true); 
        sp.getStyleClass().add("luma-scroll"); SmoothScroll.install(sp);
        VBox.setVgrow(sp, Priority.ALWAYS);
        
        VBox wrapper = new VBox(sp);
        VBox.setVgrow(wrapper, Priority.ALWAYS);
        wrapper.setStyle("-fx-background-color: transparent;");
        return wrapper;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Settings panel
    // ═══════════════════════════════════════════════════════════════════════════

    private VBox settingsSectionHeader(String title, String desc) {
        // Section title with a 3-pixel accent bar and a smaller description below it.
        Region bar = new Region();
        bar.setPrefSize(3, 16); bar.setMinSize(3, 16);
        bar.setStyle("-fx-background-color:" + accent() + ";-fx-background-radius:2;");
        Label tLbl = lbl(title, 14, TEXT, true);
        Label dLbl = lbl(desc, 11, TEXT3, false);
        HBox h = new HBox(8, bar, tLbl); h.setAlignment(Pos.CENTER_LEFT);
        VBox v = new VBox(3, h, dLbl); v.setPadding(new Insets(6,0,0,0));
        return v;
    }

    private VBox settingsCard() {
        VBox c = new VBox(14);
        c.setPadding(new Insets(20, 24, 20, 24));
        c.setStyle(
            "-fx-background-color: rgba(255, 255, 255, 0.05); " +
            "-fx-background-radius: 16;" +
            "-fx-border-color: rgba(255, 255, 255, 0.08); " +
            "-fx-border-radius: 16; " +
            "-fx-border-width: 1;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 16, 0, 0, 4);"
        );
        return c;
    }

    private Region settingsDivider() {
        Region d = new Region();
        d.setPrefHeight(1); d.setMaxHeight(1);
        d.setStyle("-fx-background-color: rgba(255, 255, 255, 0.07);");
        return d;
    }

    /**
     * Shows the theme's background, card and text colors as three overlapping dots. The current
     * theme gets the accent border, and a click rebuilds the UI only when the theme actually
     * changes.
     */
    private Button buildThemeOption(String id, String title) {
        UiTheme.Palette palette = UiTheme.palette(id);
        boolean selected = id.equals(UiTheme.normalize(cfg.theme));
        HBox preview = new HBox(-2);
        preview.setAlignment(Pos.CENTER);
        Circle bgDot = new Circle(5, Color.web(palette.bg()));
        bgDot.setStroke(Color.web(palette.border2()));
        Circle cardDot = new Circle(5, Color.web(palette.card()));
        cardDot.setStroke(Color.web(palette.border2()));
        Circle textDot = new Circle(5, Color.web(palette.text()));
        textDot.setStroke(Color.web(palette.border2()));
        preview.getChildren().addAll(bgDot, cardDot, textDot);

        Button option = new Button(title, preview);
        option.setContentDisplay(ContentDisplay.LEFT);
        option.setMinWidth(120);
        option.setPrefHeight(36);
        option.setStyle("-fx-background-color:" + (selected ? dimOf(accent()) : CARD2) + ";"
            + "-fx-background-radius:8;"
            + "-fx-border-color:" + (selected ? accent() : BORDER2) + ";"
            + "-fx-border-radius:8;"
            + "-fx-border-width:1;"
            + "-fx-padding:7 14;"
            + "-fx-cursor:hand;"
            + "-fx-text-fill:" + TEXT + ";"
            + "-fx-font-size:11px;"
            + (selected ? "-fx-font-weight:bold;" : "-fx-font-weight:normal;")
            + "-fx-graphic-text-gap:8;");
        option.setOnAction(e -> {
            if (!id.equals(UiTheme.normalize(cfg.theme))) {
                cfg.theme = id;
                Models.saveConfig(cfg);
                applyTheme();
            }
        });
        return option;
    }

    /**
     * One row each for Java 8, 17 and 21 with the game versions they serve. Installed state is
     * read once when built. Downloads are queued on the shared worker thread, so they wait behind
     * a running launch, and the row label reports progress messages.
     */
    private VBox buildJreCard() {
        VBox jreCard = settingsCard();
        int[] versions  = {8, 17, 21};
        String[] mcFor  = {"MC < 1.17", "MC 1.17–1.20.4", "MC ≥ 1.20.5"};
        for (int i = 0; i < versions.length; i++) {
            int jv = versions[i]; String mc = mcFor[i];
            // Read at build time only; after a download this row shows its own text, and colors
            // update on the next rebuild.
            boolean installed = JavaRuntimeManager.isJavaInstalled(jv);
            String ac = accent();
            HBox row = new HBox(12);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(10, 14, 10, 14));
            row.setStyle(
                "-fx-background-color:" + (installed ? dimOf(ac) : CARD2) + ";" +
                "-fx-background-radius:9px;" +
                "-fx-border-color:" + (installed ? (ac + "44") : BORDER2) + ";" +
                "-fx-border-radius:9px;-fx-border-width:1px;");
            Label jLbl  = lbl("Java " + jv, 13, installed ? TEXT : TEXT2, true);
            Label mcLbl = lbl(mc, 10, TEXT3, false);
            VBox info   = new VBox(2, jLbl, mcLbl); HBox.setHgrow(info, Priority.ALWAYS);
            Label statusLbl = lbl(installed ? "✓ Zainstalowana" : "Brak", 11,
                installed ? ac : TEXT3, false);
            Button dlBtn = new Button(installed ? "Pobierz ponownie" : "⇩ Pobierz (~60MB)");
            dlBtn.setStyle(
                (installed
                    ? "-fx-background-color:" + CARD + ";-fx-text-fill:" + TEXT2 + ";-fx-border-color:" + BORDER2 + ";"
                    : "-fx-background-color:" + ac + ";-fx-text-fill:white;-fx-effect:dropshadow(gaussian," + ac + ",8,0.3,0,0);") +
                "-fx-font-size:11px;-fx-cursor:hand;-fx-padding:6 14;-fx-background-radius:8px;-fx-border-radius:8px;");
            dlBtn.setOnAction(e -> {
                dlBtn.setDisable(true);
                statusLbl.setText("Pobieranie…");
                // The button stays disabled until the download ends either way, so the same
                // version cannot be queued twice from this row.
                exec.submit(() -> {
                    try {
                        JavaRuntimeManager.downloadJre(jv, (pct, msg) ->
                            Platform.runLater(() -> statusLbl.setText(msg)));
                        Platform.runLater(() -> { statusLbl.setText("✓ Zainstalowana"); dlBtn.setDisable(false); });
                    } catch (Exception ex) {
                        Platform.runLater(() -> { statusLbl.setText("✕ Błąd: " + ex.getMessage()); dlBtn.setDisable(false); });
                    }
                });
            });
            row.getChildren().addAll(info, statusLbl, dlBtn);
            // Dividers go between rows only, never before the first one.
            if (i > 0) jreCard.getChildren().add(settingsDivider());
            jreCard.getChildren().add(row);
        }
        return jreCard;
    }

    /**
     * Builds the accent color picker row — 10 preset circles + 1 button that
     * opens the custom RGB color picker.
     */
    private HBox buildAccentPicker() {
        // Ten preset accents; the one equal to cfg.accentColor, ignoring case, gets a white ring
        // and a stronger shadow.
        String[] colors = {
            "#f43f5e", "#a855f7", "#ec4899", "#ef4444", "#f97316",
            "#eab308", "#22c55e", "#06b6d4", "#3b82f6", "#8b5cf6"
        };
        HBox picker = new HBox(8);
        picker.setAlignment(Pos.CENTER_LEFT);
        
        for (String hex : colors) {
            Circle c = new Circle(13);
            c.setFill(Color.web(hex));
            boolean sel = hex.equalsIgnoreCase(cfg.accentColor);
            c.setStroke(Color.web(sel ? "#ffffff" : hex));
            c.setStrokeWidth(sel ? 2.8 : 1.0);
            c.setStyle("-fx-cursor:hand;-fx-effect:dropshadow(gaussian," + hex + "," + (sel ? "14" : "8") + ",0.5,0,0);");
            // A click saves the accent and calls applyTheme, which rebuilds this whole picker, so
            // the selection ring follows the new color.
            c.setOnMouseClicked(e -> applyAccent(hex, picker, colors));
            picker.getChildren().add(c);
        }
        
        String currentHex = cfg.accentColor != null ? cfg.accentColor : "#f43f5e";
        Button rgbBtn = new Button("🎨 Własny kolor RGB...");
        rgbBtn.setCursor(Cursor.HAND);
        rgbBtn.setStyle(
            "-fx-font-family: 'Google Sans', sans-serif; " +
            "-fx-background-color: rgba(255, 255, 255, 0.08); " +
            "-fx-text-fill: #ffffff; " +
            "-fx-font-size: 11px; " +
            "-fx-font-weight: bold; " +
            "-fx-padding: 6 14; " +
            "-fx-background-radius: 10; " +
            "-fx-border-color: rgba(255, 255, 255, 0.15); " +
            "-fx-border-radius: 10;"
        );
        rgbBtn.setOnMouseEntered(e -> rgbBtn.setStyle(
            "-fx-font-family: 'Google Sans', sans-serif; " +
            "-fx-background-color: " + accent() + "44; " +
            "-fx-text-fill: #ffffff; " +
            "-fx-font-size: 11px; " +
            "-fx-font-weight: bold; " +
            "-fx-padding: 6 14; " +
            "-fx-background-radius: 10; " +
            "-fx-border-color: " + accent() + "; " +
            "-fx-border-radius: 10;"
        ));
        rgbBtn.setOnMouseExited(e -> rgbBtn.setStyle(
            "-fx-font-family: 'Google Sans', sans-serif; " +
            "-fx-background-color: rgba(255, 255, 255, 0.08); " +
            "-fx-text-fill: #ffffff; " +
            "-fx-font-size: 11px; " +
            "-fx-font-weight: bold; " +
            "-fx-padding: 6 14; " +
            "-fx-background-radius: 10; " +
            "-fx-border-color: rgba(255, 255, 255, 0.15); " +
            "-fx-border-radius: 10;"
        ));
        // Opens the custom picker seeded with the current accent; its save callback, set in start,
        // handles saving and re-theming.
        rgbBtn.setOnAction(e -> {
            if (modernColorPicker != null) {
                modernColorPicker.show(cfg.accentColor != null ? cfg.accentColor : "#f43f5e");
            }
        });
        picker.getChildren().add(rgbBtn);
        
        return picker;
    }
    /**
     * Saves the new accent color and re-applies the theme.
     */
    private void applyAccent(String hex, HBox picker, String[] allColors) {
        // Saves the new color and rebuilds the theme; the picker row and color list parameters are
        // not read here.
        cfg.setAccentColor(hex);
        Models.saveConfig(cfg);
        applyTheme();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Profile panel
    // ═══════════════════════════════════════════════════════════════════════════

    private VBox buildProfilePanel() {
        // Builds the accounts view: a header with an add button, a card for the active session and
        // a scrolling list of saved accounts filled by refreshAccounts.
        VBox p = new VBox(20); p.setPadding(new Insets(28,36,28,36));
        p.setStyle("-fx-background-color:transparent;");

        HBox hdr = new HBox(12); hdr.setAlignment(Pos.CENTER_LEFT);
        Label title = lbl("Zarządzanie kontami", 19, TEXT, true);
        HBox.setHgrow(title, Priority.ALWAYS);
        Button addBtn = new Button("+ Dodaj konto");
        addBtn.setCursor(Cursor.HAND);
        addBtn.setStyle("-fx-background-color: " + accent() + "; -fx-text-fill: " + UiTheme.contrastText(accent()) + "; -fx-font-family: 'Google Sans', sans-serif; -fx-font-weight: bold; -fx-font-size: 12px; -fx-padding: 8 18; -fx-background-radius: 10; -fx-effect: dropshadow(gaussian, " + accent() + "66, 12, 0.3, 0, 2);");
        addBtn.setOnAction(e -> showAddAccountOverlay());
        hdr.getChildren().addAll(title, addBtn);

        HBox activeCard = new HBox(16);
        activeCard.setPadding(new Insets(18,20,18,20)); activeCard.setAlignment(Pos.CENTER_LEFT);
        // The border uses the -luma-accent looked-up color defined by the generated stylesheet, so
        // it changes when that sheet is replaced.
        activeCard.setStyle("-fx-background-color:" + CARD + ";-fx-background-radius:14px;" +
            "-fx-border-color:-luma-accent;" +
            "-fx-border-radius:14px;-fx-border-width:1.5px;");

        profileDot     = new Circle(24); profileDot.getStyleClass().add("luma-accent-avatar-big");
        profileInitials= lbl(initials(session.username), 13, "white", true);
        profileSkinIv  = new ImageView(); profileSkinIv.setFitWidth(48); profileSkinIv.setFitHeight(48);
        profileSkinIv.setPreserveRatio(false); profileSkinIv.setVisible(false);
        Circle skinClipPr = new Circle(24,24,24); profileSkinIv.setClip(skinClipPr);
        String prAc = accent();
        DropShadow prGlow =
            new DropShadow(14, Color.web(prAc));
        prGlow.setSpread(0.2);
        StackPane avStack = new StackPane(profileDot, profileInitials, profileSkinIv); avStack.setPrefSize(48,48); avStack.setMaxSize(48,48);
        avStack.setEffect(prGlow);
        // The head loads into the 48-pixel view, with the initials shown until an image arrives.
        loadPlayerHead(session, profileSkinIv, profileInitials);

        profileName = lbl(session.username, 16, TEXT, true);
        profileMode = new Label(session.mode == AuthService.AuthMode.OFFLINE ? "Konto offline" : "✓ Konto Microsoft");
        profileMode.getStyleClass().add("luma-accent-text");
        VBox pInfo = new VBox(3, profileName, profileMode); HBox.setHgrow(pInfo, Priority.ALWAYS);
        Label activeLbl = lbl("● AKTYWNE", 10, GREEN, true);
        activeCard.getChildren().addAll(avStack, pInfo, activeLbl);

        accountsList = new VBox(8);
        ScrollPane sp = new ScrollPane(accountsList); sp.setFitToWidth(true);
        sp.getStyleClass().add("luma-scroll");
        SmoothScroll.install(sp);
        VBox.setVgrow(sp, Priority.ALWAYS);
        p.getChildren().addAll(hdr, activeCard, lbl("ZAPISANE KONTA", 10, TEXT3, true), sp);
        // refreshAccounts needs accountsList, which is assigned just above, so it runs last.
        refreshAccounts(); return p;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Skins & Capes panel
    // Delegates to SkinsPanel — Main.java only wires it up.
    // ═══════════════════════════════════════════════════════════════════════════

    private VBox buildSkinsPanel() {
        // The skins panel reads the session through a supplier, so it always sees the current one,
        // and calls updateSessionDisplay after skin changes.
        uiSkinsPanel = new SkinsPanel(cfg, () -> session, primaryStage, exec,
            msg -> Platform.runLater(() -> { if (playStatus != null) playStatus.setText(msg); }),
            this::updateSessionDisplay);
        return uiSkinsPanel.build();
    }

    /**
     * Rebuilds the saved-account cards. The card whose username equals the session's is marked
     * active, so two entries with the same name would both look active.
     */
    private void refreshAccounts() {
        if (accountsList == null) return; accountsList.getChildren().clear();
        if (cfg.accounts == null || cfg.accounts.isEmpty()) {
            accountsList.getChildren().add(lbl("Brak zapisanych kont.", 12, TEXT3, false)); return;
        }
        for (Models.AccountEntry acc : cfg.accounts) {
            boolean cur = acc.username.equals(session.username);
            HBox card = new HBox(14); card.setPadding(new Insets(13,18,13,18)); card.setAlignment(Pos.CENTER_LEFT);
            card.setStyle("-fx-background-color:" + (cur ? CARD2 : CARD) + ";-fx-background-radius:12px;" +
                "-fx-border-color:" + (cur ? accent() : BORDER) + ";-fx-border-radius:12px;-fx-border-width:1px;");
            Circle d = new Circle(16, Color.web(cur ? accent() : TEXT3));
            Label ini= lbl(initials(acc.username), 10, "white", true);
            StackPane av = new StackPane(d, ini);
            String accountType = "OFFLINE".equalsIgnoreCase(acc.mode) ? "Konto offline" : "Konto premium";
            VBox txt = new VBox(2, lbl(acc.username, 13, TEXT, true), lbl(accountType, 10, TEXT2, false));
            HBox.setHgrow(txt, Priority.ALWAYS);
            Button use = new Button(cur ? "✓ Aktywne" : "Zaloguj");
            use.setStyle(cur
                ? "-fx-background-color:" + GREEN_DIM + ";-fx-text-fill:" + GREEN + ";-fx-border-color:" + GREEN + ";-fx-border-radius:8px;-fx-background-radius:8px;-fx-font-size:11px;-fx-cursor:hand;-fx-padding:6 14;"
                : "-fx-background-color:" + dimOf(accent()) + ";-fx-text-fill:" + accent() + ";-fx-border-color:" + darken(accent()) + ";-fx-border-radius:8px;-fx-background-radius:8px;-fx-font-size:11px;-fx-cursor:hand;-fx-padding:6 14;");
            // Switching rebuilds the session from the saved entry. AuthMode.valueOf needs the
            // stored mode to match an enum name exactly, and an expiry of 0 becomes now plus one
            // day. The entry's values are copied to the top-level fields used at the next start.
            if (!cur) use.setOnAction(e -> {
                session = new AuthService.PlayerSession(acc.username, acc.uuid, acc.token,
                    acc.refreshToken!=null?acc.refreshToken:"",
                    AuthService.AuthMode.valueOf(acc.mode),
                    acc.tokenExpiresAt>0?acc.tokenExpiresAt:System.currentTimeMillis()+86400000L);
                cfg.lastToken=acc.token;
                cfg.lastRefreshToken=acc.refreshToken!=null?acc.refreshToken:"";
                cfg.lastUuid=acc.uuid;
                cfg.tokenExpiresAt=acc.tokenExpiresAt;
                cfg.username=acc.username;
                // A missing skin path is stored as "", which doLaunch and loadPlayerHead both
                // treat as no skin.
                cfg.offlineSkinPath=acc.offlineSkinPath!=null?acc.offlineSkinPath:"";
                Models.saveConfig(cfg);
                updateSessionDisplay(); refreshAccounts();
            });
            Button rem = new Button("✕"); rem.setStyle("-fx-background-color:transparent;-fx-text-fill:" + TEXT3 + ";-fx-cursor:hand;-fx-font-size:12px;");
            // Removes only the saved entry; the session and the top-level token fields stay as
            // they were.
            rem.setOnAction(e -> { cfg.accounts.remove(acc); Models.saveConfig(cfg); refreshAccounts(); });
            card.getChildren().addAll(av, txt, use, rem); accountsList.getChildren().add(card);
        }
    }

    /**
     * Builds the login overlay hidden and unmanaged; showAuthOverlay makes it visible, and the
     * cancel button stops the login in AuthService before hiding it.
     */
    private StackPane buildAuthOverlay() {
        StackPane overlay = new StackPane(); overlay.setVisible(false); overlay.setManaged(false);
        overlay.setStyle("-fx-background-color:rgba(0,0,0,0.75);");
        VBox box = new VBox(18); box.setAlignment(Pos.CENTER); box.setPadding(new Insets(36,44,36,44)); box.setMaxWidth(440);
        box.setStyle("-fx-background-color:" + CARD + ";-fx-background-radius:18px;-fx-border-color:" + BORDER2 + ";-fx-border-radius:18px;-fx-border-width:1px;");
        Label titleLbl = lbl("Logowanie Microsoft", 17, TEXT, true);
        authStatusLabel = lbl("Otwieranie przeglądarki…", 13, TEXT2, false); authStatusLabel.setWrapText(true); authStatusLabel.setMaxWidth(360);
        authExpireBar = new ProgressBar(1.0); authExpireBar.setPrefHeight(5); authExpireBar.setMaxWidth(Double.MAX_VALUE);
        authExpireBar.setStyle("-fx-accent:-luma-accent;");
        Label hint = lbl("Zaloguj się w przeglądarce. Okno zamknie się automatycznie.", 11, TEXT3, false); hint.setWrapText(true);
        Button cancelBtn = ghostBtn("Anuluj logowanie"); cancelBtn.setOnAction(e -> { auth.cancelLogin(); hideAuthOverlay(); });
        box.getChildren().addAll(titleLbl, authStatusLabel, authExpireBar, hint, cancelBtn);
        StackPane.setAlignment(box, Pos.CENTER); overlay.getChildren().add(box); return overlay;
    }

    /** Pokazuje overlay autoryzacji z countdown timerem. */
    private void showAuthOverlay(long deadlineMs) {
        // The bar shows remaining time out of five minutes: 150,000 ms left gives 0.5. Any earlier
        // timer is stopped first so two timers never drive the bar, and the timer stops itself at
        // zero.
        authDeadlineMs = deadlineMs;
        authOverlay.setVisible(true);
        authOverlay.setManaged(true);
        if (authCountdownTimer != null) authCountdownTimer.stop();
        authCountdownTimer = new AnimationTimer() {
            @Override public void handle(long now) {
                long remaining = authDeadlineMs - System.currentTimeMillis();
                if (remaining <= 0) {
                    authExpireBar.setProgress(0);
                    stop();
                } else {
                    authExpireBar.setProgress(remaining / 300_000.0);
                }
            }
        };
        authCountdownTimer.start();
    }

    private void hideAuthOverlay() {
        // Stops the countdown so it does not keep running every frame while the overlay is hidden.
        if (authCountdownTimer != null) authCountdownTimer.stop();
        authOverlay.setVisible(false);
        authOverlay.setManaged(false);
    }

    /**
     * Safe to call from any thread; the label update always runs on the FX thread.
     */
    private void setAuthStatus(String msg) {
        Platform.runLater(() -> { if (authStatusLabel != null) authStatusLabel.setText(msg); });
    }

    // =====================================================================
    // MODAL OVERLAY (generic input — np. nick offline)
    // =====================================================================

    private StackPane buildModalOverlay() {
        StackPane overlay = new StackPane();
        overlay.setVisible(false); overlay.setManaged(false);
        overlay.setStyle("-fx-background-color:rgba(0,0,0,0.65);");

        VBox box = new VBox(16); box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(24, 28, 24, 28));
        box.setMaxWidth(400);
        box.setStyle("-fx-background-color:"+CARD+";-fx-background-radius:16px;"
            + "-fx-border-color:"+BORDER2+";-fx-border-radius:16px;-fx-border-width:1px;"
            + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.65),24,0,0,6);");

        modalTitleLabel = lbl("Podaj nazwę", 15, TEXT, true);
        modalHintLabel  = lbl("", 11, TEXT3, false); modalHintLabel.setWrapText(true);

        modalField = tf("");
        modalField.setMaxWidth(Double.MAX_VALUE);

        Button okBtn = accentBtn("OK");
        // OK hides the modal first, then runs the stored action, which reads modalField, still
        // holding the typed text.
        okBtn.setOnAction(e -> { hideModalOverlay(); if (modalOnOk != null) modalOnOk.run(); });

        Button cancelBtn = ghostBtn("Anuluj");
        cancelBtn.setOnAction(e -> hideModalOverlay());

        HBox actions = new HBox(10, grow(new Region()), cancelBtn, okBtn);

        // Pressing Enter in the field fires the OK button, so both paths run the same handler.
        modalField.setOnAction(e -> okBtn.fire());

        box.getChildren().addAll(modalTitleLabel, modalHintLabel, modalField, actions);
        StackPane.setAlignment(box, Pos.CENTER);
        overlay.getChildren().add(box);
        return overlay;
    }

    /**
     * The title, hint and prompt are replaced, the field is cleared and the action stored before
     * the overlay appears, then focus moves to the field.
     */
    private void showModalOverlay(String title, String hint, String placeholder, Runnable onOk) {
        modalTitleLabel.setText(title);
        modalHintLabel.setText(hint != null ? hint : "");
        modalField.setPromptText(placeholder != null ? placeholder : "");
        modalField.clear();
        modalOnOk = onOk;
        modalOverlay.setVisible(true); modalOverlay.setManaged(true);
        modalField.requestFocus();
    }

    private void hideModalOverlay() {
        modalOverlay.setVisible(false); modalOverlay.setManaged(false);
    }

    // =====================================================================
    // ADD-ACCOUNT PICKER OVERLAY
    // =====================================================================

    private StackPane buildAddAccountOverlay() {
        StackPane overlay = new StackPane();
        overlay.setVisible(false); overlay.setManaged(false);
        overlay.setStyle("-fx-background-color:rgba(0,0,0,0.70);");
        // Only clicks on the dark backdrop close the overlay; clicks inside the box have the box
        // or its children as target.
        overlay.setOnMouseClicked(e -> {
            if (e.getTarget() == overlay) hideAddAccountOverlay();
        });

        VBox box = new VBox(18); box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(26, 32, 26, 32));
        box.setMaxWidth(420);
        box.setStyle("-fx-background-color:"+CARD+";-fx-background-radius:18px;"
            + "-fx-border-color:"+BORDER2+";-fx-border-radius:18px;-fx-border-width:1px;"
            + "-fx-effect:dropshadow(gaussian,rgba(0,0,0,0.65),28,0,0,6);");

        Label title = lbl("Dodaj konto", 18, TEXT, true);
        Label sub = lbl("Wybierz metodę autoryzacji w LumaClient:", 12, TEXT2, false);

        // ── Karta Microsoft ─────────────────────────────────────────────────
        HBox msCard = buildAccountTypeCard(
            "Konto Microsoft",
            "Oficjalne konto Mojang / Xbox Live. Wymaga zakupu gry.",
            buildMicrosoftIcon(),
            "#00a4ef"
        );
        // The chooser is hidden before the login overlay appears, so the two never show at once.
        msCard.setOnMouseClicked(e -> {
            hideAddAccountOverlay();
            startMicrosoftLogin();
        });

        // ── Karta Offline ───────────────────────────────────────────────────
        HBox offCard = buildAccountTypeCard(
            "Konto offline",
            "Graj bez logowania. Dostępne na serwerach Non-Premium.",
            buildOfflineIcon(),
            accent()
        );
        // loginOffline rejects invalid nicks with IllegalArgumentException, which is shown in the
        // status line. A valid nick replaces any saved entry with the same username, and blank
        // lastToken and lastUuid make the next start restore an offline session from cfg.username.
        offCard.setOnMouseClicked(e -> {
            hideAddAccountOverlay();
            showModalOverlay(
                "Nowe konto offline",
                "Nick musi mieć 3–16 znaków (a-z, A-Z, 0-9, _).",
                "Twój nick…",
                () -> {
                    String nick = modalField.getText().trim();
                    try {
                        AuthService.PlayerSession newSess = AuthService.loginOffline(nick);
                        session = newSess;
                        Models.AccountEntry entry = new Models.AccountEntry(
                            newSess.username, newSess.uuid, newSess.accessToken, "OFFLINE");
                        if (cfg.accounts == null) cfg.accounts = new ArrayList<>();
                        // Removing before adding keeps one entry per username, moved to the end of
                        // the list.
                        cfg.accounts.removeIf(a -> a.username.equals(newSess.username));
                        cfg.accounts.add(entry);
                        cfg.username = newSess.username;
                        cfg.lastToken = ""; cfg.lastUuid = "";
                        Models.saveConfig(cfg);
                        updateSessionDisplay();
                        refreshAccounts();
                        playStatus.setText("✓ Zalogowano jako " + newSess.username);
                    } catch (IllegalArgumentException ex) {
                        playStatus.setText("✕ " + ex.getMessage());
                    }
                }
            );
        });

        Button closeBtn = ghostBtn("Zamknij");
        closeBtn.setOnAction(e -> hideAddAccountOverlay());

        box.getChildren().addAll(title, sub, msCard, offCard, closeBtn);
        StackPane.setAlignment(box, Pos.CENTER);
        overlay.getChildren().add(box);
        return overlay;
    }

    // ---- Ikony kont rysowane geometrycznie ----

    private Node buildMicrosoftIcon() {
        // Four 7-pixel squares in a 2x2 grid with 3-pixel gaps, centered in a 42-pixel tinted box.
        GridPane grid = new GridPane();
        grid.setHgap(3); grid.setVgap(3);
        grid.setAlignment(Pos.CENTER);
        
        Rectangle r1 = new Rectangle(7, 7, Color.web("#f25022")); r1.setArcWidth(2); r1.setArcHeight(2);
        Rectangle r2 = new Rectangle(7, 7, Color.web("#7fba00")); r2.setArcWidth(2); r2.setArcHeight(2);
        Rectangle r3 = new Rectangle(7, 7, Color.web("#00a4ef")); r3.setArcWidth(2); r3.setArcHeight(2);
        Rectangle r4 = new Rectangle(7, 7, Color.web("#ffb900")); r4.setArcWidth(2); r4.setArcHeight(2);
        
        grid.add(r1, 0, 0); grid.add(r2, 1, 0);
        grid.add(r3, 0, 1); grid.add(r4, 1, 1);
        
        StackPane box = new StackPane(grid);
        box.setPrefSize(42, 42); box.setMinSize(42, 42); box.setMaxSize(42, 42);
        box.setStyle("-fx-background-color: rgba(0, 164, 239, 0.12); -fx-background-radius: 12px; " +
                     "-fx-border-color: rgba(0, 164, 239, 0.35); -fx-border-radius: 12px;");
        return box;
    }

    private Node buildOfflineIcon() {
        Circle head = new Circle(6, Color.web("#cbd5e1"));
        Rectangle body = new Rectangle(18, 9, Color.web("#94a3b8"));
        body.setArcWidth(6); body.setArcHeight(6);
        
        VBox userShape = new VBox(2, head, body);
        userShape.setAlignment(Pos.CENTER);
        
        StackPane box = new StackPane(userShape);
        box.setPrefSize(42, 42); box.setMinSize(42, 42); box.setMaxSize(42, 42);
        box.setStyle("-fx-background-color: rgba(255, 255, 255, 0.08); -fx-background-radius: 12px; " +
                     "-fx-border-color: rgba(255, 255, 255, 0.16); -fx-border-radius: 12px;");
        return box;
    }

    /**
     * A clickable card with an icon, name, description and arrow. On hover the border, shadow and
     * arrow take the given color; leaving restores the palette styling.
     */
    private HBox buildAccountTypeCard(String name, String desc, Node iconNode, String hoverBorder) {
        HBox card = new HBox(14);
        card.setPadding(new Insets(14, 18, 14, 18));
        card.setAlignment(Pos.CENTER_LEFT);
        card.setCursor(Cursor.HAND);
        card.setStyle("-fx-background-color:"+CARD2+";-fx-background-radius:14px;"
            + "-fx-border-color:"+BORDER+";-fx-border-radius:14px;-fx-border-width:1.2px;");

        VBox txt = new VBox(3, lbl(name, 14, TEXT, true), lbl(desc, 11, TEXT2, false));
        HBox.setHgrow(txt, Priority.ALWAYS);
        
        Label arr = lbl("›", 20, TEXT3, false);

        card.setOnMouseEntered(e -> {
            card.setStyle("-fx-background-color: rgba(255,255,255,0.06); -fx-background-radius:14px;"
                + "-fx-border-color:"+hoverBorder+";-fx-border-radius:14px;-fx-border-width:1.2px; "
                + "-fx-effect: dropshadow(gaussian, "+hoverBorder+"44, 14, 0.3, 0, 2);");
            arr.setStyle("-fx-text-fill: " + hoverBorder + "; -fx-font-size: 20px; -fx-font-weight: bold;");
        });
        card.setOnMouseExited(e -> {
            card.setStyle("-fx-background-color:"+CARD2+";-fx-background-radius:14px;"
                + "-fx-border-color:"+BORDER+";-fx-border-radius:14px;-fx-border-width:1.2px;");
            arr.setStyle("-fx-text-fill: " + TEXT3 + "; -fx-font-size: 20px;");
        });

        card.getChildren().addAll(iconNode, txt, arr);
        return card;
    }

    private void showAddAccountOverlay() {
        addAccountOverlay.setVisible(true); addAccountOverlay.setManaged(true);
    }

    private void hideAddAccountOverlay() {
        addAccountOverlay.setVisible(false); addAccountOverlay.setManaged(false);
    }

    // =====================================================================
    // MICROSOFT LOGIN
    // =====================================================================

    private void startMicrosoftLogin() {
        // The deadline is five minutes from now and drives the overlay's countdown. On success the
        // new account replaces any saved entry with the same username, becomes the top-level
        // session to restore next time, and is saved; on error the overlay closes and the message
        // appears in the status line.
        long deadline = System.currentTimeMillis() + 300_000;
        showAuthOverlay(deadline);
        setAuthStatus("Otwieranie przeglądarki…");
        auth.loginMicrosoft(
            newSession -> {
                hideAuthOverlay();
                session = newSession;
                // Zapisz konto
                Models.AccountEntry entry = new Models.AccountEntry(newSession.username, newSession.uuid,
                    newSession.accessToken, newSession.refreshToken, "MICROSOFT", newSession.expiresAtMs);
                if (cfg.accounts == null) cfg.accounts = new ArrayList<>();
                cfg.accounts.removeIf(a -> a.username.equals(newSession.username));
                cfg.accounts.add(entry);
                cfg.username = newSession.username;
                cfg.lastToken = newSession.accessToken;
                cfg.lastRefreshToken = newSession.refreshToken;
                cfg.tokenExpiresAt = newSession.expiresAtMs;
                cfg.lastUuid = newSession.uuid;
                Models.saveConfig(cfg);
                updateSessionDisplay();
                refreshAccounts();
                playStatus.setText("✓ Zalogowano jako " + newSession.username + " (Microsoft)");
            },
            errorMsg -> {
                hideAuthOverlay();
                playStatus.setText("✕ " + errorMsg);
            }
        );
    }

    // =====================================================================
    // View switching
    // =====================================================================

    private void showView(int idx) {
        // The panel at idx is shown with a 180 ms fade and an 8-pixel upward slide, and all others
        // are hidden and unmanaged. An idx outside the range hides every panel. Mods and versions
        // refresh when opened, the language is applied to the shown panel, and each sidebar button
        // is styled by comparing its userData index with idx.
        activeViewIdx = idx;
        for (int i = 0; i < contentArea.getChildren().size(); i++) {
            Node n = contentArea.getChildren().get(i);
            if (i == idx) {
                n.setVisible(true);
                n.setManaged(true);
                n.setOpacity(0);
                n.setTranslateY(8);
                FadeTransition ft = new FadeTransition(javafx.util.Duration.millis(180), n);
                ft.setToValue(1.0);
                TranslateTransition tt = new TranslateTransition(javafx.util.Duration.millis(180), n);
                tt.setToY(0);
                new ParallelTransition(ft, tt).play();
            } else {
                n.setVisible(false);
                n.setManaged(false);
            }
        }
        // Mods and installation lists are refreshed each time their views open, so changes made
        // elsewhere appear.
        if (idx == 1) refreshMods();
        if (idx == 8) refreshInstallList();
        // Apply the configured language to the visible view's labels.
        if (idx >= 0 && idx < contentArea.getChildren().size())
            UiLanguage.apply(contentArea.getChildren().get(idx), cfg.language);
        // Aktywna zakładka: akcentowe tło i ikona w kolorze akcentu.
        String ac = accent();
        for (int i = 0; i < sideNavBtns.size(); i++) {
            Button b = sideNavBtns.get(i);
            HBox g = (HBox) b.getGraphic();
            FontIcon icon = (FontIcon) g.getChildren().get(0);
            Label label = (Label) g.getChildren().get(1);
            Object data = b.getUserData();
            // Falls back to the button's position when userData is not an Integer, but every
            // button built by sideNavBtn carries its index.
            int buttonView = data instanceof Integer n ? n : i;
            if (buttonView == idx) {
                DropShadow glow = new DropShadow(10, Color.web(ac));
                glow.setSpread(0.15);
                icon.setIconColor(Color.web(ac));
                icon.setEffect(glow);
                label.setTextFill(Color.web(TEXT));
                b.setStyle("-fx-background-color:"+dimOf(ac)+";-fx-background-radius:10px;-fx-cursor:hand;"
                    + "-fx-border-color:"+ac+"44;-fx-border-radius:10px;-fx-border-width:1px;");
            } else {
                icon.setIconColor(Color.web(TEXT2));
                icon.setEffect(null);
                label.setTextFill(Color.web(TEXT2));
                b.setStyle("-fx-background-color:transparent;-fx-background-radius:10px;-fx-cursor:hand;");
            }
        }
    }

    // =====================================================================
    // AMBIENT BACKGROUND — aktualny wygląd z kolorów
    // =====================================================================

    /** Konwertuje Color do formatu #RRGGBB. */
    private static String hex(Color c) {
        // Components are rounded, not truncated: a component of 0.5 gives 127.5, which rounds to
        // 128 (80).
        return String.format("#%02x%02x%02x",
            (int) Math.round(c.getRed()*255),
            (int) Math.round(c.getGreen()*255),
            (int) Math.round(c.getBlue()*255));
    }

    /** Mieszanie dwóch kolorów liniowo (t: 0 = a, 1 = b). */
    private static Color mix(Color a, Color b, double t) {
        // Linear blend per channel, always fully opaque: t 0.1 moves 10 percent of the way from a
        // to b.
        return new Color(
            a.getRed()  *(1-t) + b.getRed()  *t,
            a.getGreen()*(1-t) + b.getGreen()*t,
            a.getBlue() *(1-t) + b.getBlue() *t, 1.0);
    }

    /** Pionowy gradient tła: od koloru tła ku akcentowi. */
    private String appBgCss() {
        // Blends the background toward the accent by 3, 10 and 32 percent down the window. For
        // example, a black background with accent #a855f7 gets a bottom color of 0.32 × (168, 85,
        // 247) = (54, 27, 79), written as #361b4f.
        Color bg = Color.web(BG);
        Color ac = Color.web(accent());
        String top    = hex(mix(bg, ac, 0.03));
        String mid    = hex(mix(bg, ac, 0.10));
        String bottom = hex(mix(bg, ac, 0.32));
        return "-fx-background-color:linear-gradient(to bottom," + top + " 0%," + mid + " 55%," + bottom + " 100%);";
    }

    /** Półprzezroczysta nakładka paska bocznego, zależna od jasności tła. */
    private String sidebarOverlay() {
        // Background luminance above 0.6 counts as light: white (1.0) gets a translucent white
        // sidebar, while near-black gets a 30 percent black one.
        Color bg = Color.web(BG);
        boolean light = bg.getRed()*0.299 + bg.getGreen()*0.587 + bg.getBlue()*0.114 > 0.6;
        return light ? "rgba(255,255,255,0.45)" : "rgba(0,0,0,0.30)";
    }

    // --- Dynamiczny system motywów CSS ---
    private String buildDynamicCss(String ac) {
        // Generates the accent- and palette-dependent rules: looked-up colors on .root that other
        // styles reference as -luma-accent and similar, plus button, avatar, scroll, focus and
        // window-button classes. The text is encoded as a base64 data URI so it can be added to or
        // swapped in the scene's stylesheet list like a file URL.
        String acDim = dimOf(ac);
        String acDark = darken(ac);
        String acText = UiTheme.contrastText(ac);

        String css =
                ".root {" +
                        "  -luma-accent: " + ac + ";" +
                        "  -luma-accent2: " + acDark + ";" +
                        "  -luma-accent-dim: " + acDim + ";" +
                        "  -luma-accent-text: " + acText + ";" +
                        "  -luma-bg: " + BG + ";" +
                        "  -luma-card: " + CARD + ";" +
                        "  -luma-card2: " + CARD2 + ";" +
                        "  -luma-border: " + BORDER + ";" +
                        "  -luma-border2: " + BORDER2 + ";" +
                        "  -luma-text: " + TEXT + ";" +
                        "  -luma-text2: " + TEXT2 + ";" +
                        "  -luma-text3: " + TEXT3 + ";" +
                        "}" +
                        ".luma-accent-button {" +
                        "  -fx-background-color: " + ac + ";" +
                        "  -fx-text-fill: " + acText + ";" +
                        "  -fx-font-weight: bold;" +
                        "  -fx-background-radius: 9px;" +
                        "  -fx-cursor: hand;" +
                        "  -fx-padding: 8 18;" +
                        "  -fx-effect: dropshadow(gaussian, " + ac + ", 10, 0.3, 0, 2);" +
                        "}" +
                        ".luma-accent-button:hover {" +
                        "  -fx-background-color: " + acDark + ";" +
                        "  -fx-effect: dropshadow(gaussian, " + ac + ", 16, 0.4, 0, 3);" +
                        "}" +
                        ".luma-accent-button:pressed {" +
                        "  -fx-background-color: " + acDark + ";" +
                        "  -fx-scale-x: 0.97; -fx-scale-y: 0.97;" +
                        "}" +
                        ".luma-ghost-button {" +
                        "  -fx-background-color: transparent;" +
                        "  -fx-text-fill: " + TEXT2 + ";" +
                        "  -fx-border-color: " + BORDER2 + ";" +
                        "  -fx-border-width: 1px;" +
                        "  -fx-border-radius: 9px;" +
                        "  -fx-background-radius: 9px;" +
                        "  -fx-cursor: hand;" +
                        "  -fx-padding: 8 18;" +
                        "}" +
                        ".luma-ghost-button:hover {" +
                        "  -fx-border-color: " + ac + ";" +
                        "  -fx-text-fill: " + ac + ";" +
                        "}" +
                        ".luma-accent-dot { -fx-fill: " + ac + "; -fx-effect: dropshadow(gaussian, " + ac + ", 10, 0.7, 0, 0); }" +
                        ".luma-accent-avatar { -fx-fill: " + ac + "; -fx-effect: dropshadow(gaussian, " + ac + ", 12, 0.4, 0, 0); }" +
                        ".luma-accent-avatar-big { -fx-fill: " + ac + "; -fx-effect: dropshadow(gaussian, " + ac + ", 14, 0.45, 0, 0); }" +
                        ".luma-accent-text { -fx-text-fill: " + ac + "; }" +
                        ".luma-sidebar-logo {" +
                        "  -fx-text-fill: " + ac + ";" +
                        "  -fx-font-size: 28px;" +
                        "  -fx-effect: dropshadow(gaussian, " + ac + ", 18, 0.5, 0, 0);" +
                        "}" +
                        ".luma-sidebar-nav:hover {" +
                        "  -fx-background-color: " + acDim + ";" +
                        "  -fx-background-radius: 10px;" +
                        "}" +
                        ".luma-sidebar-playerbox:hover { -fx-background-color: " + acDim + "; }" +
                        ".luma-scroll .scroll-bar .thumb {" +
                        "  -fx-background-color: " + ac + "55;" +
                        "  -fx-background-radius: 4;" +
                        "}" +
                        ".luma-scroll .scroll-bar .thumb:hover { -fx-background-color: " + ac + "99; }" +
                        ".luma-text-field:focused {" +
                        "  -fx-border-color: " + ac + ";" +
                        "  -fx-effect: dropshadow(gaussian, " + ac + ", 8, 0.2, 0, 0);" +
                        "}" +
                        ".luma-text-field-tight:focused { -fx-border-color: " + ac + "; }" +
                        ".combo-box:focused { -fx-border-color: " + ac + "; }" +
                        ".progress-bar .bar {" +
                        "  -fx-background-color: " + ac + ";" +
                        "  -fx-background-radius: 4;" +
                        "}" +
                        ".luma-topbar { -fx-background-color: transparent; -fx-border-color: " + ac + "33; }" +
                        ".luma-sidebar { -fx-background-color: " + sidebarOverlay() + "; }" +
                        ".luma-scroll, .luma-scroll > .viewport, .scroll-pane, .scroll-pane > .viewport { -fx-background: transparent; -fx-background-color: transparent; }" +
                        ".luma-win-close:hover { -fx-background-color: #ef4444; -fx-text-fill: white; }" +
                        ".luma-win-min:hover {" +
                        "  -fx-background-color: " + acDim + ";" +
                        "  -fx-text-fill: " + ac + ";" +
                        "}";

        // Encoding as UTF-8 before base64 keeps any non-ASCII characters intact in the data URI.
        byte[] b = css.getBytes(StandardCharsets.UTF_8);
        return "data:text/css;base64," + Base64.getEncoder().encodeToString(b);
    }

    /**
     * Does nothing before the UI exists. Otherwise it reloads the palette, restyles the window and
     * top bar, swaps the generated stylesheet in place, rebuilds the sidebar, panels and overlays,
     * reapplies translations and the session display. Overlays are rebuilt hidden, so an overlay
     * open during a theme change closes.
     */
    private void applyTheme() {
        if (rootStack == null || contentArea == null) return;
        refreshPalette();
        String ac = accent();

        if (windowRoot != null) {
            windowRoot.setStyle(appBgCss());
        }

        updateLanguageButton();

        if (topbarTitleLabel != null) {
            topbarTitleLabel.setStyle("-fx-text-fill:" + TEXT + ";-fx-font-size:13px;-fx-font-weight:bold;");
        }
        if (topbarVersionLabel != null) {
            topbarVersionLabel.setStyle("-fx-text-fill:" + TEXT3 + ";-fx-font-size:10px;");
        }

        if (primaryScene != null) {
            // The new sheet takes the old one's position, keeping it after the static sheet. If
            // the old URI is not found, the new one is appended.
            String oldUri = dynamicStyleUri;
            dynamicStyleUri = buildDynamicCss(ac);
            ObservableList<String> sheets = primaryScene.getStylesheets();
            int idx = sheets.indexOf(oldUri);
            if (idx >= 0) {
                sheets.set(idx, dynamicStyleUri);
            } else {
                sheets.add(dynamicStyleUri);
            }
        }

        if (mainLayout != null) {
            // A new sidebar replaces child 0; buildSidebar clears and refills sideNavBtns, so the
            // showView call below styles the new buttons.
            VBox newSidebar = buildSidebar();
            mainLayout.getChildren().set(0, newSidebar);
        }

        applyLogoColor(logoImageView, ac);

        // showView runs before the panels are rebuilt; rebuildAllPanels then shows the new panel
        // at the same index without the fade.
        if (activeViewIdx >= 0) {
            showView(activeViewIdx);
        }
        rebuildAllPanels();

        // The old overlays are kept so replaceRootNode can find their indices and put the new ones
        // in the same stacking slots.
        StackPane oldAuth = authOverlay;
        StackPane oldModal = modalOverlay;
        StackPane oldAccount = addAccountOverlay;
        authOverlay = buildAuthOverlay();
        modalOverlay = buildModalOverlay();
        addAccountOverlay = buildAddAccountOverlay();
        replaceRootNode(oldAuth, authOverlay);
        replaceRootNode(oldModal, modalOverlay);
        replaceRootNode(oldAccount, addAccountOverlay);
        // Adds the picker overlay back only if it is missing from the stack.
        if (modernColorPicker != null && !rootStack.getChildren().contains(modernColorPicker.getOverlay())) {
            rootStack.getChildren().add(modernColorPicker.getOverlay());
        }
        UiLanguage.apply(rootStack, cfg.language);

        updateSessionDisplay();
        if (profileDot != null) profileDot.setFill(Color.web(ac));
    }

    /**
     * Swaps a node in place so the stacking order of rootStack stays the same; a missing or null
     * node leaves the stack unchanged.
     */
    private void replaceRootNode(Node oldNode, Node newNode) {
        if (oldNode == null || newNode == null || rootStack == null) return;
        int index = rootStack.getChildren().indexOf(oldNode);
        if (index >= 0) rootStack.getChildren().set(index, newNode);
    }

    /**
     * Builds every panel again with the current palette and replaces all children in index order.
     * The view that was showing stays visible, and -1 hides them all. Fields such as playStatus
     * and consoleArea now point to the new nodes, so the new console starts empty.
     */
    private void rebuildAllPanels() {
        if (contentArea == null) return;
        int vis = activeViewIdx;

        homeWrapper = buildHomePanel();
        modsWrapper = buildUiModsPanel();
        settingsWrapper = buildSettingsPanel();
        historyWrapper = new Region();
        profileWrapper = buildProfilePanel();
        skinsWrapper = buildSkinsPanel();
        todoWrapper = todoPanel != null ? todoPanel.build() : new VBox();
        serversWrapper = buildServersPanel();
        versionsWrapper = buildVersionsPanel();

        Node[] panels = {homeWrapper, modsWrapper, settingsWrapper, historyWrapper,
                profileWrapper, skinsWrapper, todoWrapper, serversWrapper, versionsWrapper};
        contentArea.getChildren().setAll(panels);
        for (int i = 0; i < panels.length; i++) {
            panels[i].setVisible(i == vis);
            panels[i].setManaged(i == vis);
        }
        UiLanguage.apply(rootStack, cfg.language);
    }

    /**
     * Runs on the FX thread and rewrites every label that shows the player name, mode or initials,
     * then reloads the avatars. Premium sessions use the blue palette color for the sidebar dot.
     * gameRunning is recomputed from the engine's process before the Play button is refreshed.
     */
    private void updateSessionDisplay() {
        Platform.runLater(() -> {
            if (session == null) return;
            if (welcomeName != null) welcomeName.setText(session.username + "!");
            if (sidebarUsername != null) sidebarUsername.setText(session.username);
            if (sidebarInitials != null) sidebarInitials.setText(initials(session.username));
            boolean eng = UiLanguage.isEnglish(cfg.language);
            if (sidebarSubText != null) sidebarSubText.setText(session.mode==AuthService.AuthMode.OFFLINE ? (eng?"Offline account":"Konto offline") : (eng?"Premium account":"Konto premium"));
            if (sidebarDot != null) sidebarDot.setFill(Color.web(session.mode==AuthService.AuthMode.OFFLINE?accent():BLUE));
            if (profileName != null) profileName.setText(session.username);
            if (profileMode != null) profileMode.setText(session.mode==AuthService.AuthMode.OFFLINE ? (eng?"Offline account":"Konto offline") : (eng?"✓ Microsoft account":"✓ Konto Microsoft"));
            if (profileInitials != null) profileInitials.setText(initials(session.username));
            if (sidebarSkinIv != null && sidebarInitials != null) loadPlayerHead(session, sidebarSkinIv, sidebarInitials);
            if (profileSkinIv != null && profileInitials != null) loadPlayerHead(session, profileSkinIv, profileInitials);
            if (skinPreviewIv != null && skinPreviewFallback != null) {
                skinPreviewFallback.setText(initials(session.username));
                loadPlayerHead(session, skinPreviewIv, skinPreviewFallback);
            }
            // Derived from the engine's live process, so a rebuilt Play button shows Stop if the
            // game is still running.
            gameRunning = activeEngine != null && activeEngine.getRunningProcess() != null;
            updatePlayButton();
            updateDiscordPresence(launching);
        });
    }

    /**
     * Publishes nothing unless presence is enabled and the config, session and installation all
     * exist; the status shows the player name and the engine label with the version.
     */
    private void updateDiscordPresence(boolean playing) {
        if (cfg == null || !cfg.discordRpc || session == null || activeInstall == null) return;
        String playerLabel = UiLanguage.isEnglish(cfg.language) ? "Player: " : "Gracz: ";
        rpc.setPresence(playerLabel+session.username, activeInstall.engineLabel() + " " + activeInstall.version);
    }





    /**
     * Offline sessions show the head from the configured skin file when it loads; otherwise the
     * default avatar. Other sessions show initials and try three avatar services in order on the
     * image pool. The first reply with status 200, at least 200 bytes and a decodable image wins;
     * if none succeeds, the initials stay.
     */
    private void loadPlayerHead(AuthService.PlayerSession sess, ImageView iv, Label fallbackLabel) {
        if (sess.mode == AuthService.AuthMode.OFFLINE) {
            // Offline: pokaż wybrany skin z configa lub default Steve
            if (cfg != null && cfg.offlineSkinPath != null && !cfg.offlineSkinPath.isBlank()) {
                try {
                    Path localSkin = Path.of(cfg.offlineSkinPath);
                    if (Files.isRegularFile(localSkin)) {
                        Image image = new Image(localSkin.toUri().toString(), false);
                        if (!image.isError() && image.getWidth() > 0) {
                            iv.setImage(pl.tellanex.ui.SkinRenderer2D.extractHeadAvatar(image)); iv.setVisible(true); fallbackLabel.setVisible(false); return;
                        }
                    }
                } catch (Exception ignored) {}
            }
            iv.setImage(UiAssets.steveAvatar());
            iv.setVisible(true); fallbackLabel.setVisible(false);
        } else {
            iv.setImage(null); iv.setVisible(false); fallbackLabel.setVisible(true);
            boolean isPremium = sess.mode != AuthService.AuthMode.OFFLINE && sess.uuid != null && !sess.uuid.isBlank();
            // Dashes are removed because the avatar URLs take the UUID without them. Only a
            // session with a blank UUID falls back to the fixed UUID shown.
            String uuid = isPremium ? sess.uuid.replace("-", "") : "8667ba71b85a4004af54457a9734eed7";
            String[] urls = {
                    "https://crafatar.com/avatars/"+uuid+"?size=64&overlay=true",
                    "https://mc-heads.net/avatar/"+uuid+"/64",
                    "https://minotar.net/avatar/"+uuid+"/64"
            };
            imgExec.submit(() -> {
                for (String url : urls) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setRequestProperty("User-Agent","LumaClient/5.0.0");
                        conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                        conn.connect();
                        if (conn.getResponseCode()!=200){conn.disconnect();continue;}
                        byte[] b = conn.getInputStream().readAllBytes();
                        conn.disconnect();
                        // Replies under 200 bytes are skipped as too small to be a real avatar,
                        // and the next service is tried.
                        if (b.length < 200) continue;
                        Image img = new Image(new ByteArrayInputStream(b));
                        if (img.isError() || img.getWidth() < 1) continue;
                        Platform.runLater(()->{ iv.setImage(img); iv.setVisible(true); fallbackLabel.setVisible(false); });
                        return;
                    } catch (Exception ignored) {}
                }
            });
        }
    }

    /**
     * Falls back to #a855f7 when the config is missing or the accent is blank.
     */
    final String accent() {
        return (cfg != null && cfg.accentColor != null && !cfg.accentColor.isBlank()) ? cfg.accentColor : "#a855f7";
    }

    /**
     * Normalizes the theme name and writes it back to cfg, then lets UiTheme update the static
     * UiHelpers colors that other panels read, and copies them into this class's fields.
     */
    private void refreshPalette() {
        String theme = cfg == null ? "black" : UiTheme.normalize(cfg.theme);
        if (cfg != null) cfg.theme = theme;

        UiTheme.applyToHelpers(theme);
        BG = UiHelpers.BG;
        CARD = UiHelpers.CARD;
        CARD2 = UiHelpers.CARD2;
        BORDER = UiHelpers.BORDER;
        BORDER2 = UiHelpers.BORDER2;
        TEXT = UiHelpers.TEXT;
        TEXT2 = UiHelpers.TEXT2;
        TEXT3 = UiHelpers.TEXT3;
        GREEN = UiHelpers.GREEN;
        GREEN_DIM = UiHelpers.GREEN_DIM;
        ORANGE = UiHelpers.ORANGE;
        RED = UiHelpers.RED;
        BLUE = UiHelpers.BLUE;
    }

    /**
     * Every label gets one inline style with the font stack, color, pixel size and optional bold;
     * callers pass color strings such as palette values or "white".
     */
    private Label lbl(String t, int s, String c, boolean bold) {
        Label l = new Label(t);
        l.setStyle("-fx-font-family:'Google Sans','Segoe UI',system-ui,sans-serif;-fx-text-fill:" + c + ";-fx-font-size:" + s + "px;" + (bold ? "-fx-font-weight:bold;" : ""));
        return l;
    }


    private TextField tf(String ph) {
        TextField f = new TextField();
        f.setPromptText(ph); f.getStyleClass().add("luma-text-field"); return f;
    }

    private Button accentBtn(String t) {
        Button b = new Button(t);
        b.getStyleClass().add("luma-accent-button");
        b.setStyle("-fx-cursor:hand;-fx-padding:8 18;");
        return b;
    }

    private Button ghostBtn(String t) {
        Button b = new Button(t);
        b.getStyleClass().add("luma-ghost-button");
        String n = "-fx-background-color:transparent;-fx-text-fill:"+TEXT2+";-fx-cursor:hand;-fx-background-radius:9px;-fx-padding:8 18;-fx-border-color:"+BORDER2+";-fx-border-radius:9px;-fx-border-width:1px;";
        b.setStyle(n);
        b.setOnMouseEntered(e -> b.setStyle("-fx-background-color:"+CARD2+";-fx-text-fill:"+TEXT+";-fx-cursor:hand;-fx-background-radius:9px;-fx-padding:8 18;-fx-border-color:"+accent()+"88;-fx-border-radius:9px;-fx-border-width:1px;"));
        b.setOnMouseExited(e -> b.setStyle(n));
        return b;
    }

    private void styleCombo(ComboBox<?> c) { c.getStyleClass().add("luma-combo"); }

    private Label badge(String t, String color) {
        Label l = new Label(t);
        l.setStyle("-fx-background-color:"+CARD2+";-fx-text-fill:"+color+";-fx-font-size:10px;-fx-padding:2 8;-fx-background-radius:4px;-fx-border-color:"+BORDER+";-fx-border-radius:4px;");
        return l;
    }

    /**
     * Takes the first character upper-cased, so "steve" gives "S"; null or blank gives "?".
     */
    private String initials(String n) { return n != null && !n.isBlank() ? n.substring(0,1).toUpperCase() : "?"; }

    /**
     * Uses the default locale's format, so 3072 shows as "3.0 GB" or "3,0 GB"; values under 1024
     * show as whole MB.
     */
    private String ramLabel(int mb) { return mb >= 1024 ? String.format("%.1f GB", mb/1024.0) : mb+" MB"; }

    /**
     * Byte count to text: 1536 gives "2KB" because %.0f rounds 1.5 up, and 5,000,000 gives
     * "4.8MB".
     */
    private String human(long b) {
        if (b < 1024) return b+"B";
        if (b < 1048576) return String.format("%.0fKB", b/1024.0);
        return String.format("%.1fMB", b/1048576.0);
    }

    /**
     * Shortens large counts to one decimal: 1500 gives "1.5k" and 2,500,000 gives "2.5M".
     */
    private String fmtNum(long n) {
        if (n < 1000L) return Long.toString(n);
        if (n < 1_000_000L) return String.format("%.1fk", n/1000.0);
        if (n < 1_000_000_000L) return String.format("%.1fM", n/1_000_000.0);
        return String.format("%.1fB", n/1_000_000_000.0);
    }

    /**
     * Czyta ikonę z archiwum JAR/ZIP.
     * Najpierw odczytuje ścieżkę ikony zadeklarowaną w fabric.mod.json (przy mapie rozmiarów
     * wybiera największy), potem szuka pliku o tej ścieżce lub o typowej nazwie ikony.
     */
    private byte[] readIconFromZip(Path jarPath) {
        // Two passes over the archive, because a ZipInputStream reads only forward and the
        // manifest may come after the icon file. The first pass finds the declared icon path; the
        // second returns the first matching entry larger than 100 bytes, or null.
        String declaredIconPath = null;

        // Faza 1: Odczytaj deklarowaną ścieżkę ikony z fabric.mod.json
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jarPath)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Only the root-level fabric.mod.json is read; nested copies with a different path
                // do not match.
                if ("fabric.mod.json".equals(entry.getName())) {
                    String json = new String(zis.readAllBytes(), StandardCharsets.UTF_8);
                    try {
                        JsonObject obj = new Gson().fromJson(json, JsonObject.class);
                        if (obj != null && obj.has("icon")) {
                            JsonElement iconEl = obj.get("icon");

                            if (iconEl.isJsonPrimitive()) {
                                // Prosty format: "icon": "assets/icon.png"
                                declaredIconPath = iconEl.getAsString();
                            } else if (iconEl.isJsonObject()) {
                                // Obiekt z mapowaniem wielkości: {"16": "a.png", "32": "b.png"}
                                int bestSize = -1;
                                JsonObject iconObj = iconEl.getAsJsonObject();
                                // Picks the largest numeric size key, so {"16": "a.png", "128":
                                // "b.png"} gives b.png; non-numeric keys and non-string values are
                                // skipped.
                                for (Map.Entry<String, JsonElement> item : iconObj.entrySet()) {
                                    try {
                                        int size = Integer.parseInt(item.getKey());
                                        if (size > bestSize && item.getValue().isJsonPrimitive()) {
                                            bestSize = size;
                                            declaredIconPath = item.getValue().getAsString();
                                        }
                                    } catch (NumberFormatException ignored) {}
                                }
                            }
                        }
                    } catch (Exception ignored) {} // brak lub uszkodzony manifest – i tak przechodzimy do fazy 2
                    // Only one manifest is read, so the pass stops at it whether or not an icon
                    // was found.
                    break; // nieważne co było w fabric.mod.json – przechodzimy do wyszukiwania ikony
                }
                zis.closeEntry();
            }
        } catch (Exception ignored) {}

        // Faza 2: Znajdź ikonę po nazwie ścieżki
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jarPath)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // An entry matches if it is the declared path, a root pack.png, icon.png or
                // logo.png, assets/icon.png, or any .png whose path contains icon or logo. Entries
                // are checked in archive order, so a generic match that comes first wins over the
                // declared icon.
                boolean match =
                        (declaredIconPath != null && name.equals(declaredIconPath)) ||
                                (name.equals("pack.png") || name.equals("icon.png") || name.equals("logo.png")) ||
                                (name.equals("assets/icon.png")) ||
                                (name.endsWith(".png") && (name.contains("icon") || name.contains("logo")));

                if (match) {
                    byte[] bytes = zis.readAllBytes();
                    // Matches of 100 bytes or less are skipped and the scan goes on.
                    if (bytes.length > 100) return bytes;
                }
                zis.closeEntry();
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Scales each channel by 190 out of 255, about 75 percent. For example, #a855f7 becomes
     * #7d3fb8; an unparseable input returns a fixed dark purple.
     */
    private String darken(String hex) {
        try { Color c = Color.web(hex);
            return String.format("#%02x%02x%02x",(int)Math.max(0,Math.min(255,c.getRed()*190)),(int)Math.max(0,Math.min(255,c.getGreen()*190)),(int)Math.max(0,Math.min(255,c.getBlue()*190)));
        } catch (Exception ex) { return "#7c3aed"; }
    }

    /**
     * Gives the color at 20 percent opacity as rgba, for example #ff0000 as rgba(255,0,0,0.20),
     * with a fixed purple fallback when parsing fails.
     */
    final String dimOf(String hex) {
        try { Color c = Color.web(hex); return String.format("rgba(%d,%d,%d,0.20)",(int)(c.getRed()*255),(int)(c.getGreen()*255),(int)(c.getBlue()*255)); }
        catch (Exception ex) { return "rgba(168,85,247,0.20)"; }
    }

    private Region gap(int w) { Region r = new Region(); r.setMinWidth(w); r.setMaxWidth(w); return r; }
    private Region gapV(int h) { Region r = new Region(); r.setMinHeight(h); r.setMaxHeight(h); return r; }
    private Region grow(Region n) { HBox.setHgrow(n, Priority.ALWAYS); return n; }

    private VBox card() {
        VBox c = new VBox(12);
        c.setPadding(new Insets(16,18,16,18));
        c.setStyle("-fx-background-color:"+CARD+";-fx-background-radius:13px;-fx-border-color:"+BORDER+";-fx-border-radius:13px;-fx-border-width:1px;");
        return c;
    }


    /**
     * The switch's state is read from the dot's position: a negative X means off, so each click
     * flips it and reports the new value.
     */
    private HBox createCustomSwitch(String text, boolean initial, Consumer<Boolean> onToggle) {
        Label l = lbl(text, 11, TEXT2, false);
        String ac = accent();
        Rectangle bg = new Rectangle(34, 18, Color.web(initial ? ac : "#333333"));
        bg.setArcHeight(18); bg.setArcWidth(18);
        Circle dot = new Circle(7, Color.WHITE);
        dot.setTranslateX(initial ? 8 : -8);
        StackPane s = new StackPane(bg, dot);
        s.setCursor(Cursor.HAND);
        s.setOnMouseClicked(e -> {
            boolean next = dot.getTranslateX() < 0;
            dot.setTranslateX(next ? 8 : -8);
            bg.setFill(Color.web(next ? accent() : "#333333"));
            onToggle.accept(next);
        });
        HBox row = new HBox(8, l, s); row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private void stylePlayBtn(Button b, boolean active) {
        String ac = accent();
        String n = active ? "-fx-background-color:"+ac+";-fx-text-fill:white;-fx-font-size:12px;-fx-font-weight:bold;-fx-padding:9 20 9 20;-fx-background-radius:9px;-fx-cursor:hand;-fx-effect:dropshadow(gaussian,"+ac+",10,0.3,0,2);" : "-fx-background-color:"+CARD2+";-fx-text-fill:"+TEXT2+";-fx-font-size:12px;-fx-padding:9 20 9 20;-fx-background-radius:9px;-fx-cursor:hand;-fx-border-color:"+BORDER2+";-fx-border-radius:9px;-fx-border-width:1px;";
        b.setStyle(n);
    }

    /**
     * Two 0.3-second timelines fade the background. Each handler stops the other one first, so
     * entering and leaving quickly never runs both at once.
     */
    private void installHoverBg(Region r, Color from, Color to) {
        r.setBackground(new Background(new BackgroundFill(from, CornerRadii.EMPTY, Insets.EMPTY)));
        Timeline in = new Timeline(new KeyFrame(javafx.util.Duration.seconds(0.30), new KeyValue(r.backgroundProperty(), new Background(new BackgroundFill(to, CornerRadii.EMPTY, Insets.EMPTY)), Interpolator.EASE_BOTH)));
        Timeline out = new Timeline(new KeyFrame(javafx.util.Duration.seconds(0.30), new KeyValue(r.backgroundProperty(), new Background(new BackgroundFill(from, CornerRadii.EMPTY, Insets.EMPTY)), Interpolator.EASE_BOTH)));
        r.setOnMouseEntered(e -> { out.stop(); in.playFromStart(); });
        r.setOnMouseExited(e -> { in.stop(); out.playFromStart(); });
    }

    /**
     * Restarts the snow: any old canvas is removed, a new one bound to the window size is
     * inserted, and 75 particles get random position, fall speed, radius, alpha and sway. They
     * start spread over a fixed 1400x850 area and wrap to the real canvas size as they move.
     */
    private void startParticles() {
        if (rootStack == null) return;
        stopParticles();

        particleCanvas = new Canvas();
        particleCanvas.setMouseTransparent(true);
        particleCanvas.setStyle("-fx-background-color: transparent;");
        particleCanvas.widthProperty().bind(rootStack.widthProperty());
        particleCanvas.heightProperty().bind(rootStack.heightProperty());

        // Wstaw pod zawartość (indeks 1 — nad pierwszym dzieckiem)
        int insertIdx = Math.min(1, rootStack.getChildren().size());
        // Index 1 places the canvas above the window root but under the overlays; with an empty
        // stack it goes to index 0.
        rootStack.getChildren().add(insertIdx, particleCanvas);

        // The particle count is fixed; all per-particle data lives in parallel arrays indexed 0 to
        // 74.
        final int COUNT = 75;
        final double[] px = new double[COUNT], py = new double[COUNT];
        final double[] vy = new double[COUNT], pr = new double[COUNT], pa = new double[COUNT];
        final double[] swayAmp = new double[COUNT], swaySpeed = new double[COUNT], swayPhase = new double[COUNT];

        for (int i = 0; i < COUNT; i++) {
            px[i] = particleRng.nextDouble() * 1400;
            py[i] = particleRng.nextDouble() * 850;
            vy[i] = 0.035 + particleRng.nextDouble() * 0.085;   // prędkość opadania (px/ms)
            pr[i] = 1.2 + particleRng.nextDouble() * 2.8;       // promień cząstki
            pa[i] = 0.25 + particleRng.nextDouble() * 0.55;     // bazowa alpha
            swayAmp[i]   = 0.6 + particleRng.nextDouble() * 1.2;  // amplituda poziomego ruchu
            swaySpeed[i] = 1.2 + particleRng.nextDouble() * 2.0;  // prędkość bujania
            swayPhase[i] = particleRng.nextDouble() * Math.PI * 2;
        }

        // The last frame time is kept in an array so the timer can update it, and the start time
        // drives the sway phase.
        final long[] last = {System.nanoTime()};
        final long startNano = System.nanoTime();

        particleTimer = new AnimationTimer() {
            @Override public void handle(long now) {
                // Frame time in milliseconds is capped at 50, so after a stall of two seconds the
                // snow moves one 50 ms step instead of jumping. At 60 fps, dt is about 16.7, so a
                // speed of 0.1 px/ms falls about 1.7 pixels per frame.
                double dt = Math.min((now - last[0]) / 1_000_000.0, 50); // ms, max 50
                last[0] = now;

                double W = particleCanvas.getWidth();
                double H = particleCanvas.getHeight();
                // Skips drawing until the canvas has a real size, so flakes never wrap against a
                // zero-sized area.
                if (W < 10 || H < 10) return;

                GraphicsContext gc = particleCanvas.getGraphicsContext2D();
                gc.clearRect(0, 0, W, H);

                // Kolor akcentu jako bazowy dla cząstek
                String ac = accent();
                Color acColor;
                // An invalid accent string falls back to purple instead of stopping the timer with
                // an exception.
                try { acColor = Color.web(ac); } catch (Exception ex) { acColor = Color.web("#a855f7"); }

                double tSec = (now - startNano) / 1_000_000_000.0;

                for (int i = 0; i < COUNT; i++) {
                    // Ruch w dół z lekkim "bujaniem"
                    py[i] += vy[i] * dt;
                    // Horizontal drift is a sine of time: with an amplitude of 1.2 and a 16.7 ms
                    // frame, the most a flake shifts sideways is 1.2 × 16.7 × 0.05 ≈ 1.0 pixel per
                    // frame.
                    px[i] += Math.sin(swayPhase[i] + tSec * swaySpeed[i]) * swayAmp[i] * dt * 0.05;

                    // Zawijanie – wróć na górę po wyjściu poniżej ekranu
                    if (py[i] > H + 10) { py[i] = -10; px[i] = particleRng.nextDouble() * W; }
                    // Flakes that drift 15 pixels past either side come back in on the other side.
                    if (px[i] < -15) px[i] = W + 15;
                    if (px[i] > W + 15) px[i] = -15;

                    double alpha = pa[i];

                    // Glow – szerszy, słaby krąg w kolorze akcentu
                    if (pr[i] > 2.6) {
                        // Only flakes with a radius above 2.6 get a soft accent halo, 1.7 times
                        // their radius, at 22 percent of their alpha.
                        gc.setFill(new Color(acColor.getRed(), acColor.getGreen(), acColor.getBlue(), alpha * 0.22));
                        gc.fillOval(px[i] - pr[i] * 1.7, py[i] - pr[i] * 1.7, pr[i] * 3.4, pr[i] * 3.4);
                    }

                    // Jasny rdzeń – biały punkt
                    gc.setFill(new Color(0.96, 0.98, 1.0, alpha));
                    gc.fillOval(px[i] - pr[i], py[i] - pr[i], pr[i] * 2, pr[i] * 2);
                }
            }
        };
        particleTimer.start();
    }

    private void stopParticles() {
        // Stops the timer and takes the canvas out of the stack, so neither keeps drawing nor
        // holds layout space.
        if (particleTimer != null) { particleTimer.stop(); particleTimer = null; }
        if (particleCanvas != null) { rootStack.getChildren().remove(particleCanvas); particleCanvas = null; }
    }

    /**
     * Safe from any thread: the line is timestamped to the second, translated to the chosen
     * language, queued and a drain is scheduled. While more than 2000 lines are queued, the oldest
     * are dropped first.
     */
    private void log(String m) {
        if (m == null || m.isBlank()) return;
        String text = "[" + LocalTime.now().withNano(0) + "] "
                + UiLanguage.text(m, cfg != null ? cfg.language : "pl") + "\n";
        // The cap keeps the queue small when lines come faster than drains can empty them; lost
        // lines are always the oldest ones.
        while (pendingConsoleLogs.size() > 2000) {
            pendingConsoleLogs.poll();
        }
        pendingConsoleLogs.offer(text);
        scheduleConsoleDrain();
    }

    private void scheduleConsoleDrain() {
        // Only the caller that flips the flag from false to true posts a drain, so concurrent
        // callers never schedule duplicates.
        if (consoleDrainScheduled.compareAndSet(false, true)) {
            Platform.runLater(this::drainConsoleLogs);
        }
    }

    /**
     * Runs on the FX thread. It appends up to 12 queued lines in one call, trims the start of the
     * console past the character cap and scrolls to the bottom. It then clears the flag and waits
     * 120 ms before draining again if lines remain.
     */
    private void drainConsoleLogs() {
        try {
            // Before the console exists, queued lines are dropped rather than kept for later.
            if (consoleArea == null) {
                pendingConsoleLogs.clear();
                return;
            }
            StringBuilder batch = new StringBuilder();
            for (int i = 0; i < MAX_LOG_LINES_PER_DRAIN; i++) {
                String line = pendingConsoleLogs.poll();
                if (line == null) break;
                batch.append(line);
            }
            if (batch.length() <= 0) return;

            consoleArea.appendText(batch.toString());
            int len = consoleArea.getText().length();
            // Cuts exactly the overflow from the front: at 240,500 characters, the first 500 are
            // removed.
            int overflow = len - MAX_CONSOLE_CHARS;
            if (overflow > 0) {
                consoleArea.deleteText(0, overflow);
            }
            consoleArea.setScrollTop(Double.MAX_VALUE);
        } finally {
            // The flag is cleared in finally, even if appending throws, so logging can never stall
            // with a drain marked as pending but none queued.
            consoleDrainScheduled.set(false);
            if (!pendingConsoleLogs.isEmpty()) {
                PauseTransition pause = new PauseTransition(javafx.util.Duration.millis(CONSOLE_DRAIN_DELAY_MS));
                pause.setOnFinished(e -> scheduleConsoleDrain());
                pause.play();
            }
        }
    }

    /**
     * JavaFX calls this on exit, and the close button and CLOSE launch behavior also call it
     * directly. shutdownNow interrupts running work on both executors, and the Discord connection
     * is stopped.
     */
    @Override public void stop() { exec.shutdownNow(); imgExec.shutdownNow(); rpc.stop(); }
    /**
     * Hands control to JavaFX, which creates this class and calls start on the FX thread.
     */
    public static void main(String[] args) { launch(args); }
}
