package pl.tellanex;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import pl.tellanex.ui.ModernColorPicker;
import pl.tellanex.ui.SkinsPanel;
import pl.tellanex.ui.SmoothScroll;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiTheme;

public class Main extends Application {

    // ── Theme ─────────────────────────────────────────────────────────────────
    private String CARD   = UiHelpers.CARD;
    String CARD2  = UiHelpers.CARD2;
    private String BORDER = UiHelpers.BORDER;
    private String BORDER2= UiHelpers.BORDER2;
    String TEXT   = UiHelpers.TEXT;
    private String TEXT2  = UiHelpers.TEXT2;
    private String TEXT3  = UiHelpers.TEXT3;
    private String GREEN    = "#22c55e";
    private String GREEN_DIM= UiHelpers.GREEN_DIM;

    // ── State ─────────────────────────────────────────────────────────────────
    private Models.Config cfg;
    private AuthService.PlayerSession session;
    private final AuthService auth = new AuthService();

    // Single named daemon worker thread.
    private final ExecutorService exec =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Luma-Worker");
            t.setDaemon(true);
            return t;
        });

    // ── UI refs ────────────────────────────────────────────────────────────────

    private Circle          profileDot;
    private ImageView       profileSkinIv;
    private VBox            accountsList;
    private Label           playStatus, profileName, profileMode, profileInitials;
    private Stage     primaryStage;

    private Label           authStatusLabel;
    private ProgressBar authExpireBar;

    private ModernColorPicker modernColorPicker;

    // ── Skins panel ──────────────────────────────────────────────────────────
    private SkinsPanel uiSkinsPanel;

    // ═══════════════════════════════════════════════════════════════════════════
    // Settings panel
    // ═══════════════════════════════════════════════════════════════════════════

    private VBox settingsSectionHeader(String title, String desc) {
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

    private VBox buildJreCard() {
        VBox jreCard = settingsCard();
        int[] versions  = {8, 17, 21};
        String[] mcFor  = {"MC < 1.17", "MC 1.17–1.20.4", "MC ≥ 1.20.5"};
        for (int i = 0; i < versions.length; i++) {
            int jv = versions[i]; String mc = mcFor[i];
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
        cfg.setAccentColor(hex);
        Models.saveConfig(cfg);
        applyTheme();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Profile panel
    // ═══════════════════════════════════════════════════════════════════════════

    private VBox buildProfilePanel() {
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
        refreshAccounts(); return p;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Skins & Capes panel
    // Delegates to SkinsPanel — Main.java only wires it up.
    // ═══════════════════════════════════════════════════════════════════════════

    private VBox buildSkinsPanel() {
        uiSkinsPanel = new SkinsPanel(cfg, () -> session, primaryStage, exec,
            msg -> Platform.runLater(() -> { if (playStatus != null) playStatus.setText(msg); }),
            this::updateSessionDisplay);
        return uiSkinsPanel.build();
    }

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
                cfg.offlineSkinPath=acc.offlineSkinPath!=null?acc.offlineSkinPath:"";
                Models.saveConfig(cfg);
                updateSessionDisplay(); refreshAccounts();
            });
            Button rem = new Button("✕"); rem.setStyle("-fx-background-color:transparent;-fx-text-fill:" + TEXT3 + ";-fx-cursor:hand;-fx-font-size:12px;");
            rem.setOnAction(e -> { cfg.accounts.remove(acc); Models.saveConfig(cfg); refreshAccounts(); });
            card.getChildren().addAll(av, txt, use, rem); accountsList.getChildren().add(card);
        }
    }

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
}
