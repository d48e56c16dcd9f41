/*
 * Builds a JavaFX panel that either walks the user through creating a local game server or, once
 * server.jar exists in the server folder, manages that server. build() picks the view.
 * createView() keeps the user's choices in one-element arrays that the tile click handlers and the
 * refresh lambda share. A background thread then gets a download URL from serverJarUrl, saves the
 * jar and the config files, and switches to manageView(). manageView() reads the saved metadata
 * back and drives a child Java process through startServer and stopServer, sending its output to
 * one static console.
 */
package pl.tellanex.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import pl.tellanex.Models;

/**
 * Kreator lokalnego serwera (lewa: tytuł + przegląd, prawa: formularz). Po pobraniu
 * przechodzi w tryb zarządzania: start/stop, konsola, dołączenie, folder, usuń.
 */
public class LocalServerPanel {

    /**
     * Colour literals reused in inline CSS; WHITE, MUTED and FAINT are text fills, and FAINT marks
     * disabled tiles in optionGroup.
     */
    private static final String WHITE = "#ffffff", MUTED = "#dcdce6", FAINT = "#a6a5ba";
    private static final String FIELD = "rgba(255,255,255,0.07)";
    /**
     * Background of the selected tile in optionGroup; unselected tiles use a dimmer fixed rgba
     * value.
     */
    private static final String CARD_ON = "rgba(255,255,255,0.15)";
    private static final String BG = "linear-gradient(to bottom,#13101b 0%,#1b1530 55%,#3a2347 100%)";

    /**
     * Static, so the shutdown hook, the log reader and every panel instance see the same child
     * process; it is null until the first start and still points at the exited process afterwards,
     * which is why liveness always goes through running().
     */
    private static Process proc;
    /**
     * Stays null until the first successful start; the null check in startServer registers it at
     * most once, and because the hook reads proc at exit time it stops whichever server is current
     * then.
     */
    private static Thread killOnExit; // jeden hak zamknięcia: ubija bieżący proces serwera
    /**
     * Shared across rebuilt manage views, so output appended by the log thread stays visible when
     * the view is recreated; it is cleared only in startServer.
     */
    private static final TextArea console = new TextArea();

    /**
     * The suppliers are read when a view or field is built, so an accent or language change shows
     * up on the next rebuild, not on controls already on screen.
     */
    private final Supplier<String> accent, defaultVersion;
    /**
     * Receives the host to connect to; the manage view passes "localhost".
     */
    private final Consumer<String> join;
    private final Supplier<String> lang;
    /**
     * Everything the wizard writes and the server process uses lives here; whether server.jar
     * exists in it decides which view build() shows.
     */
    private final Path dir = Models.GAME_DIR.resolve("server");
    /**
     * Single host node; show() replaces its only child to switch views.
     */
    private final StackPane root = new StackPane();

    public LocalServerPanel(Supplier<String> accent, Supplier<String> defaultVersion,
                            Consumer<String> join, Supplier<String> lang) {
        this.lang = lang;
        this.accent = accent;
        this.defaultVersion = defaultVersion;
        this.join = join;
    }

    /**
     * Every view switch must go through here, because the UI language is applied to the new
     * subtree only at this point.
     */
    private void show(Node n) {
        root.getChildren().setAll(n);
        UiLanguage.apply(root, lang.get());
    }

    /**
     * Returns the same root on each call; the choice between wizard and manage view is made from
     * the file system at the moment of the call.
     */
    public Node build() {
        root.setStyle("-fx-background-color:transparent;");
        show(Files.exists(dir.resolve("server.jar")) ? manageView() : createView());
        return root;
    }

    /**
     * Sets the whole inline style, so a later setStyle on the result would drop the font;
     * manageView keeps it by appending to getStyle().
     */
    private static Label lbl(String t, int size, String color, boolean bold) {
        Label l = new Label(t);
        l.setStyle("-fx-font-family: 'Google Sans', 'Segoe UI', system-ui, sans-serif; -fx-text-fill:" + color + ";-fx-font-size:"
                + size + "px;" + (bold ? "-fx-font-weight:bold;" : ""));
        return l;
    }

