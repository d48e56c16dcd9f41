package pl.tellanex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import pl.tellanex.ui.ModernColorPicker;
import pl.tellanex.ui.TodoPanel;
import pl.tellanex.ui.UiAssets;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiLanguage;
import pl.tellanex.ui.UiTheme;

public class Main extends Application {
    private String BG = UiHelpers.BG;
    private String CARD = UiHelpers.CARD;
    String CARD2 = UiHelpers.CARD2;
    private String BORDER = UiHelpers.BORDER;
    private String BORDER2 = UiHelpers.BORDER2;
    String TEXT = UiHelpers.TEXT;
    private String TEXT2 = UiHelpers.TEXT2;
    private String TEXT3 = UiHelpers.TEXT3;
    private String GREEN = "#22c55e", GREEN_DIM = UiHelpers.GREEN_DIM;
    private String ORANGE = "#f97316";
    private String RED = "#ef4444", BLUE = "#3b82f6";

    private Models.Config cfg;
    private AuthService.PlayerSession session;
    private Models.Installation activeInstall;
    private final DiscordRPC rpc = new DiscordRPC();

    private final Gson gson = new Gson();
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

    private boolean launching = false;

    // Podstawowe elementy
    private StackPane rootStack;
    private StackPane contentArea;

    private Circle sidebarDot, profileDot;
    private Label sidebarInitials, sidebarUsername, sidebarSubText;
    private ImageView sidebarSkinIv, profileSkinIv, skinPreviewIv;

    private Label skinPreviewFallback;

    // Launcher
    private Label playStatus;
    private ListView<String> newInstallVersion;
    private TextField newInstallVersionSearch;

    // Profil
    private Label profileName, profileMode, profileInitials;

    private VBox settingsWrapper;
    private HBox mainLayout;
    private ImageView logoImageView;

    private VBox homeWrapper;
    private Node serversWrapper;
    private Node versionsWrapper;
    private BorderPane windowRoot;
    private Label welcomeName;
    private boolean gameRunning = false;

    private VBox modsWrapper;
    private Node historyWrapper = new Region();
    private VBox profileWrapper;
    private VBox skinsWrapper;
    private Node todoWrapper;
    private TodoPanel todoPanel;

    private String dynamicStyleUri = "";

    private volatile List<String> mojangVersions = new ArrayList<>();
    private volatile boolean versionsLoading = false;

    private Scene primaryScene;
    private Label topbarTitleLabel;
    private Label topbarVersionLabel;
    private StackPane authOverlay;
    private StackPane modalOverlay;
    private StackPane addAccountOverlay;
    private ModernColorPicker modernColorPicker;
    private int activeViewIdx = -1;

