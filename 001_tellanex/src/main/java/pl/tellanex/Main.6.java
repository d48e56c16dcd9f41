package pl.tellanex;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import pl.tellanex.ui.ModsPanel;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiLanguage;

public class Main extends Application {

    // ── Theme ─────────────────────────────────────────────────────────────────
    private String CARD   = UiHelpers.CARD;        String CARD2 = UiHelpers.CARD2;
    private String BORDER = UiHelpers.BORDER;
    String TEXT   = UiHelpers.TEXT;
    private String TEXT2  = UiHelpers.TEXT2;
    private String TEXT3  = UiHelpers.TEXT3;

    // ── State ─────────────────────────────────────────────────────────────────
    private Models.Config cfg;
    private AuthService.PlayerSession session;
    private Models.Installation activeInstall;

    private final AuthService auth = new AuthService();
    private final ModrinthService modrinth = new ModrinthService();
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Luma-Worker");
        t.setDaemon(true);
        return t;
    });
    private final ExecutorService imgExec = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "Luma-ImgLoader");
        t.setDaemon(true);
        return t;
    });

    // ── UI refs ───────────────────────────────────────────────────────────────
    private boolean launching = false;
    private Label playStatus;
    private ProgressBar playProg;
    private VBox consolePane;
    private VBox newsPane;
    private boolean gameRunning = false;
    private LauncherEngine activeEngine;

    private Stage primaryStage;
    private ModsPanel uiModsPanel;

    // ─────────────────────────────────────────────────────────────────────────
    // BUILD INSTALL LIST
    // ─────────────────────────────────────────────────────────────────────────
    private HBox buildInstallCard(Models.Installation inst) {
        boolean active = (inst == activeInstall);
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
        play.setOnAction(e -> {
            selectInstallation(inst);
            onPlay(inst);
        });

        Button del = new Button("✕");
        del.setStyle("-fx-background-color:transparent;-fx-text-fill:" + TEXT3 + ";"
                + "-fx-font-size:12px;-fx-cursor:hand;");
        del.setOnAction(e -> {
            cfg.installations.remove(inst);
            Models.saveConfig(cfg);
            if (activeInstall == inst)
                activeInstall = cfg.installations.isEmpty() ? null : cfg.installations.get(0);
            cfg.selectedInstallationName = activeInstall != null ? activeInstall.name : "";
            Models.saveConfig(cfg);
            refreshInstallList();
            if (uiModsPanel != null) uiModsPanel.refresh();
        });

        card.getChildren().addAll(icon, txt, play, del);
        // Kliknięcie w kartę wybiera instalację, chyba że trafiono w jeden z przycisków
        card.setOnMouseClicked(e -> {
            Node t = null;
            if (e.getTarget() instanceof Node n) t = n;
            Node n = t;
            while (n != null && n != card) {
                if (n instanceof Button) return;
                n = n.getParent();
            }
            selectInstallation(inst);
        });
        return card;
    }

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
        log("Uruchamianie: " + inst.name + " (" + inst.engineLabel() + " " + inst.version + ")");
        log("Gracz: " + session.username + " | RAM: " + cfg.ramMb + "MB | Tryb: " + session.mode);
        updateDiscordPresence(true);

        int ram = cfg.ramMb;

        // ── AUTO-REFRESH TOKENA ──────────────────────────────────────────────
        // Dla kont Microsoft ensureValidSession zwraca wynik przez callback,
        // launch kontynuowany jest dopiero po otrzymaniu sesji
        if (session.mode == AuthService.AuthMode.MICROSOFT) {
            playStatus.setText("Odświeżanie sesji Microsoft...");
            log("[AUTH] Odświeżam token Minecraft...");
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
        exec.submit(() -> {
            try {
                Platform.runLater(() -> playStatus.setText("Sprawdzanie środowiska Java…"));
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

                LauncherEngine eng = new LauncherEngine(
                        msg -> Platform.runLater(() -> playStatus.setText(msg)),
                        (pct, b) -> Platform.runLater(() -> playProg.setProgress(0.3 + pct * 0.7)),
                        line -> log(line)
                );
                eng.setJavaExe(javaExe);
                activeEngine = eng;

                // ── OFFLINE SKIN ─────────────────────────────────────────────────
                // Jeśli gracz offline ma ustawiony skin, przekaż ścieżkę przez system property
                if (s.mode == AuthService.AuthMode.OFFLINE
                        && cfg.offlineSkinPath != null && !cfg.offlineSkinPath.isBlank()) {
                    System.setProperty("luma.offlineSkinPath", cfg.offlineSkinPath);
                } else {
                    System.clearProperty("luma.offlineSkinPath");
                }

                // ── ON GAME EXIT CALLBACK ────────────────────────────────────────
                eng.setOnGameExit(() -> Platform.runLater(() -> {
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
                    if (Boolean.TRUE.equals(cfg.showParticles)) startParticles();
                }));
                Platform.runLater(this::stopParticles);
                if ("HIDE".equals(cfg.launchBehavior)) Platform.runLater(() -> primaryStage.hide());

                if (cfg.resolution != null && cfg.resolution.contains("x")) {
                    var parts = cfg.resolution.split("x");
                    try {
                        eng.setWindowSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                    } catch (Exception ignored) {
                    }
                }
                eng.setWindowTitle(cfg.lumaClientEnabled
                        ? "Luma Client v5.0.0 — Minecraft " + inst.version
                        : "Minecraft " + inst.version);
                if (cfg.jvmArgs != null && !cfg.jvmArgs.isBlank())
                    eng.setExtraJvmArgs(cfg.jvmArgs);
                if (cfg.quickJoinHost != null) {
                    eng.setQuickJoinHost(cfg.quickJoinHost);
                    eng.setQuickJoinPort(cfg.quickJoinPort != null ? cfg.quickJoinPort : "25565");
                }
                eng.setConfig(cfg);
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
                String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                Platform.runLater(() -> {
                    gameRunning = false;
                    updatePlayButton();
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
        if (uiModsPanel != null) uiModsPanel.refresh();
    }

    private VBox buildUiModsPanel() {
        uiModsPanel = new ModsPanel(cfg, exec, imgExec, http, modrinth,
                () -> activeInstall,
                msg -> Platform.runLater(() -> {
                    if (playStatus != null) playStatus.setText(msg);
                }),
                primaryStage,
                this::readIconFromZip);
        return uiModsPanel.build();
    }
}