    /**
     * Focus changes only the border: a 2px accent border when focused, and a 1px transparent one
     * otherwise.
     */
    private static String fieldStyle(boolean focused, String ac) {
        return "-fx-background-color:rgba(255,255,255,0.07);-fx-text-fill:#ffffff;" +
                "-fx-prompt-text-fill:#a6a5ba;-fx-background-radius:12;-fx-border-radius:12;" +
                "-fx-padding:12 14;-fx-font-size:13px;" +
                "-fx-border-color:" + (focused ? ac : "transparent") + ";-fx-border-width:" + (focused ? "2" : "1") + ";";
    }

    /**
     * The accent is read once here, so the field keeps its creation-time accent in both focus
     * states.
     */
    private TextField field(String prompt, String value) {
        TextField f = new TextField(value);
        f.setPromptText(prompt);
        String ac = accent.get();
        f.setStyle(fieldStyle(false, ac));
        f.focusedProperty().addListener((o, a, b) -> f.setStyle(fieldStyle(b, ac)));
        f.setMaxWidth(Double.MAX_VALUE);
        return f;
    }

    /** Rząd kafelków wyboru: zaznaczony ma jaśniejsze tło i obramowanie. */
    private HBox optionGroup(String[] titles, String[] subs, int[] sel, Runnable onChange, boolean[] disabled) {
        // sel is a one-element array shared with the caller: a click writes the tile index into
        // sel[0], repaints, then runs onChange, so the caller reads the choice from that same
        // array. subs and a non-null disabled must be at least as long as titles; a null disabled
        // makes every tile clickable.
        HBox row = new HBox(12);
        VBox[] cards = new VBox[titles.length];
        // Restyles every tile from sel[0], so it has to run once after all cards exist (done at
        // the end) and again after each click.
        Runnable paint = () -> { for (int j = 0; j < cards.length; j++) {
            boolean on = sel[0] == j;
            cards[j].setStyle("-fx-background-color:" + (on ? CARD_ON : "rgba(255,255,255,0.05)") +
                    ";-fx-background-radius:14;-fx-border-radius:14;-fx-border-color:" + (on ? "rgba(255,255,255,0.22)" : "transparent") + ";");
        } };
        for (int i = 0; i < titles.length; i++) {
            final int idx = i;
            // Disabled tiles get dimmer text and no click handler, so a click can never select
            // them.
            boolean dis = disabled != null && disabled[i];
            Label t = lbl(titles[i], 13, dis ? FAINT : WHITE, true);
            Label s = lbl(subs[i], 11, dis ? "#5f5a70" : MUTED, false);
            s.setWrapText(true);
            VBox c = new VBox(4, t, s);
            c.setPadding(new Insets(14, 16, 14, 16));
            c.setMinHeight(64);
            HBox.setHgrow(c, Priority.ALWAYS);
            // A tiny preferred width combined with ALWAYS growth lets the tiles split the row
            // width evenly instead of sizing to their text.
            c.setPrefWidth(10);
            if (!dis) {
                c.setCursor(Cursor.HAND);
                c.setOnMouseClicked(e -> { sel[0] = idx; paint.run(); onChange.run(); });
            }
            cards[i] = c;
            row.getChildren().add(c);
        }
        paint.run();
        return row;
    }

