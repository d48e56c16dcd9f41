/*
 * An HSB colour picker shown as a modal overlay. The caller places the StackPane from getOverlay
 * in its scene, calls show with a starting hex, and receives the chosen hex through onApply. The
 * hue, sat and bri fields hold the state. The mouse handlers on the saturation/brightness square
 * and the hue track, and the Enter action of the hex field, each rewrite those fields and then
 * call updateUI, which repaints every dependent control from them. Apply, cancel, the close button
 * and a click on the dimmed backdrop all end in hide, which runs onCancel, so on apply onCancel
 * runs right after onApply.
 */
package pl.tellanex.ui;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

public class ModernColorPicker {
    private final StackPane overlay;
    private final Consumer<String> onApply;
    private final Runnable onCancel;

    // Color state
    private double hue = 45.0;
    private double sat = 1.0;
    private double bri = 1.0;

    // UI Components
    private final Rectangle swatchBox;
    private final Pane gradientPane;
    private final Circle pickerHandle;
    private final Pane hueTrack;
    private final Circle hueThumb;
    private final TextField hexField;
    private final Label rgbValLabel;
    /**
     * Makes a nested updateUI call return at once while one is running; it is cleared in a finally
     * block, so an exception cannot leave it stuck at true.
     */
    private boolean updating = false;

