package pl.tellanex;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.BufferedInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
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
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiLanguage;

public class Main extends Application {

    private String CARD = UiHelpers.CARD;
    String CARD2 = UiHelpers.CARD2;
    private String BORDER = UiHelpers.BORDER;
    private String BORDER2 = UiHelpers.BORDER2;
    String TEXT = UiHelpers.TEXT;
    private String TEXT2 = UiHelpers.TEXT2;

    private Models.Config cfg;
    private final DiscordRPC rpc = new DiscordRPC();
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

    private StackPane rootStack;
    private TextArea consoleArea;
    private final ConcurrentLinkedQueue<String> pendingConsoleLogs = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean consoleDrainScheduled = new AtomicBoolean(false);
    private ToggleGroup engineGroup;

    private AnimationTimer particleTimer;
    private Canvas particleCanvas;
    private final Random particleRng = new Random();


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

    private String initials(String n) { return n != null && !n.isBlank() ? n.substring(0,1).toUpperCase() : "?"; }

    private String ramLabel(int mb) { return mb >= 1024 ? String.format("%.1f GB", mb/1024.0) : mb+" MB"; }

    private String human(long b) {
        if (b < 1024) return b+"B";
        if (b < 1048576) return String.format("%.0fKB", b/1024.0);
        return String.format("%.1fMB", b/1048576.0);
    }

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
        String declaredIconPath = null;

