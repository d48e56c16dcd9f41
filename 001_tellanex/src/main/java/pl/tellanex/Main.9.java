package pl.tellanex;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

import org.kordamp.ikonli.javafx.FontIcon;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiLanguage;

public class Main extends Application {

    // =====================================================================
    // Paleta kolorów
    // =====================================================================
    private String BG      = UiHelpers.BG;
    private String CARD    = UiHelpers.CARD;
    String CARD2   = UiHelpers.CARD2;
    private String BORDER  = UiHelpers.BORDER;
    private String BORDER2 = UiHelpers.BORDER2;
    String TEXT    = UiHelpers.TEXT;
    private String TEXT2   = UiHelpers.TEXT2;
    private String TEXT3   = UiHelpers.TEXT3;

    // =====================================================================
    // State
    // =====================================================================
    private Models.Config cfg;
    private AuthService.PlayerSession session;
    private final AuthService auth = new AuthService();

    private StackPane contentArea;
    private Label playStatus;

    // Auth overlay (Microsoft)
    private StackPane authOverlay;
    private Label authStatusLabel;
    private ProgressBar authExpireBar;
    private long authDeadlineMs = 0;
    private AnimationTimer authCountdownTimer;

    // Generic modal overlay (offline nick input etc.)
    private StackPane modalOverlay;
    private Label modalTitleLabel;
    private Label modalHintLabel;
    private TextField modalField;
    private Runnable modalOnOk;

    // Add-account picker overlay
    private StackPane addAccountOverlay;

    // Sidebar
    private final List<Button> sideNavBtns = new ArrayList<>();
    private int activeViewIdx = -1;

    /** Pokazuje overlay autoryzacji z countdown timerem. */
    private void showAuthOverlay(long deadlineMs) {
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
        if (authCountdownTimer != null) authCountdownTimer.stop();
        authOverlay.setVisible(false);
        authOverlay.setManaged(false);
    }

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
        okBtn.setOnAction(e -> { hideModalOverlay(); if (modalOnOk != null) modalOnOk.run(); });

        Button cancelBtn = ghostBtn("Anuluj");
        cancelBtn.setOnAction(e -> hideModalOverlay());

        HBox actions = new HBox(10, grow(new Region()), cancelBtn, okBtn);

        modalField.setOnAction(e -> okBtn.fire());

        box.getChildren().addAll(modalTitleLabel, modalHintLabel, modalField, actions);
        StackPane.setAlignment(box, Pos.CENTER);
        overlay.getChildren().add(box);
        return overlay;
    }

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
                        cfg.accounts.removeIf(a -> a.username.equals(newSess.username));
                        cfg.accounts.add(entry);
                        cfg.username = newSess.username;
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
        long deadline = System.currentTimeMillis() + 300_000;
        showAuthOverlay(deadline);
        setAuthStatus("Otwieranie przeglądarki…");
        auth.loginMicrosoft(
            newSession -> {
                hideAuthOverlay();
                session = newSession;
                // Zapisz konto
                Models.AccountEntry entry = new Models.AccountEntry(
                    newSession.username, newSession.uuid, newSession.accessToken, "MICROSOFT");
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
        if (idx == 1) refreshMods();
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
        return String.format("#%02x%02x%02x",
            (int) Math.round(c.getRed()*255),
            (int) Math.round(c.getGreen()*255),
            (int) Math.round(c.getBlue()*255));
    }

    /** Mieszanie dwóch kolorów liniowo (t: 0 = a, 1 = b). */
    private static Color mix(Color a, Color b, double t) {
        return new Color(
            a.getRed()  *(1-t) + b.getRed()  *t,
            a.getGreen()*(1-t) + b.getGreen()*t,
            a.getBlue() *(1-t) + b.getBlue() *t, 1.0);
    }

    /** Pionowy gradient tła: od koloru tła ku akcentowi. */
    private String appBgCss() {
        Color bg = Color.web(BG);
        Color ac = Color.web(accent());
        String top    = hex(mix(bg, ac, 0.03));
        String mid    = hex(mix(bg, ac, 0.10));
        String bottom = hex(mix(bg, ac, 0.32));
        return "-fx-background-color:linear-gradient(to bottom," + top + " 0%," + mid + " 55%," + bottom + " 100%);";
    }

    /** Półprzezroczysta nakładka paska bocznego, zależna od jasności tła. */
    private String sidebarOverlay() {
        Color bg = Color.web(BG);
        boolean light = bg.getRed()*0.299 + bg.getGreen()*0.587 + bg.getBlue()*0.114 > 0.6;
        return light ? "rgba(255,255,255,0.45)" : "rgba(0,0,0,0.30)";
    }

}