    public ModernColorPicker(Consumer<String> onApply, Runnable onCancel) {
        this.onApply = onApply;
        this.onCancel = onCancel;

        overlay = new StackPane();
        // Hidden and unmanaged, the overlay takes no layout space and gets no clicks until show
        // turns both flags on.
        overlay.setVisible(false);
        overlay.setManaged(false);
        overlay.setStyle("-fx-background-color: rgba(6, 9, 16, 0.78);");

        VBox card = new VBox(16);
        card.setMaxWidth(480);
        card.setMinWidth(460);
        card.setPadding(new Insets(20, 24, 22, 24));
        card.setStyle("-fx-background-color: #1a1d24; " +
                      "-fx-background-radius: 16; " +
                      "-fx-border-color: rgba(255, 255, 255, 0.12); " +
                      "-fx-border-radius: 16; " +
                      "-fx-border-width: 1; " +
                      "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.8), 32, 0, 0, 10);");

        // Header
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("Selektor kolorów");
        title.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #ffffff;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button closeBtn = new Button("✕");
        closeBtn.setCursor(Cursor.HAND);
        closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #8f88a9; -fx-font-size: 14px; -fx-padding: 2 6;");
        closeBtn.setOnAction(e -> hide());
        header.getChildren().addAll(title, spacer, closeBtn);

        // Visual Area
        HBox visualArea = new HBox(0);
        visualArea.setPrefHeight(160);
        visualArea.setMinHeight(160);
        visualArea.setMaxHeight(160);
        visualArea.setStyle("-fx-background-radius: 10; -fx-border-radius: 10; -fx-border-color: rgba(255, 255, 255, 0.1); -fx-border-width: 1;");

        // Swatch Left Box
        swatchBox = new Rectangle(130, 160);
        swatchBox.setArcWidth(0);
        swatchBox.setArcHeight(0);

        // SV Gradient Right Box
        gradientPane = new Pane();
        gradientPane.setPrefWidth(310);
        gradientPane.setPrefHeight(160);

        // Saturation/Brightness Base layers (dynamically updated based on Hue)
        Rectangle baseHueRect = new Rectangle(310, 160);
        Rectangle whiteOverlay = new Rectangle(310, 160);
        whiteOverlay.setFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.WHITE), new Stop(1, Color.TRANSPARENT)));
        Rectangle blackOverlay = new Rectangle(310, 160);
        blackOverlay.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.TRANSPARENT), new Stop(1, Color.BLACK)));

        pickerHandle = new Circle(8);
        pickerHandle.setFill(Color.WHITE);
        pickerHandle.setStroke(Color.web("#111522"));
        pickerHandle.setStrokeWidth(2.5);
        pickerHandle.setEffect(new DropShadow(4, Color.BLACK));
        // Lets presses and drags over the handle reach gradientPane, so event coordinates stay in
        // the pane's space.
        pickerHandle.setMouseTransparent(true);

        gradientPane.getChildren().addAll(baseHueRect, whiteOverlay, blackOverlay, pickerHandle);
        // Press and drag share one handler, so a click jumps the handle and a drag then follows
        // the pointer.
        gradientPane.setOnMousePressed(this::handleGradientMouse);
        gradientPane.setOnMouseDragged(this::handleGradientMouse);

        visualArea.getChildren().addAll(swatchBox, gradientPane);

        // Hue Slider Track
        VBox hueBox = new VBox(6);
        hueTrack = new Pane();
        hueTrack.setPrefHeight(14);
        hueTrack.setMinHeight(14);
        hueTrack.setMaxHeight(14);
        hueTrack.setCursor(Cursor.HAND);

        // The width of 432 is the card's 480 width minus its 24 + 24 side padding, and it must
        // match trackW in handleHueMouse and the factor in updateUI.
        Rectangle hueBg = new Rectangle(432, 14);
        hueBg.setArcWidth(14);
        hueBg.setArcHeight(14);
        hueBg.setFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.RED), new Stop(0.17, Color.YELLOW), new Stop(0.33, Color.LIME),
                new Stop(0.5, Color.CYAN), new Stop(0.67, Color.BLUE), new Stop(0.83, Color.MAGENTA), new Stop(1.0, Color.RED)));

        hueThumb = new Circle(10);
        hueThumb.setFill(Color.WHITE);
        hueThumb.setStroke(Color.web("#111522"));
        hueThumb.setStrokeWidth(2.5);
        // Centres the thumb vertically on the 14-high track.
        hueThumb.setCenterY(7);
        hueThumb.setEffect(new DropShadow(4, Color.BLACK));
        hueThumb.setMouseTransparent(true);

        hueTrack.getChildren().addAll(hueBg, hueThumb);
        hueTrack.setOnMousePressed(this::handleHueMouse);
        hueTrack.setOnMouseDragged(this::handleHueMouse);
        hueBox.getChildren().add(hueTrack);

        // Bottom Hex Row
        HBox bottomBar = new HBox(12);
        bottomBar.setAlignment(Pos.CENTER_LEFT);
        hexField = new TextField("#F59E0B");
        hexField.setPrefWidth(110);
        hexField.setPrefHeight(34);
        hexField.setStyle("-fx-background-color: #111318; -fx-text-fill: #ffffff; -fx-font-family: 'Consolas', monospace; -fx-font-weight: bold; -fx-background-radius: 8; -fx-border-color: rgba(255, 255, 255, 0.15); -fx-border-radius: 8;");
        // Typed text is committed only on Enter; editing alone changes no state.
        hexField.setOnAction(e -> applyHexInput(hexField.getText()));

        rgbValLabel = new Label("RGB(245, 158, 11)");
        rgbValLabel.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-font-size: 12px; -fx-text-fill: #8f88a9;");

        Region bSpacer = new Region();
        HBox.setHgrow(bSpacer, Priority.ALWAYS);

        Button cancelBtn = new Button("Anuluj");
        cancelBtn.setCursor(Cursor.HAND);
        cancelBtn.setPrefHeight(34);
        cancelBtn.setStyle("-fx-background-color: rgba(255, 255, 255, 0.08); -fx-text-fill: #ffffff; -fx-font-family: 'Google Sans', sans-serif; -fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 0 16;");
        cancelBtn.setOnAction(e -> hide());

        Button applyBtn = new Button("Zastosuj");
        applyBtn.setCursor(Cursor.HAND);
        applyBtn.setPrefHeight(34);
        applyBtn.setStyle("-fx-background-color: #3b82f6; -fx-text-fill: white; -fx-font-family: 'Google Sans', sans-serif; -fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 0 20;");
        // The hex is read before hide, and hide also runs onCancel after onApply.
        applyBtn.setOnAction(e -> {
            String currentHex = getHex();
            if (onApply != null) onApply.accept(currentHex);
            hide();
        });

        bottomBar.getChildren().addAll(hexField, rgbValLabel, bSpacer, cancelBtn, applyBtn);

        card.getChildren().addAll(header, visualArea, hueBox, bottomBar);
        overlay.getChildren().add(card);

        // Click empty bg to hide
        overlay.setOnMouseClicked(e -> {
            if (e.getTarget() == overlay) hide();
        });

        // Brings every control in line with the default HSB state before first display.
        updateUI();
    }

    public StackPane getOverlay() {
        return overlay;
    }

    /**
     * A blank, null or unparsable hex keeps the HSB values left from the previous session, so the
     * picker reopens on the last colour.
     */
    public void show(String initialHex) {
        if (initialHex != null && !initialHex.isBlank()) {
            try {
                Color c = Color.web(initialHex);
                hue = c.getHue();
                sat = c.getSaturation();
                bri = c.getBrightness();
            } catch (Exception ignored) {}
        }
        updateUI();
        overlay.setVisible(true);
        overlay.setManaged(true);
    }

    /**
     * Every way of closing passes through here, including apply, so onCancel runs on each close.
     */
    public void hide() {
        overlay.setVisible(false);
        overlay.setManaged(false);
        if (onCancel != null) onCancel.run();
    }

    /**
     * Maps the clamped pointer onto the fixed 310 by 160 square. For example, x 155 and y 40 give
     * sat 155/310 = 0.5 and bri 1 - 40/160 = 0.75; points outside the pane are pinned to its
     * edges.
     */
    private void handleGradientMouse(MouseEvent e) {
        double w = 310;
        double h = 160;
        double x = Math.max(0, Math.min(w, e.getX()));
        double y = Math.max(0, Math.min(h, e.getY()));

        sat = x / w;
        bri = 1.0 - (y / h);

        updateUI();
    }

    /**
     * Maps x linearly to degrees: x 216 gives 216/432 × 360 = 180. At the right end, 360 is
     * lowered to 359.9 so the stored hue stays below 360.
     */
    private void handleHueMouse(MouseEvent e) {
        double trackW = 432;
        double x = Math.max(0, Math.min(trackW, e.getX()));
        hue = (x / trackW) * 360.0;
        if (hue >= 360.0) hue = 359.9;
        updateUI();
    }

    /**
     * A missing '#' is added, so "f59e0b" becomes "#f59e0b". Text that Color.web rejects is
     * ignored, leaving the typed text in the field and the state unchanged.
     */
    private void applyHexInput(String text) {
        if (text == null) return;
        text = text.trim();
        if (!text.startsWith("#")) text = "#" + text;
        try {
            Color c = Color.web(text);
            hue = c.getHue();
            sat = c.getSaturation();
            bri = c.getBrightness();
            updateUI();
        } catch (Exception ignored) {}
    }

    /**
     * Uses the same rounding and format as updateUI, so the applied value equals the text shown in
     * the hex field.
     */
    private String getHex() {
        Color c = Color.hsb(hue, sat, bri);
        int r = (int) Math.round(c.getRed() * 255);
        int g = (int) Math.round(c.getGreen() * 255);
        int b = (int) Math.round(c.getBlue() * 255);
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * The only place the view is written from state. Handlers change hue, sat and bri and then
     * call this, never touching the controls directly.
     */
    private void updateUI() {
        if (updating) return;
        updating = true;
        try {
            Color pureHue = Color.hsb(hue, 1.0, 1.0);
            Color curColor = Color.hsb(hue, sat, bri);

            // Update swatch box
            swatchBox.setFill(curColor);

            // Update SV gradient base rect color
            if (!gradientPane.getChildren().isEmpty() && gradientPane.getChildren().get(0) instanceof Rectangle r) {
                r.setFill(pureHue);
            }

            // Update picker handle center coordinates
            double px = sat * 310;
            double py = (1.0 - bri) * 160;
            pickerHandle.setCenterX(px);
            pickerHandle.setCenterY(py);

            // Update hue thumb coordinates
            double hx = (hue / 360.0) * 432;
            // Hue 180 puts the thumb at 216, the middle of the track.
            hueThumb.setCenterX(hx);

            // Format hex & rgb
            int rVal = (int) Math.round(curColor.getRed() * 255);
            int gVal = (int) Math.round(curColor.getGreen() * 255);
            int bVal = (int) Math.round(curColor.getBlue() * 255);

            String hex = String.format("#%02X%02X%02X", rVal, gVal, bVal);
            // Rewriting the field replaces any text the user had typed but not committed with
            // Enter.
            hexField.setText(hex);
            rgbValLabel.setText(String.format("RGB(%d, %d, %d)", rVal, gVal, bVal));
        } finally {
            updating = false;
        }
    }
}