        // Faza 1: Odczytaj deklarowaną ścieżkę ikony z fabric.mod.json
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jarPath)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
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
                boolean match =
                        (declaredIconPath != null && name.equals(declaredIconPath)) ||
                                (name.equals("pack.png") || name.equals("icon.png") || name.equals("logo.png")) ||
                                (name.equals("assets/icon.png")) ||
                                (name.endsWith(".png") && (name.contains("icon") || name.contains("logo")));

                if (match) {
                    byte[] bytes = zis.readAllBytes();
                    if (bytes.length > 100) return bytes;
                }
                zis.closeEntry();
            }
        } catch (Exception ignored) {}

        return null;
    }

    private String darken(String hex) {
        try { Color c = Color.web(hex);
            return String.format("#%02x%02x%02x",(int)Math.max(0,Math.min(255,c.getRed()*190)),(int)Math.max(0,Math.min(255,c.getGreen()*190)),(int)Math.max(0,Math.min(255,c.getBlue()*190)));
        } catch (Exception ex) { return "#7c3aed"; }
    }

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

    private ToggleButton createEngineToggle(String name, Models.Engine eng, boolean left) {
        ToggleButton tb = new ToggleButton(name);
        tb.setToggleGroup(engineGroup); tb.setUserData(eng);
        tb.setPrefSize(130, 38);

        Runnable update = () -> {
            boolean sel = tb.isSelected(); String ac = accent();
            tb.setStyle("-fx-background-color:"+(sel? dimOf(ac):CARD2)+";-fx-text-fill:"+(sel?"white":TEXT2)+";-fx-border-color:"+(sel?ac:BORDER2)+";-fx-border-width:1;-fx-background-radius:10;-fx-border-radius:10;-fx-font-weight:bold;-fx-cursor:hand;");
        };

        tb.selectedProperty().addListener((o, ov, nv) -> update.run());

        if (eng == Models.Engine.VANILLA) { tb.setSelected(true); }
        update.run();
        return tb;
    }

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

    private void installHoverBg(Region r, Color from, Color to) {
        r.setBackground(new Background(new BackgroundFill(from, CornerRadii.EMPTY, Insets.EMPTY)));
        Timeline in = new Timeline(new KeyFrame(javafx.util.Duration.seconds(0.30), new KeyValue(r.backgroundProperty(), new Background(new BackgroundFill(to, CornerRadii.EMPTY, Insets.EMPTY)), Interpolator.EASE_BOTH)));
        Timeline out = new Timeline(new KeyFrame(javafx.util.Duration.seconds(0.30), new KeyValue(r.backgroundProperty(), new Background(new BackgroundFill(from, CornerRadii.EMPTY, Insets.EMPTY)), Interpolator.EASE_BOTH)));
        r.setOnMouseEntered(e -> { out.stop(); in.playFromStart(); });
        r.setOnMouseExited(e -> { in.stop(); out.playFromStart(); });
    }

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
        rootStack.getChildren().add(insertIdx, particleCanvas);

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

        final long[] last = {System.nanoTime()};
        final long startNano = System.nanoTime();

        particleTimer = new AnimationTimer() {
            @Override public void handle(long now) {
                double dt = Math.min((now - last[0]) / 1_000_000.0, 50); // ms, max 50
                last[0] = now;

                double W = particleCanvas.getWidth();
                double H = particleCanvas.getHeight();
                if (W < 10 || H < 10) return;

                GraphicsContext gc = particleCanvas.getGraphicsContext2D();
                gc.clearRect(0, 0, W, H);

                // Kolor akcentu jako bazowy dla cząstek
                String ac = accent();
                Color acColor;
                try { acColor = Color.web(ac); } catch (Exception ex) { acColor = Color.web("#a855f7"); }

                double tSec = (now - startNano) / 1_000_000_000.0;

                for (int i = 0; i < COUNT; i++) {
                    // Ruch w dół z lekkim "bujaniem"
                    py[i] += vy[i] * dt;
                    px[i] += Math.sin(swayPhase[i] + tSec * swaySpeed[i]) * swayAmp[i] * dt * 0.05;

                    // Zawijanie – wróć na górę po wyjściu poniżej ekranu
                    if (py[i] > H + 10) { py[i] = -10; px[i] = particleRng.nextDouble() * W; }
                    if (px[i] < -15) px[i] = W + 15;
                    if (px[i] > W + 15) px[i] = -15;

                    double alpha = pa[i];

                    // Glow – szerszy, słaby krąg w kolorze akcentu
                    if (pr[i] > 2.6) {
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
        if (particleTimer != null) { particleTimer.stop(); particleTimer = null; }
        if (particleCanvas != null) { rootStack.getChildren().remove(particleCanvas); particleCanvas = null; }
    }

    private void log(String m) {
        if (m == null || m.isBlank()) return;
        String text = "[" + LocalTime.now().withNano(0) + "] "
                + UiLanguage.text(m, cfg != null ? cfg.language : "pl") + "\n";
        while (pendingConsoleLogs.size() > 2000) {
            pendingConsoleLogs.poll();
        }
        pendingConsoleLogs.offer(text);
        scheduleConsoleDrain();
    }

    private void scheduleConsoleDrain() {
        if (consoleDrainScheduled.compareAndSet(false, true)) {
            Platform.runLater(this::drainConsoleLogs);
        }
    }

    private void drainConsoleLogs() {
        try {
            if (consoleArea == null) {
                pendingConsoleLogs.clear();
                return;
            }
            StringBuilder batch = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                String line = pendingConsoleLogs.poll();
                if (line == null) break;
                batch.append(line);
            }
            if (batch.length() <= 0) return;

            consoleArea.appendText(batch.toString());
            int len = consoleArea.getText().length();
            int overflow = len - 240000;
            if (overflow > 0) {
                consoleArea.deleteText(0, overflow);
            }
            consoleArea.setScrollTop(Double.MAX_VALUE);
        } finally {
            consoleDrainScheduled.set(false);
            if (!pendingConsoleLogs.isEmpty()) {
                PauseTransition pause = new PauseTransition(javafx.util.Duration.millis(120));
                pause.setOnFinished(e -> scheduleConsoleDrain());
                pause.play();
            }
        }
    }

    @Override public void stop() { exec.shutdownNow(); imgExec.shutdownNow(); rpc.stop(); }
    public static void main(String[] args) { launch(args); }
}
