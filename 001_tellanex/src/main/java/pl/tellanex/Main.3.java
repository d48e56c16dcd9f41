package pl.tellanex;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.kordamp.ikonli.javafx.FontIcon;

import pl.tellanex.ui.GrassBlockView;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiIcons;

public class Main extends Application {

    private String BORDER   = UiHelpers.BORDER;
    String TEXT     = UiHelpers.TEXT;
    private String TEXT2    = UiHelpers.TEXT2;

    private AuthService.PlayerSession session;
    private Circle  sidebarDot;
    private DropShadow avatarGlowEffect;
    private Label   sidebarInitials;
    private Label   sidebarUsername;
    private Label   sidebarSubText;
    private ImageView sidebarSkinIv;
    private VBox sidebarVBox;
    private ImageView logoImageView;
    private final List<Button> sideNavBtns = new ArrayList<>();
    private int activeViewIdx = -1;

    // Builds the left-hand sidebar of the app.
    // It contains the LumaClient logo and name at the top,
    // then the main navigation buttons (Home, Mods, My server, Settings),
    // and a player box at the bottom showing the logged-in user's avatar, name, and account status.
    private VBox buildSidebar() {
        sideNavBtns.clear();
        VBox sb = new VBox();
        sidebarVBox = sb;
        sb.setPrefWidth(192); sb.setMinWidth(192); sb.setMaxWidth(192);
        sb.getStyleClass().add("luma-sidebar");

        logoImageView = new ImageView();
        try {
            InputStream s = getClass().getResourceAsStream("/pl.tellanex/logo.png");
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
        nav.getChildren().addAll(
            sideNavBtn("mdoal-home", "Dom",        0),
            sideNavBtn("mdoal-extension", "Modyfikacje", 1),
            sideNavBtn("mdomz-play_arrow", "Mój serwer",7),
            sideNavBtn("mdomz-settings", "Ustawienia", 2)
        );

        VBox playerBox = new VBox(0);
        playerBox.getStyleClass().add("luma-sidebar-playerbox");
        playerBox.setPadding(new Insets(10, 12, 10, 12));
        playerBox.setCursor(Cursor.HAND);
        playerBox.setOnMouseClicked(e -> showView(4));
        installHoverBg(playerBox, Color.TRANSPARENT, Color.web(BORDER));
        VBox.setMargin(playerBox, new Insets(0, 12, 14, 12));

        sidebarDot = new Circle(17); sidebarDot.getStyleClass().add("luma-accent-avatar");
        sidebarInitials = lbl(initials(session.username), 12, "white", true);
        sidebarSkinIv = new ImageView(); sidebarSkinIv.setFitWidth(34); sidebarSkinIv.setFitHeight(34);
        sidebarSkinIv.setPreserveRatio(false); sidebarSkinIv.setVisible(false);
        sidebarSkinIv.setClip(new Circle(17, 17, 17));
        avatarGlowEffect = new javafx.scene.effect.DropShadow(10, Color.web(accent()));
        avatarGlowEffect.setSpread(0.12);
        StackPane avatarStack = new StackPane(sidebarDot, sidebarInitials, sidebarSkinIv);
        avatarStack.setPrefSize(34, 34); avatarStack.setMaxSize(34, 34);
        avatarStack.setEffect(avatarGlowEffect);
        loadPlayerHead(session, sidebarSkinIv, sidebarInitials);

        sidebarUsername = lbl(session.username, 13, TEXT, true);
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
}
