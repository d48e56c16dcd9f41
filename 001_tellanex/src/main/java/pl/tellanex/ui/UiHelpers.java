/*
 * Base class for UI screens, providing factories for labels, fields, buttons, cards, spacers and
 * switches, plus number formatters and color math. Palette colors sit in mutable static strings
 * shared by all instances. Factories read them at call time, so a widget built before a theme
 * change keeps its old inline style. The accent color comes from each instance's config. Most
 * controls get CSS style classes, while labels, badges, cards and play buttons get inline styles
 * built from the current palette.
 */
package pl.tellanex.ui;

import java.util.function.Consumer;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import pl.tellanex.Models;

/**
 * Shared widget factories + color helpers for the JavaFX UI.
 */
public abstract class UiHelpers {
    // Current palette colors; replaced by UiTheme.applyToHelpers when the theme changes.
    public static String BG = "#0a0a0c", CARD = "#131316", CARD2 = "#18181c";
    public static String BORDER = "#1c1c21", BORDER2 = "#27272e";
    public static String TEXT = "#ffffff", TEXT2 = "#d8d8e2", TEXT3 = "#a6a5b8";
    /**
     * GREEN, ORANGE, RED and BLUE are final and stay the same in every theme, unlike GREEN_DIM.
     */
    public static final String GREEN = "#22c55e";
    public static String GREEN_DIM = "#0f2318";
    public static final String ORANGE = "#f97316";
    public static final String RED = "#ef4444";
    public static final String BLUE = "#3b82f6";

    protected Models.Config cfg;
    protected UiHelpers(Models.Config cfg) { this.cfg = cfg; }

    /**
     * A null config, or a null or blank accentColor, gives the purple default; the value is not
     * checked as a color here.
     */
    public String accent() { return cfg != null && cfg.accentColor != null && !cfg.accentColor.isBlank() ? cfg.accentColor : "#a855f7"; }

    public Label lbl(String t, int s, String c, boolean bold) {
        Label l = new Label(t);
        // The font list falls back through Segoe UI and system fonts. Size is in pixels, and the
        // weight is added only when bold is set.
        l.setStyle("-fx-font-family:'Google Sans','Segoe UI',system-ui,sans-serif;-fx-text-fill:" + c + ";-fx-font-size:" + s + "px;" + (bold ? "-fx-font-weight:bold;" : ""));
        return l;
    }

    public TextField tf(String ph) {
        TextField f = new TextField();
        f.setPromptText(ph);
        f.getStyleClass().add("luma-text-field");
        return f;
    }

    public Button accentBtn(String t) {
        Button b = new Button(t);
        b.getStyleClass().add("luma-accent-button");
        return b;
    }

    public Button ghostBtn(String t) {
        Button b = new Button(t);
        b.getStyleClass().add("luma-ghost-button");
        return b;
    }

    public <T> void styleCombo(ComboBox<T> c) {
        c.getStyleClass().add("luma-combo");
    }

    public Label badge(String t, String color) {
        Label l = new Label(t);
        // The text color comes from the caller, while the background and border come from the
        // palette at call time.
        l.setStyle("-fx-background-color:" + CARD2 + ";-fx-text-fill:" + color + ";-fx-font-size:10px;-fx-padding:2 8;-fx-background-radius:4px;-fx-border-color:" + BORDER + ";-fx-border-radius:4px;");
        return l;
    }

    public javafx.scene.layout.VBox card() {
        javafx.scene.layout.VBox c = new javafx.scene.layout.VBox(12);
        c.setPadding(new Insets(16, 18, 16, 18));
        c.setStyle("-fx-background-color:" + CARD + ";-fx-background-radius:13px;-fx-border-color:" + BORDER + ";-fx-border-radius:13px;-fx-border-width:1px;");
        return c;
    }

    public javafx.scene.layout.Region gap(int w) {
        javafx.scene.layout.Region r = new javafx.scene.layout.Region();
        // Pinning both min and max fixes the width, so the region acts as a rigid horizontal
        // spacer.
        r.setMinWidth(w); r.setMaxWidth(w);
        return r;
    }
    public javafx.scene.layout.Region gapV(int h) {
        javafx.scene.layout.Region r = new javafx.scene.layout.Region();
        r.setMinHeight(h); r.setMaxHeight(h);
        return r;
    }
    /**
     * Returns the same node so it can be wrapped inline while adding to a row; the grow hint only
     * matters inside an HBox.
     */
    public <T extends javafx.scene.layout.Region> T grow(T n) {
        HBox.setHgrow(n, Priority.ALWAYS);
        return n;
    }

    /* Animates the background between two colors on mouse enter/exit. */
    public void installHoverBg(Region r, Color from, Color to) {
        r.setBackground(new Background(new BackgroundFill(from, CornerRadii.EMPTY, Insets.EMPTY)));
        Timeline in = new Timeline(new KeyFrame(Duration.seconds(0.3), new KeyValue(r.backgroundProperty(), new Background(new BackgroundFill(to, CornerRadii.EMPTY, Insets.EMPTY)), Interpolator.EASE_BOTH)));
        Timeline out = new Timeline(new KeyFrame(Duration.seconds(0.3), new KeyValue(r.backgroundProperty(), new Background(new BackgroundFill(from, CornerRadii.EMPTY, Insets.EMPTY)), Interpolator.EASE_BOTH)));
        // Each handler stops the other timeline before restarting its own, so the two 0.3 s
        // animations never drive backgroundProperty at once.
        r.setOnMouseEntered(e -> { out.stop(); in.playFromStart(); });
        r.setOnMouseExited(e -> { in.stop(); out.playFromStart(); });
    }