    /**
     * Each call builds a fresh wizard; all selection state lives in local arrays captured by
     * lambdas, so replacing the view also discards that state.
     */
    private Node createView() {
        String ac = accent.get();
        String[] softwareNames = {"Purpur", "Paper", "Fabric", "Vanilla"};
        String[] softwareSubs = {"Maksymalny FPS i optymalizacja", "Wydajny silnik pod pluginy", "Silnik serwera pod mody", "Oficjalny serwer Mojang"};
        // Index into softwareNames, starting at zero, the first engine.
        int[] software = new int[1];

        String[] modeNames = {"Przetrwanie", "Kreatywny", "Przygoda"};
        // modeKey and diffKey run parallel to the display names and supply the values written to
        // server.properties, so each pair of arrays must keep the same order.
        String[] modeKey = {"survival", "creative", "adventure"};
        String[] diffNames = {"Pokojowy", "Łatwy", "Normalny", "Trudny"};
        String[] diffKey = {"peaceful", "easy", "normal", "hard"};
        int[] mode = new int[1];
        // Difficulty starts at index 2, the normal level.
        int[] diff = {2};

        TextField name = field("Mój serwer", "");
        TextField seed = field("Seed (opcjonalnie) — puste = losowy świat", "");
        TextField max = field("10", "10");
        // Pre-filled from the default-version supplier when the wizard is built.
        TextField ver = field("Wersja", defaultVersion.get());

        // Miniatura przycięta do środkowego kadru o proporcjach widoku 272×168.
        ImageView thumb = new ImageView();
        // A missing resource or any load error leaves the image view empty, but it is still sized
        // and clipped below.
        try (var in = LocalServerPanel.class.getResourceAsStream("/pl/tellanex/server_thumb.jpg")) {
            if (in != null) {
                Image img = new Image(in);
                thumb.setImage(img);
                double ratio = 272.0 / 168;
                // Example: a 1920×1080 image with ratio 272/168 ≈ 1.619 gives vw = min(1920,
                // 1080×1.619 ≈ 1749) ≈ 1749 and vh = 1080. About 86px is trimmed from each side,
                // and the viewport is centred.
                double vw = Math.min(img.getWidth(), img.getHeight() * ratio);
                double vh = vw / ratio;
                thumb.setViewport(new javafx.geometry.Rectangle2D((img.getWidth() - vw) / 2, (img.getHeight() - vh) / 2, vw, vh));
            }
        } catch (Exception ignored) {}
        thumb.setFitWidth(272);
        thumb.setFitHeight(168);
        // The viewport already matches 272:168, so stretching to exactly that size does not
        // distort the image.
        thumb.setPreserveRatio(false);
        Rectangle clip = new Rectangle(272, 168); clip.setArcWidth(30); clip.setArcHeight(30); thumb.setClip(clip);

        Label title = lbl("Mój serwer", 26, WHITE, true); title.setWrapText(true);
        Label summary = lbl("", 12, "#d6d2e4", false); summary.setWrapText(true);
        Label worldLbl = lbl("", 12, MUTED, false); worldLbl.setWrapText(true);
        Label hint = lbl("Wszystko ma wartość domyślną: zaznacz EULA, a Utwórz zrobi świat przetrwania tylko dla znajomych. " +
                "Wszystko zmienisz później w karcie serwera.", 11, MUTED, false);
        hint.setWrapText(true);

        Region lsp = new Region(); VBox.setVgrow(lsp, Priority.ALWAYS);

        // Recomputes the left-column preview from the fields and the selection arrays, choosing
        // English or Polish text on each run; a blank name or player count falls back to a default
        // for display only.
        Runnable refresh = () -> {
            boolean eng = UiLanguage.isEnglish(lang.get());
            String n = name.getText().isBlank() ? (eng ? "My server" : "Mój serwer") : name.getText().trim();
            title.setText(n);
            String m = max.getText().isBlank() ? "10" : max.getText().trim();
            // English labels come from the switch and Polish ones from the arrays; the default
            // branch covers index 0 for mode and index 2 for difficulty.
            String modeStr = eng ? switch (mode[0]) { case 1 -> "Creative"; case 2 -> "Adventure"; default -> "Survival"; } : modeNames[mode[0]];
            String diffStr = eng ? switch (diff[0]) { case 0 -> "Peaceful"; case 1 -> "Easy"; case 3 -> "Hard"; default -> "Normal"; } : diffNames[diff[0]];
            String playersSuffix = eng ? " · up to " + m + " players" : " · do " + m + " graczy";
            summary.setText(softwareNames[software[0]] + " · " + modeStr + " · " + diffStr + playersSuffix);
            worldLbl.setText(seed.getText().isBlank()
                    ? (eng ? "New world with random seed" : "Nowy świat z losowym ziarnem")
                    : (eng ? "New world, seed: " : "Nowy świat, seed: ") + seed.getText().trim());
        };
        // Text edits trigger refresh through these listeners, while tile clicks trigger it through
        // optionGroup's onChange; the version field has no listener because the preview does not
        // show it.
        name.textProperty().addListener((o, a, b) -> refresh.run());
        seed.textProperty().addListener((o, a, b) -> refresh.run());
        max.textProperty().addListener((o, a, b) -> refresh.run());

        // --- lewa kolumna ---
        VBox left = new VBox(14, lbl("Nowy serwer", 11, MUTED, true), thumb, title, summary, worldLbl, lsp, hint);
        left.setPadding(new Insets(28, 28, 24, 36));
        left.setPrefWidth(340); left.setMinWidth(340); left.setMaxWidth(340);
        left.setStyle("-fx-background-color:rgba(0,0,0,0.22);");

        // --- prawa kolumna (formularz) ---
        Label sub = lbl("Ten sam program, który działa na VPS, uruchamiany stąd przyciskami.", 12, MUTED, false);

        VBox form = new VBox(10); form.setPadding(new Insets(28, 36, 16, 36));
        // Passing refresh as onChange keeps the preview in step with the engine selection.
        HBox softwareCards = optionGroup(softwareNames, softwareSubs, software, refresh, null);
        // Karta kopiowania świata jest widoczna, ale nie daje się wybrać.
        String[] worldNames = {"Nowy świat", "Skopiuj jeden z moich światów"};
        String[] worldSubs = {"Tworzony przy pierwszym uruchomieniu", "Brak światów"};
        int[] worldSel = new int[1];
        Runnable noop = () -> {};
        HBox worldCards = optionGroup(worldNames, worldSubs, worldSel, noop, new boolean[]{false, true});
        HBox modeCards = optionGroup(modeNames, new String[]{"Zbieraj, buduj i przetrwaj", "Lataj i buduj z każdym blokiem", "Graj mapę tak, jak ją zrobiono"}, mode, refresh, null);
        HBox diffCards = optionGroup(diffNames, new String[]{"Brak wrogów", "Mało obrażeń", "Standardowo", "Dla wymagających"}, diff, refresh, null);

        form.getChildren().addAll(lbl("Utwórz serwer", 24, WHITE, true), sub, spacer(8),
                lbl("Nazwa", 12, MUTED, false), name, spacer(10),
                lbl("Silnik serwera", 12, MUTED, false), softwareCards, spacer(10),
                lbl("Świat", 12, MUTED, false), worldCards, seed, spacer(10),
                lbl("Tryb gry", 12, MUTED, false), modeCards, spacer(10),
                lbl("Poziom trudności", 12, MUTED, false), diffCards, spacer(10),
                lbl("Najwięcej graczy naraz", 12, MUTED, false), max, spacer(10),
                lbl("Wersja Minecrafta", 12, MUTED, false), ver);
        // Only the form scrolls; the action bar below stays fixed.
        ScrollPane sc = new ScrollPane(form); sc.setFitToWidth(true); sc.getStyleClass().add("luma-scroll");
        sc.setStyle("-fx-background:transparent;-fx-background-color:transparent;");
        SmoothScroll.install(sc);
        VBox.setVgrow(sc, Priority.ALWAYS);

        // Pasek akcji na dole (EULA + Anuluj/Utwórz).
        CheckBox eula = new CheckBox("Akceptuję EULA Minecrafta");
        eula.setStyle("-fx-text-fill:" + WHITE + ";-fx-font-size:12px;");
        Label read = lbl("Przeczytaj", 12, ac, true); read.setCursor(Cursor.HAND);
        // Opens the EULA page in the system browser; any failure, such as a desktop without browse
        // support, is ignored.
        read.setOnMouseClicked(e -> { try { java.awt.Desktop.getDesktop().browse(URI.create("https://aka.ms/MinecraftEULA")); } catch (Exception ig) {} });
        Label status = lbl("", 12, MUTED, false);
        Region bsp = new Region(); HBox.setHgrow(bsp, Priority.ALWAYS);
        Button cancel = new Button("Anuluj");
        cancel.setStyle("-fx-background-color:transparent;-fx-text-fill:" + WHITE + ";-fx-font-weight:bold;-fx-cursor:hand;-fx-padding:10 18;");
        // Resets the arrays and fields, then replaces the wizard with a newly built one, so every
        // control returns to its initial values.
        cancel.setOnAction(e -> { name.clear(); seed.clear(); max.setText("10"); eula.setSelected(false); software[0] = 0; mode[0] = 0; diff[0] = 2; status.setText(""); show(createView()); });
        // The binding keeps Create disabled until the EULA box is ticked.
        Button create = new Button("Utwórz serwer"); create.setPrefSize(160, 44); create.disableProperty().bind(eula.selectedProperty().not());
        create.setStyle("-fx-background-color:" + ac + ";-fx-text-fill:white;-fx-font-weight:bold;-fx-font-size:13px;-fx-background-radius:12;-fx-cursor:hand;");
        create.setOnAction(e -> {
            // A bound property cannot be set directly, so the binding is removed before disabling.
            // The error path rebinds it, so Create becomes usable again after a failure.
            create.disableProperty().unbind(); create.setDisable(true);
            String n = name.getText().isBlank() ? "Mój serwer" : name.getText().trim();
            // Non-numeric input keeps 10, and values below 1 are raised to 1: "0" gives 1, while
            // "abc" gives 10.
            int mp = 10; try { mp = Math.max(1, Integer.parseInt(max.getText().trim())); } catch (Exception ig) {}
            final int maxPlayers = mp;
            // A blank version field falls back to a fixed default version.
            String v = ver.getText().trim().isEmpty() ? "1.21.4" : ver.getText().trim();
            String sw = softwareNames[software[0]];
            status.setText("Pobieram serwer " + sw + " " + v + "...");
            // Network and file work run off the FX thread. The UI is touched only through
            // Platform.runLater: the view switches to manage mode on success, or the status shows
            // the error and Create is re-enabled.
            new Thread(() -> {
                try {
                    Files.createDirectories(dir);
                    String url = serverJarUrl(sw, v);
                    HttpClient c = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
                    // The body is streamed straight into server.jar, so from then on build() picks
                    // the manage view whenever that file exists.
                    HttpResponse<Path> jar = c.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofFile(dir.resolve("server.jar")));
                    // On a non-2xx status the downloaded file is removed before failing, so the
                    // folder is not taken for a finished server.
                    if (jar.statusCode() / 100 != 2) { Files.delete(jar.body()); throw new Exception("Nie udało się pobrać serwera " + sw + " " + v + " (HTTP " + jar.statusCode() + ")"); }
                    // Written without asking again because Create can only be pressed with the
                    // EULA box ticked.
                    Files.writeString(dir.resolve("eula.txt"), "eula=true\n");
                    // The fixed port 25565 matches the localhost:25565 address shown in the manage
                    // view, and online-mode=false matches its offline label; an empty seed writes
                    // an empty level-seed.
                    String props = "motd=" + n + "\ngamemode=" + modeKey[mode[0]] + "\ndifficulty=" + diffKey[diff[0]]
                            + "\nmax-players=" + maxPlayers + "\nlevel-seed=" + seed.getText().trim()
                            + "\nonline-mode=false\nserver-port=25565\n";
                    Files.writeString(dir.resolve("server.properties"), props, StandardCharsets.UTF_8);
                    // Name, version and engine are saved in their own file because manageView
                    // reads them from there, not from server.properties.
                    Properties meta = new Properties();
                    meta.setProperty("name", n); meta.setProperty("version", v); meta.setProperty("software", sw);
                    try (var out = Files.newOutputStream(dir.resolve("luma_server.properties"))) { meta.store(out, null); }
                    Platform.runLater(() -> show(manageView()));
                } catch (Exception ex) { Platform.runLater(() -> { status.setText("✕ " + ex.getMessage()); create.disableProperty().bind(eula.selectedProperty().not()); }); }
            }, "LumaServerCreate").start();
        });
        HBox bar = new HBox(12, eula, read, status, bsp, cancel, create);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(14, 36, 18, 36));
        bar.setStyle("-fx-border-color:rgba(255,255,255,0.08);-fx-border-width:1 0 0 0;");

        VBox right = new VBox(0, sc, bar);
        HBox.setHgrow(right, Priority.ALWAYS);
        refresh.run();
        return new HBox(left, right);
    }

    /**
     * Fixed-height vertical gap; min and pref height are both set so the VBox does not shrink it.
     */
    private static Region spacer(double h) { Region r = new Region(); r.setMinHeight(h); r.setPrefHeight(h); return r; }

    /** Zwraca adres pliku serwera dla wybranego silnika i wersji. */
    private static String serverJarUrl(String sw, String version) throws Exception {
        // Engine names are compared case-insensitively, and any name other than the three checked
        // falls through to the vanilla manifest lookup. Most branches make blocking HTTP calls, so
        // this must run off the FX thread, as the create handler does.
        HttpClient c = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        if ("Purpur".equalsIgnoreCase(sw)) {
            // No lookup is needed here: the URL names the version and asks for its latest build
            // directly.
            return "https://api.purpurmc.org/v2/purpur/" + version + "/latest/download";
        }
        if ("Paper".equalsIgnoreCase(sw)) {
            // Używamy Fill v3 API żeby wyciągnąć ostatni build
            try {
                // Two requests: first the version's build list, then the details of one build,
                // whose downloads map holds the server:default URL.
                HttpRequest r1 = HttpRequest.newBuilder(URI.create("https://fill.papermc.io/v3/projects/paper/versions/" + version))
                        .header("User-Agent", "LumaClient/5.0.0 (contact@mail.example)").build();
                String bJson = c.send(r1, HttpResponse.BodyHandlers.ofString()).body();
                JsonArray bArr = JsonParser.parseString(bJson).getAsJsonObject().getAsJsonArray("builds");
                if (bArr != null && !bArr.isEmpty()) {
                    // Element zero of the builds array is the build whose details are fetched.
                    int latestBuild = bArr.get(0).getAsInt();
                    HttpRequest r2 = HttpRequest.newBuilder(URI.create("https://fill.papermc.io/v3/projects/paper/versions/" + version + "/builds/" + latestBuild))
                            .header("User-Agent", "LumaClient/5.0.0 (contact@mail.example)").build();
                    String buildDetails = c.send(r2, HttpResponse.BodyHandlers.ofString()).body();
                    JsonObject dls = JsonParser.parseString(buildDetails).getAsJsonObject().getAsJsonObject("downloads");
                    if (dls != null && dls.has("server:default")) {
                        return dls.getAsJsonObject("server:default").get("url").getAsString();
                    }
                }
            } catch (Exception e) {
                // Failover do Purpura
                return "https://api.purpurmc.org/v2/purpur/" + version + "/latest/download";
            }
            // Reached when the requests succeeded but the build list was empty or had no
            // server:default download. This is thrown outside the try, so the catch above does not
            // turn it into the fallback URL.
            throw new Exception("Paper nie ma buildu dla wersji " + version);
        }
        if ("Fabric".equalsIgnoreCase(sw)) {
            // Lists loader versions for the game version; element zero is used, and an empty array
            // means the version is unsupported.
            String meta = c.send(HttpRequest.newBuilder(URI.create("https://meta.fabricmc.net/v2/versions/loader/" + version)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            JsonArray arr = JsonParser.parseString(meta).getAsJsonArray();
            if (arr.isEmpty()) throw new Exception("Fabric nie obsługuje wersji " + version);
            String loader = arr.get(0).getAsJsonObject().getAsJsonObject("loader").get("version").getAsString();
            // The segment before /server/jar is a fixed installer version.
            return "https://meta.fabricmc.net/v2/versions/loader/" + version + "/" + loader + "/1.0.1/server/jar";
        }
        // Vanilla z manifestu Mojanga.
        String manifest = c.send(HttpRequest.newBuilder(URI.create("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Scans the manifest's versions for an exact id match, then fetches that version's own
        // JSON, whose downloads.server entry holds the jar URL. A match without that entry, or no
        // match at all, ends in an exception whose message reaches the wizard's status label.
        for (var el : JsonParser.parseString(manifest).getAsJsonObject().getAsJsonArray("versions")) {
            JsonObject o = el.getAsJsonObject();
            if (o.get("id").getAsString().equals(version)) {
                String vj = c.send(HttpRequest.newBuilder(URI.create(o.get("url").getAsString())).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
                JsonObject dl = JsonParser.parseString(vj).getAsJsonObject().getAsJsonObject("downloads");
                if (dl != null && dl.has("server")) return dl.getAsJsonObject("server").get("url").getAsString();
                throw new Exception("Ta wersja nie ma pliku serwera.");
            }
        }
        throw new Exception("Nie znaleziono wersji " + version + " (podaj np. 1.21.4).");
    }

    /** Tryb zarządzania pobranym serwerem. */
    private Node manageView() {
        // Missing or unreadable metadata is ignored, and the defaults below are shown instead.
        String ac = accent.get();
        Properties meta = new Properties();
        try (var in = Files.newInputStream(dir.resolve("luma_server.properties"))) { meta.load(in); } catch (Exception ignored) {}
        String name = meta.getProperty("name", "Mój serwer"), version = meta.getProperty("version", "?"), sw = meta.getProperty("software", "Purpur");

        // The initial state comes from the shared process, so a server started before this view
        // was built shows as running.
        Label status = lbl(running() ? "● Działa" : "● Zatrzymany", 12, running() ? "#4ade80" : MUTED, true);
        Label addr = lbl("localhost:25565", 13, WHITE, true);
        addr.setPadding(new Insets(8, 14, 8, 14));
        addr.setStyle(addr.getStyle() + "-fx-background-color:rgba(255,255,255,0.07);-fx-background-radius:10;");

        Button start = pill("▶ Uruchom", ac, true);
        Button stop = pill("■ Zatrzymaj", ac, false);
        Button joinBtn = pill("Dołącz", ac, false);
        Button folderBtn = pill("📁 Folder", ac, false);
        Button del = pill("Usuń serwer", ac, false);

        start.setOnAction(e -> startServer(status));
        // Only sends the stop request; the final stopped text is set by the log thread in
        // startServer once the output ends.
        stop.setOnAction(e -> { stopServer(); status.setText("● Zatrzymywanie..."); });
        joinBtn.setOnAction(e -> join.accept("localhost"));
        // Runs on its own thread so opening the file manager cannot block the FX thread; the
        // folder is recreated first if it was deleted.
        folderBtn.setOnAction(e -> new Thread(() -> { try { if (!Files.exists(dir)) Files.createDirectories(dir); java.awt.Desktop.getDesktop().open(dir.toFile()); } catch (Exception ex) {} }).start());
        // usuwanie dopiero po zakończeniu procesu serwera (trzyma otwarte pliki); w tle, bo zatrzymanie trwa
        del.setOnAction(e -> new Thread(() -> {
            // The server keeps files open in the folder, so it is asked to stop and then awaited
            // before anything is deleted.
            stopServer();
            // waitFor returns at once for a process that has already exited and is skipped when
            // none was ever started.
            try { if (proc != null) proc.waitFor(); } catch (InterruptedException ig) {}
            // Reverse path order deletes children before their parent directories; single failures
            // are ignored, so the view below rechecks whether the folder is really gone.
            try (var w = Files.walk(dir)) { w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); } catch (Exception ig) {}
            Platform.runLater(() -> show(Files.exists(dir) ? manageView() : createView()));
        }).start());

        // The console is static, so these settings are reapplied on each build, and adding it to
        // the new VBox below moves it out of any earlier view.
        console.setEditable(false); console.setWrapText(true);
        console.setStyle("-fx-control-inner-background:#0d0b14;-fx-font-family:Consolas;-fx-text-fill:#cfcbe0;-fx-background-radius:12;");
        VBox.setVgrow(console, Priority.ALWAYS);
        TextField cmd = field("Komenda serwera (np. op nick)", "");
        cmd.setOnAction(e -> {
            String c = cmd.getText().trim();
            // A blank command, or one typed while no server is alive, is dropped, and the field
            // keeps its text.
            if (c.isEmpty() || !running()) return;
            // Each command is written as one UTF-8 line to the server's stdin, the same channel
            // stopServer uses.
            try { proc.getOutputStream().write((c + "\n").getBytes(StandardCharsets.UTF_8)); proc.getOutputStream().flush(); } catch (Exception ex) {}
            cmd.clear();
        });

        Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);
        HBox top = new HBox(10, start, stop, joinBtn, folderBtn, sp, del); top.setAlignment(Pos.CENTER_LEFT);
        VBox v = new VBox(14, lbl("Mój serwer", 12, MUTED, true), lbl(name, 28, WHITE, true),
                new HBox(12, status, addr, lbl(sw + " " + version + " · tylko znajomi (tryb offline)", 12, MUTED, false)),
                top, console, cmd);
        ((HBox) v.getChildren().get(2)).setAlignment(Pos.CENTER_LEFT);
        v.setPadding(new Insets(30, 36, 24, 36));
        return v;
    }

    private Button pill(String t, String ac, boolean primary) {
        Button b = new Button(t);
        b.setStyle("-fx-background-color:" + (primary ? ac : "rgba(255,255,255,0.10)") + ";-fx-text-fill:white;-fx-font-weight:bold;-fx-background-radius:11;-fx-cursor:hand;-fx-padding:10 20;");
        return b;
    }

    /**
     * False both when no server was ever started and when the last one has exited.
     */
    private static boolean running() { return proc != null && proc.isAlive(); }

    private void startServer(Label status) {
        // Prevents a second concurrent server, which would compete for the same folder and port.
        if (running()) return;
        console.clear();
        try {
            // Uses the JVM running this application, so no separate Java install is needed.
            String javaBin = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // Fixed 2 GB heap; stderr is merged into stdout so a single reader thread captures all
            // output.
            ProcessBuilder pb = new ProcessBuilder(javaBin, "-Xmx2G", "-jar", "server.jar", "nogui")
                    .directory(dir.toFile()).redirectErrorStream(true);
            proc = pb.start();
            // Gdy zamykasz launcher — serwer ginie razem z nim (żadnego duchowego procesu).
            if (killOnExit == null) Runtime.getRuntime().addShutdownHook(killOnExit = new Thread(() -> { if (running()) proc.destroy(); }));
            status.setText("● Działa"); status.setStyle("-fx-text-fill:#4ade80;-fx-font-size:12px;-fx-font-weight:bold;");
            // Local copy so the reader keeps draining this process even if proc is later replaced.
            Process p = proc;
            new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    // Each line is posted to the FX thread on its own, since the TextArea may only
                    // be touched there; readLine returns null once the process closes its output,
                    // normally when it exits.
                    String line; while ((line = r.readLine()) != null) { String l = line; Platform.runLater(() -> console.appendText(l + "\n")); }
                } catch (Exception ig) {}
                // Runs after the stream ends for any reason, so the label flips to stopped even
                // after a read error.
                Platform.runLater(() -> { console.appendText("[Serwer zatrzymany]\n"); status.setText("● Zatrzymany"); status.setStyle("-fx-text-fill:" + MUTED + ";-fx-font-size:12px;-fx-font-weight:bold;"); });
            }, "LumaServerLog").start();
        } catch (Exception ex) { console.appendText("Błąd startu: " + ex.getMessage() + "\n"); }
    }

    /**
     * Asks the server to shut down through its own console command, which lets it save; the
     * process is killed outright only if that write fails. Returns at once without waiting for the
     * exit.
     */
    private void stopServer() {
        if (!running()) return;
        try { proc.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8)); proc.getOutputStream().flush(); }
        catch (Exception e) { proc.destroy(); }
    }
}