    // --- Dynamiczny system motywów CSS ---
    private String buildDynamicCss(String ac) {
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

        byte[] b = css.getBytes(StandardCharsets.UTF_8);
        return "data:text/css;base64," + Base64.getEncoder().encodeToString(b);
    }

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
            VBox newSidebar = buildSidebar();
            mainLayout.getChildren().set(0, newSidebar);
        }

        applyLogoColor(logoImageView, ac);

        if (activeViewIdx >= 0) {
            showView(activeViewIdx);
        }
        rebuildAllPanels();

        StackPane oldAuth = authOverlay;
        StackPane oldModal = modalOverlay;
        StackPane oldAccount = addAccountOverlay;
        authOverlay = buildAuthOverlay();
        modalOverlay = buildModalOverlay();
        addAccountOverlay = buildAddAccountOverlay();
        replaceRootNode(oldAuth, authOverlay);
        replaceRootNode(oldModal, modalOverlay);
        replaceRootNode(oldAccount, addAccountOverlay);
        if (modernColorPicker != null && !rootStack.getChildren().contains(modernColorPicker.getOverlay())) {
            rootStack.getChildren().add(modernColorPicker.getOverlay());
        }
        UiLanguage.apply(rootStack, cfg.language);

        updateSessionDisplay();
        if (profileDot != null) profileDot.setFill(Color.web(ac));
    }

    private void replaceRootNode(Node oldNode, Node newNode) {
        if (oldNode == null || newNode == null || rootStack == null) return;
        int index = rootStack.getChildren().indexOf(oldNode);
        if (index >= 0) rootStack.getChildren().set(index, newNode);
    }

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
            gameRunning=false;
            updatePlayButton();
            updateDiscordPresence(launching);
        });
    }

    private void updateDiscordPresence(boolean playing) {
        if (cfg == null || !cfg.discordRpc || session == null || activeInstall == null) return;
        String playerLabel = UiLanguage.isEnglish(cfg.language) ? "Player: " : "Gracz: ";
        rpc.setPresence(playerLabel+session.username, activeInstall.engineLabel() + " " + activeInstall.version);
    }

    private void loadMojangVersionsAsync() {
        if (versionsLoading) return;
        versionsLoading = true;
        exec.submit(() -> {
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
                    if (playStatus != null) {
                        String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                        playStatus.setText("✕ Manifest Mojang: " + msg);
                    }
                });
            }
        });
    }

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

    private boolean isFullRelease(String v) { return v.matches("\\d+\\.\\d+(\\.\\d+)?"); }
    private boolean isSnapshot(String v)    { return v.matches("\\d{2}w\\d{2}[a-z]"); }

    private void updateVersionList() {
        if (newInstallVersion == null) return;
        List<String> base = mojangVersions == null ? List.of() : mojangVersions;
        if (!cfg.showSnapshots) base = base.stream().filter(this::isFullRelease).toList();
        else base = base.stream().filter(v -> isFullRelease(v) || isSnapshot(v)).toList();

        String query = newInstallVersionSearch != null ? newInstallVersionSearch.getText().trim().toLowerCase() : "";
        List<String> filtered = query.isBlank() ? base : base.stream().filter(v -> v.toLowerCase().contains(query)).toList();
        if (filtered.isEmpty()) filtered = List.of("1.21.4");

        String prev = newInstallVersion.getSelectionModel().getSelectedItem();
        newInstallVersion.getItems().setAll(filtered);
        if (prev != null && filtered.contains(prev)) newInstallVersion.getSelectionModel().select(prev);
        else if (!filtered.isEmpty()) newInstallVersion.getSelectionModel().selectFirst();
        newInstallVersion.refresh();
    }

    private void loadPlayerHead(AuthService.PlayerSession sess, ImageView iv, Label fallbackLabel) {
        if (sess.mode == AuthService.AuthMode.OFFLINE) {
            // Offline: pokaż wybrany skin z configa lub default Steve
            if (cfg != null && cfg.offlineSkinPath != null && !cfg.offlineSkinPath.isBlank()) {
                try {
                    Path localSkin = Path.of(cfg.offlineSkinPath);
                    if (Files.isRegularFile(localSkin)) {
                        Image image = new Image(localSkin.toUri().toString(), false);
                        if (!image.isError() && image.getWidth() > 0) {
                            iv.setImage(image); iv.setVisible(true); fallbackLabel.setVisible(false); return;
                        }
                    }
                } catch (Exception ignored) {}
            }
            iv.setImage(UiAssets.steveAvatar());
            iv.setVisible(true); fallbackLabel.setVisible(false);
        } else {
            iv.setImage(null); iv.setVisible(false); fallbackLabel.setVisible(true);
            boolean isPremium = sess.mode != AuthService.AuthMode.OFFLINE && sess.uuid != null && !sess.uuid.isBlank();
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

    final String accent() {
        return (cfg != null && cfg.accentColor != null && !cfg.accentColor.isBlank()) ? cfg.accentColor : "#a855f7";
    }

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
        GREEN = "#22c55e";
        GREEN_DIM = UiHelpers.GREEN_DIM;
        ORANGE = "#f97316";
        RED = "#ef4444";
        BLUE = "#3b82f6";
    }

    private Label lbl(String t, int s, String c, boolean bold) {
        Label l = new Label(t);
        l.setStyle("-fx-font-family:'Google Sans','Segoe UI',system-ui,sans-serif;-fx-text-fill:" + c + ";-fx-font-size:" + s + "px;" + (bold ? "-fx-font-weight:bold;" : ""));
        return l;
    }

}