    /* Labeled toggle switch; the knob's position holds the current state. */
    public HBox createCustomSwitch(String text, boolean initial, Consumer<Boolean> onToggle) {
        Label l = lbl(text, 11, TEXT2, false);
        String ac = accent();
        Rectangle bg = new Rectangle(34, 18, Color.web(initial ? ac : "#333333"));
        bg.setArcHeight(18); bg.setArcWidth(18);
        Circle dot = new Circle(7, Color.WHITE);
        dot.setTranslateX(initial ? 8 : -8);
        StackPane s = new StackPane(bg, dot);
        s.setCursor(Cursor.HAND);
        s.setOnMouseClicked(e -> {
            // A negative offset means off, so a click turns it on. Visuals update first, and then
            // onToggle receives the new value.
            boolean next = dot.getTranslateX() < 0;
            dot.setTranslateX(next ? 8 : -8);
            // accent() is read at click time, so a changed accent color shows on the next toggle.
            bg.setFill(Color.web(next ? accent() : "#333333"));
            onToggle.accept(next);
        });
        HBox row = new HBox(8, l, s);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Returns rgba(r,g,b,0.20) string for a hex like "#aabbcc". */
    public String dimOf(String hex) {
        try {
            Color c = Color.web(hex);
            // Channels are scaled from 0–1 to 0–255 and truncated, e.g. "#a855f7" gives
            // rgba(168,85,247,0.20), which is also the value returned for unparseable input.
            return String.format("rgba(%d,%d,%d,0.20)",
                (int)(c.getRed()*255), (int)(c.getGreen()*255), (int)(c.getBlue()*255));
        } catch (Exception e) { return "rgba(168,85,247,0.20)"; }
    }

    /** Scales each channel of a hex color to 190/255 of its value. */
    public String darken(String hex) {
        try {
            Color c = Color.web(hex);
            // Example: "#ffffff" has channels of 1.0, which become 190, so the result is
            // "#bebebe". Input that can't be parsed returns "#7c3aed".
            return String.format("#%02x%02x%02x",
                (int)Math.max(0, Math.min(255, c.getRed()*190)),
                (int)Math.max(0, Math.min(255, c.getGreen()*190)),
                (int)Math.max(0, Math.min(255, c.getBlue()*190)));
        } catch (Exception e) { return "#7c3aed"; }
    }

    public String initials(String n) {
        if (n == null || n.isBlank()) return "?";
        // Only the first character is used, e.g. "ada" → "A". A string with leading spaces like "
        // bob" returns " " because isBlank checks the whole string.
        return n.substring(0, 1).toUpperCase();
    }

    public String ramLabel(int mb) {
        // 1536 → "1.5 GB", 1023 → "1023 MB". String.format follows the default locale, so the
        // decimal mark may be a comma.
        if (mb >= 1024) return String.format("%.1f GB", mb / 1024.0);
        return mb + " MB";
    }

    /** Formats a byte count as B, KB or MB, e.g. 1024 → "1KB". */
    public String human(long b) {
        if (b < 1024) return b + "B";
        // Rounds half up, so 1536 → "2KB". Just under 1 MB, 1048575 rounds to "1024KB".
        if (b < 1024 * 1024) return String.format("%.0fKB", b / 1024.0);
        return String.format("%.1fMB", b / (1024.0 * 1024));
    }

    public String fmtNum(long n) {
        if (n < 1000) return Long.toString(n);
        // 1500 → "1.5k". Values near a boundary can round up, e.g. 999950 → "1000.0k". Negative
        // values always take the plain branch.
        if (n < 1_000_000) return String.format("%.1fk", n / 1000.0);
        if (n < 1_000_000_000) return String.format("%.1fM", n / 1_000_000.0);
        return String.format("%.1fB", n / 1_000_000_000.0);
    }

    public void stylePlayBtn(Button b, boolean active) {
        String ac = accent();
        // Active uses the accent as both the fill and the drop-shadow color. Inactive uses the
        // card palette with a border, which is read at call time.
        b.setStyle(active
            ? "-fx-background-color:" + ac + ";-fx-text-fill:white;-fx-font-size:12px;-fx-font-weight:bold;-fx-padding:9 20 9 20;-fx-background-radius:9px;-fx-cursor:hand;-fx-effect:dropshadow(gaussian," + ac + ",10,0.3,0,2);"
            : "-fx-background-color:" + CARD2 + ";-fx-text-fill:" + TEXT2 + ";-fx-font-size:12px;-fx-padding:9 20 9 20;-fx-background-radius:9px;-fx-cursor:hand;-fx-border-color:" + BORDER2 + ";-fx-border-radius:9px;-fx-border-width:1px;");
    }
}
