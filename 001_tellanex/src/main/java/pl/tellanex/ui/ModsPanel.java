/*
 * Builds and drives a JavaFX master-detail screen that lists either the mod jars already in the
 * active installation's mods folder or Modrinth results for mods, modpacks, resource packs,
 * shaders and datapacks, with an inspector pane for the selected entry. Tab switches, searches and
 * installs all end by refilling currentItems, re-rendering the cards from it and selecting one
 * entry, which rebuilds the inspector. Network lookups, downloads and modpack installs run on the
 * exec pool and icon loads on imgExec, and each posts its result back through Platform.runLater.
 * The two progress maps, keyed by item id, tie running downloads to the card and inspector
 * buttons.
 */
package pl.tellanex.ui;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import pl.tellanex.LauncherEngine;
import pl.tellanex.LumaClientSuite;
import pl.tellanex.Models;
import pl.tellanex.ModpackService;
import pl.tellanex.ModrinthService;

/**
 * Owns no widgets until build() runs. Most update helpers return early while their widget is still
 * null, but renderEmptyInspector and the loaders expect inspectorPane to exist, so build() must
 * run before refresh() or any loader is reached.
 */
public class ModsPanel {

    /**
     * Only identifies a tab. Buttons are tied to tabs by the hard-coded types arrays in
     * buildHeaderRow and updateTabStyles, not by ordinal().
     */
    public enum TabType {
        MY_MODS,
        MODS,
        MODPACKS,
        RESOURCE_PACKS,
        SHADERS,
        DATAPACKS
    }

    /**
     * One card row, shared by local files and Modrinth hits, with different field meanings. For
     * MY_MODS entries, id is the absolute file path, slug and title both hold the cleaned mod
     * name, downloads holds the file size in bytes, rating and license hold the enabled/disabled
     * label, isInstalled means the jar is enabled and rawData is the Path. For remote entries, id
     * is the Modrinth project id, isInstalled comes from a file-name match on disk and rawData is
     * the ModHit.
     */
    public record DisplayItem(
            String id,
            String slug,
            String title,
            String author,
            String description,
            String iconUrl,
            long downloads,
            String rating,
            String license,
            TabType tabType,
            boolean isInstalled,
            Object rawData // Stores ModHit or Path for local files
    ) {}

    /**
     * Supplies the accent colour, the UI language and the installations list; downloadModpack
     * appends new installations to that list and saves it.
     */
    private final Models.Config cfg;
    private final ExecutorService exec;
    /**
     * Runs icon reads and icon downloads; searches, file downloads and installs are submitted to
     * exec instead.
     */
    private final ExecutorService imgExec;
    private final HttpClient http;
    private final ModrinthService modrinth;
    /**
     * Queried afresh on every use, so labels, install targets and the installed check follow
     * whichever installation is selected at that moment. A null result gives a generic display
     * name, sends pack installs to Models.GAME_DIR and makes installMod refuse.
     */
    private final java.util.function.Supplier<Models.Installation> getActiveInstall;
    /**
     * Every call in this class is made on the FX thread, either directly from an event handler or
     * through Platform.runLater.
     */
    private final java.util.function.Consumer<String> onStatusMsg;
    private final javafx.stage.Stage primaryStage;
    /**
     * Returns icon bytes read out of a local jar. loadIcon calls it on imgExec and treats null, or
     * 50 bytes or fewer, as no icon.
     */
    private final java.util.function.Function<Path, byte[]> readIconFromZip;

    /**
     * Decoded remote icons keyed by icon URL. Filled from imgExec threads and read on the FX
     * thread. Local jar icons are not cached and are re-read on each render.
     */
    private final Map<String, Image> imageCache = new ConcurrentHashMap<>();
    /**
     * Maps an item id to its download fraction in 0..1, or to -1 when the server sent no length.
     * The presence of a key marks the item as downloading, which switches its card and inspector
     * buttons to a progress display. Entries are added by downloadFileWithProgress and removed
     * when each installer finishes or fails.
     */
    private final Map<String, Double> downloadProgress = new ConcurrentHashMap<>();
    /**
     * Holds the latest progress line per item id, shown above the inspector's progress bar; it is
     * written and cleared together with downloadProgress.
     */
    private final Map<String, String> downloadStatus = new ConcurrentHashMap<>();

    private VBox rootPane;
    private Label titleLabel;
    private Label subtitleLabel;
    private Label targetInstallBadge;
    private HBox statusBanner;
    private Label statusBannerText;
    private TextField searchField;
    private ProgressIndicator searchSpinner;
    private ComboBox<String> sortCombo;
    private Button openFolderBtn;

    /**
     * The tab whose content currentItems should hold. Background loaders compare against it before
     * applying results, so a late response for a tab the user has left is dropped.
     */
    private TabType activeTab = TabType.MY_MODS;
    /**
     * Index i holds the button for types[i] in the two hard-coded type arrays.
     */
    private Button[] tabButtons;

    private VBox cardsContainer;
    private ScrollPane leftScrollPane;
    private VBox inspectorPane;

    /**
     * Items behind the cards now shown, in display order. Each loader replaces the whole list, and
     * the MY_MODS search filters it in place. Worker tasks never touch it directly; they hand
     * their lists over inside Platform.runLater.
     */
    private final List<DisplayItem> currentItems = new ArrayList<>();
    /**
     * The entry shown in the inspector. It is held as a value across list reloads, so
     * loadInstalledMods, buildCard and selectItem match it again by id or title rather than by
     * identity.
     */
    private DisplayItem selectedItem = null;
    private HBox selectedItemCard = null;

    public ModsPanel(
            Models.Config cfg,
            ExecutorService exec,
            ExecutorService imgExec,
            HttpClient http,
            ModrinthService modrinth,
            java.util.function.Supplier<Models.Installation> getActiveInstall,
            java.util.function.Consumer<String> onStatusMsg,
            javafx.stage.Stage primaryStage,
            java.util.function.Function<Path, byte[]> readIconFromZip
    ) {
        this.cfg = cfg;
        this.exec = exec;
        this.imgExec = imgExec;
        this.http = http;
        this.modrinth = modrinth;
        this.getActiveInstall = getActiveInstall;
        this.onStatusMsg = onStatusMsg;
        this.primaryStage = primaryStage;
        this.readIconFromZip = readIconFromZip;
    }

    /**
     * The three rows are created before switchTab runs because switchTab reaches searchField,
     * inspectorPane and cardsContainer; running it earlier would hit a null inspectorPane in
     * renderEmptyInspector. Each call builds a fresh tree and overwrites the widget fields.
     */
    public VBox build() {
        rootPane = new VBox(14);
        rootPane.setStyle("-fx-background-color: transparent;");
        rootPane.setPadding(new Insets(20, 28, 20, 28));

        HBox headerRow = buildHeaderRow();
        HBox toolbarRow = buildToolbarRow();
        HBox contentLayout = buildMasterDetailLayout();
        VBox.setVgrow(contentLayout, Priority.ALWAYS);

        rootPane.getChildren().addAll(headerRow, toolbarRow, contentLayout);
        // On MY_MODS this reads the mods folder synchronously and selects the first entry, so the
        // panel is already populated when it is returned.
        switchTab(TabType.MY_MODS);
        return rootPane;
    }

    /**
     * Also fills tabButtons, so updateTabStyles styles nothing until this has run.
     */
    private HBox buildHeaderRow() {
        HBox row = new HBox(16);
        row.setAlignment(Pos.CENTER_LEFT);

        titleLabel = lbl(t("Modyfikacje"), 26, "#ffffff", true);
        subtitleLabel = lbl("", 12, "#8e8a9f", false);
        subtitleLabel.setWrapText(true);
        subtitleLabel.setMaxWidth(460);
        // Runs while activeTab is still the default MY_MODS, so the first text is the
        // installed-mods wording; switchTab rewrites it later.
        updateSubtitleText();

        VBox titleBox = new VBox(4, titleLabel, subtitleLabel);
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        // Modern pill tabs segmented control container
        HBox tabsPillBar = new HBox(6);
        tabsPillBar.setAlignment(Pos.CENTER);
        tabsPillBar.setPadding(new Insets(4, 6, 4, 6));
        // Pinning min and max to the preferred width keeps the pill bar from being squeezed or
        // stretched by the title box, which takes all spare width.
        tabsPillBar.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
tabsPillBar.setMaxWidth(javafx.scene.layout.Region.USE_PREF_SIZE);

        tabsPillBar.setStyle(
                "-fx-background-color: rgba(255, 255, 255, 0.06); " +
                "-fx-background-radius: 20;" +
                "-fx-border-color: rgba(255, 255, 255, 0.10); " +
                "-fx-border-radius: 20; " +
                "-fx-border-width: 1;"
        );

        // Must list tab types in the same order as labels below and as the copy in
        // updateTabStyles, because the array index is the only link between a button and its tab.
        TabType[] types = {TabType.MY_MODS, TabType.MODS, TabType.MODPACKS, TabType.RESOURCE_PACKS, TabType.SHADERS, TabType.DATAPACKS};
        String[] labels = {
                t("Moje modyfikacje"), 
                t("Mody"), 
                t("Modpacki"), 
                t("Paczki zasobów"), 
                t("Paczki shaderów"), 
                t("Paczki danych")
        };

        tabButtons = new Button[types.length];
        for (int i = 0; i < types.length; i++) {
            // Copied to a loop-local variable so each button's handler captures its own tab.
            TabType tabType = types[i];
            Button btn = new Button(labels[i]);
            btn.setCursor(Cursor.HAND);
            btn.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
btn.setPrefHeight(36);
            btn.setOnAction(e -> switchTab(tabType));
            tabButtons[i] = btn;
            tabsPillBar.getChildren().add(btn);
        }
        updateTabStyles();

        row.getChildren().addAll(titleBox, tabsPillBar);
        return row;
    }

    /**
     * Compares cfg.language with "en" ignoring case, so any other language, or a null cfg, gets
     * the non-English wording. The installation name is fetched again on each call.
     */
    private void updateSubtitleText() {
        if (subtitleLabel == null) return;
        Models.Installation inst = getActiveInstall.get();
        String instName = (inst != null) ? inst.name : "Minecraft";
        String lang = (cfg != null) ? cfg.language : "pl";

        if (activeTab == TabType.MY_MODS) {
            subtitleLabel.setText("en".equalsIgnoreCase(lang)
                    ? "Manage installed mods in " + instName + ". Toggle or remove them with 1 click."
                    : "Zarządzaj zainstalowanymi modami w " + instName + ". Włączaj, wyłączaj lub usuwaj jednym kliknięciem.");
        } else {
            subtitleLabel.setText("en".equalsIgnoreCase(lang)
                    ? "Everything you install goes to " + instName + ". Select another installation on the left to populate it."
                    : "Wszystko, co zainstalujesz, trafia do " + instName + ". Wybierz inną instalację po lewej, aby wypełnić tamtą.");
        }
    }

    /**
     * Rewrites every button's style from scratch and is re-run by switchTab and refresh. Hover
     * handlers are attached only while a button is inactive, but they stay attached afterwards, so
     * each one checks activeTab when the event fires and leaves the now-active button's accent
     * style alone.
     */
    private void updateTabStyles() {
        if (tabButtons == null) return;
        TabType[] types = {TabType.MY_MODS, TabType.MODS, TabType.MODPACKS, TabType.RESOURCE_PACKS, TabType.SHADERS, TabType.DATAPACKS};
        for (int i = 0; i < tabButtons.length; i++) {
            Button b = tabButtons[i];
            TabType currentTabType = types[i];
            boolean active = (currentTabType == activeTab);
            String ac = accent();
            if (active) {
                // Appending two hex digits to a six-digit colour adds alpha: the default #a855f7
                // becomes #a855f777 for the glow, the same hue at partial opacity.
                b.setStyle(
                        "-fx-background-color: " + ac + "; " +
                        "-fx-background-radius: 16;" +
                        "-fx-text-fill: white; " +
                        "-fx-font-weight: bold; " +
                        "-fx-font-size: 12px;" +
                        "-fx-padding: 7 16; " +
                        "-fx-cursor: hand; " +
                        "-fx-effect: dropshadow(gaussian, " + ac + "77, 10, 0.35, 0, 2);"
                );
            } else {
                b.setStyle(
                        "-fx-background-color: transparent; " +
                        "-fx-background-radius: 16;" +
                        "-fx-text-fill: #a6a5ba; " +
                        "-fx-font-size: 12px; " +
                        "-fx-padding: 7 16;" +
                        "-fx-border-color: transparent; " +
                        "-fx-cursor: hand;"
                );
                b.setOnMouseEntered(ev -> {
                    if (currentTabType != activeTab) {
                        b.setStyle(
                                "-fx-background-color: rgba(255,255,255,0.09); " +
                                "-fx-background-radius: 16;" +
                                "-fx-text-fill: #ffffff; " +
                                "-fx-font-size: 12px; " +
                                "-fx-padding: 7 16; " +
                                "-fx-cursor: hand;"
                        );
                    }
                });
                b.setOnMouseExited(ev -> {
                    if (currentTabType != activeTab) {
                        b.setStyle(
                                "-fx-background-color: transparent; " +
                                "-fx-background-radius: 16;" +
                                "-fx-text-fill: #a6a5ba; " +
                                "-fx-font-size: 12px; " +
                                "-fx-padding: 7 16;" +
                                "-fx-border-color: transparent; " +
                                "-fx-cursor: hand;"
                        );
                    }
                });
            }
        }
    }

    /**
     * The search runs only on Enter, not on each keystroke. The sort selector reorders the list
     * already loaded without fetching again.
     */
    private HBox buildToolbarRow() {
        HBox bar = new HBox(12);
        bar.setAlignment(Pos.CENTER_LEFT);

        StackPane searchBox = new StackPane();
        HBox.setHgrow(searchBox, Priority.ALWAYS);

        String ac = accent();
        searchField = new TextField();
        // A left padding of 38 leaves room for the magnifier label laid over the field at a 14px
        // margin in the same StackPane.
        String unfocusedField = "-fx-font-family: 'Google Sans', sans-serif; " +
                "-fx-background-color: rgba(255, 255, 255, 0.06); " +
                "-fx-text-fill: #ffffff;" +
                "-fx-prompt-text-fill: #716b84; " +
                "-fx-border-color: rgba(255, 255, 255, 0.10); " +
                "-fx-border-radius: 12;" +
                "-fx-background-radius: 12; " +
                "-fx-padding: 10 14 10 38; " +
                "-fx-font-size: 13px;";

        String focusedField = "-fx-font-family: 'Google Sans', sans-serif; " +
                "-fx-background-color: rgba(255, 255, 255, 0.08); " +
                "-fx-text-fill: #ffffff;" +
                "-fx-prompt-text-fill: #716b84; " +
                "-fx-border-color: " + ac + "; " +
                "-fx-border-radius: 12;" +
                "-fx-background-radius: 12; " +
                "-fx-padding: 10 14 10 38; " +
                "-fx-font-size: 13px;" +
                "-fx-effect: dropshadow(gaussian, " + ac + "44, 10, 0.3, 0, 0);";

        searchField.setStyle(unfocusedField);
        // Swaps between the two prebuilt strings because setStyle replaces the whole inline style.
        // The focused one adds the accent border and glow.
        searchField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            searchField.setStyle(newVal ? focusedField : unfocusedField);
        });

        searchField.setOnAction(e -> executeSearch(searchField.getText().trim()));

        Label searchIcon = new Label("🔍");
        searchIcon.setStyle("-fx-font-size: 14px; -fx-text-fill: #8e88a8;");
        StackPane.setAlignment(searchIcon, Pos.CENTER_LEFT);
        StackPane.setMargin(searchIcon, new Insets(0, 0, 0, 14));

        searchSpinner = new ProgressIndicator();
        searchSpinner.setPrefSize(16, 16);
        searchSpinner.setMaxSize(16, 16);
        searchSpinner.setVisible(false);
        // Hidden and unmanaged so it takes no space in the StackPane until a remote load turns
        // both flags on.
        searchSpinner.setManaged(false);
        StackPane.setAlignment(searchSpinner, Pos.CENTER_RIGHT);
        StackPane.setMargin(searchSpinner, new Insets(0, 14, 0, 0));

        searchBox.getChildren().addAll(searchField, searchIcon, searchSpinner);

        sortCombo = new ComboBox<>();
        sortCombo.getItems().addAll(
                t("Sortuj według: Najlepsze dopasowanie"), 
                t("Sortuj według: Najwięcej pobrań")
        );
        // Index 0 keeps the order the source returned; only index 1 reorders the list, in
        // sortCurrentItems.
        sortCombo.getSelectionModel().selectFirst();
        sortCombo.setStyle(
                "-fx-font-family: 'Google Sans', sans-serif; " +
                "-fx-background-color: rgba(255, 255, 255, 0.06); " +
                "-fx-text-fill: #ffffff; " +
                "-fx-border-color: rgba(255, 255, 255, 0.10);" +
                "-fx-border-radius: 12; " +
                "-fx-background-radius: 12; " +
                "-fx-padding: 6 12; " +
                "-fx-font-size: 12px;"
        );
        // On MY_MODS the downloads field holds the file size, so the second option orders local
        // jars largest first.
        sortCombo.setOnAction(e -> {
            sortCurrentItems();
            renderCardsList();
        });

        Button fpsBoosterBtn = ghostBtn(t("⚡ Pakiet Ultra FPS"));
        fpsBoosterBtn.setTooltip(new Tooltip(t("Pobierz kompletny pakiet optymalizacyjny (Sodium, Lithium, FerriteCore, ImmediatelyFast, EntityCulling, ModernFix, Krypton)")));
        // Needs an active installation. The button stays disabled until a callback message
        // contains the success or error marker, and only then is the panel refreshed. A null
        // engine is passed as "fabric", and numeric progress is ignored.
        fpsBoosterBtn.setOnAction(e -> {
            Models.Installation inst = getActiveInstall.get();
            if (inst == null) return;
            Path modsDir = LauncherEngine.getModsDir(inst);
            fpsBoosterBtn.setDisable(true);
            fpsBoosterBtn.setText(t("Pobieranie FPS..."));
            LumaClientSuite.installFpsBoosterSuite(
                    modsDir,
                    inst.version,
                    inst.engine != null ? inst.engine.name() : "fabric",
                    msg -> Platform.runLater(() -> {
                        if (onStatusMsg != null) {
                            onStatusMsg.accept(msg);
                        }
                        if (msg.contains("Sukces") || msg.contains("Błąd")) {
                            fpsBoosterBtn.setDisable(false);
                            fpsBoosterBtn.setText(t(msg.contains("Sukces") ? "✓ Zainstalowano" : "⚡ Pakiet Ultra FPS"));
                            refresh();
                        }
                    }),
                    prog -> {}
            );
        });

        openFolderBtn = ghostBtn(t("Otwórz folder"));
        UiIcons.apply(openFolderBtn, "mdoal-folder_open", 14, "#a49ec2");
        openFolderBtn.setOnAction(e -> openActiveFolder());

        bar.getChildren().addAll(searchBox, sortCombo, fpsBoosterBtn, openFolderBtn);
        return bar;
    }

    /**
     * Called on every tab switch, so the prompt names the installation that is active at that
     * moment.
     */
    private void updateSearchPlaceholder() {
        if (searchField == null) return;
        Models.Installation inst = getActiveInstall.get();
        String instName = (inst != null) ? inst.name : "Minecraft";
        switch (activeTab) {
            case MY_MODS -> searchField.setPromptText(t("Filtruj zainstalowane mody") + " (" + instName + ")...");
            case MODS -> searchField.setPromptText(t("Szukaj modów") + " " + instName + " (np. Sodium, AppleSkin)...");
            case MODPACKS -> searchField.setPromptText("Szukaj modpacków na Modrinth (np. Fabulously Optimized, Simply)...");
            case RESOURCE_PACKS -> searchField.setPromptText(t("Szukaj paczek zasobów na Modrinth (np. Faithful, Bare Bones)..."));
            case SHADERS -> searchField.setPromptText(t("Szukaj shaderów na Modrinth (np. Complementary, BSL)..."));
            case DATAPACKS -> searchField.setPromptText(t("Szukaj paczek danych..."));
        }
    }

    /**
     * The left column grows with the window, while the inspector is held between 310 and 350px
     * wide. The scroll pane keeps cardsContainer at its own width and never scrolls sideways,
     * which is why card descriptions are capped and not wrapped.
     */
    private HBox buildMasterDetailLayout() {
        HBox layout = new HBox(18);
        layout.setAlignment(Pos.TOP_LEFT);

        VBox leftColumn = new VBox(8);
        HBox.setHgrow(leftColumn, Priority.ALWAYS);

        targetInstallBadge = lbl("", 10, "#7a7494", true);
        updateTargetInstallBadge();

        statusBanner = new HBox(8);
        statusBanner.setAlignment(Pos.CENTER_LEFT);
        // Hidden and unmanaged so it leaves no gap until showStatusBanner first reveals it; later
        // calls only replace its text and colour.
        statusBanner.setVisible(false);
        statusBanner.setManaged(false);
        statusBannerText = new Label();
        statusBanner.getChildren().add(statusBannerText);

        cardsContainer = new VBox(6);
        cardsContainer.setPadding(new Insets(2, 4, 16, 2));

        leftScrollPane = new ScrollPane(cardsContainer);
        leftScrollPane.setFitToWidth(true);
        leftScrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        leftScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        SmoothScroll.install(leftScrollPane);
        VBox.setVgrow(leftScrollPane, Priority.ALWAYS);

        leftColumn.getChildren().addAll(targetInstallBadge, statusBanner, leftScrollPane);

        inspectorPane = buildInspectorPane();
        inspectorPane.setPrefWidth(330);
        inspectorPane.setMinWidth(310);
        inspectorPane.setMaxWidth(350);

        layout.getChildren().addAll(leftColumn, inspectorPane);
        return layout;
    }

    private void updateTargetInstallBadge() {
        if (targetInstallBadge == null) return;
        Models.Installation inst = getActiveInstall.get();
        String instName = (inst != null) ? inst.name : "Minecraft";
        if (activeTab == TabType.MY_MODS) {
            targetInstallBadge.setText((t("ZAINSTALOWANE W: ") + instName).toUpperCase());
        } else {
            targetInstallBadge.setText((t("Instaluje się w: ") + instName).toUpperCase());
        }
    }

    /**
     * Callable from any thread because all work is deferred to the FX thread. The colour must be a
     * six-digit hex, since "22" is appended for a faint fill: #22c55e becomes #22c55e22 behind a
     * #22c55e border and text. The same text also goes to onStatusMsg.
     */
    private void showStatusBanner(String text, String colorHex) {
        Platform.runLater(() -> {
            if (statusBannerText != null && statusBanner != null) {
                statusBannerText.setText(text);
                statusBannerText.setStyle("-fx-text-fill: " + colorHex + "; -fx-font-size: 12px; -fx-font-weight: bold;");
                statusBanner.setStyle("-fx-background-color: " + colorHex + "22; -fx-border-color: " + colorHex + "; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 8 14;");
                statusBanner.setVisible(true);
                statusBanner.setManaged(true);
            }
            // Also trigger parent status text
            if (onStatusMsg != null) {
                onStatusMsg.accept(text);
            }
        });
    }

    /**
     * Starts with the placeholder content. updateInspector later replaces the children in place,
     * so this VBox stays in the layout for the panel's lifetime.
     */
    private VBox buildInspectorPane() {
        VBox pane = new VBox(14);
        pane.setPadding(new Insets(20));
        pane.setStyle(
                "-fx-background-color: rgba(255, 255, 255, 0.05); " +
                "-fx-background-radius: 16;" +
                "-fx-border-color: rgba(255, 255, 255, 0.12); " +
                "-fx-border-radius: 16; " +
                "-fx-border-width: 1;" +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.45), 20, 0.25, 0, 6);"
        );
        renderEmptyInspector(pane);
        return pane;
    }

    /**
     * Resets the alignment to centre because updateInspector switches the pane to TOP_LEFT;
     * without it the prompt would sit at the top.
     */
    private void renderEmptyInspector(VBox pane) {
        pane.getChildren().clear();
        pane.setAlignment(Pos.CENTER);
        Label icon = new Label("✨");
        icon.setStyle("-fx-font-size: 36px; -fx-text-fill: " + accent() + ";");
        Label prompt = lbl(t("Wybierz mod lub paczkę, aby zobaczyć szczegóły."), 13, "#8e88a8", false);
        prompt.setWrapText(true);
        prompt.setStyle("-fx-text-alignment: center; -fx-text-fill: #8e88a8; -fx-font-size: 13px;");
        pane.getChildren().addAll(icon, prompt);
    }

    /**
     * Rebuilds the whole pane each time, which is also how download progress refreshes, since
     * downloadFileWithProgress calls it for the selected item. Local MY_MODS entries get toggle,
     * delete and folder controls; every other entry gets metadata, an optional progress box and
     * one action button.
     */
    private void updateInspector(DisplayItem item) {
        if (inspectorPane == null || item == null) return;
        inspectorPane.getChildren().clear();
        inspectorPane.setAlignment(Pos.TOP_LEFT);

        Models.Installation inst = getActiveInstall.get();
        String instName = (inst != null) ? inst.name : "Minecraft";
        String ac = accent();

        // Rounded icon square
        StackPane iconBox = new StackPane();
        iconBox.setPrefSize(64, 64);
        iconBox.setMinSize(64, 64);
        iconBox.setMaxSize(64, 64);
        iconBox.setStyle("-fx-background-color: rgba(255, 255, 255, 0.08); -fx-background-radius: 14;" +
                         "-fx-border-color: rgba(255, 255, 255, 0.15); -fx-border-radius: 14; -fx-border-width: 1;");

        // The title's first letter is shown until loadIcon swaps in a real image; an empty title
        // shows "?".
        Label placeholder = new Label(item.title().isEmpty() ? "?" : String.valueOf(item.title().charAt(0)).toUpperCase());
        placeholder.setStyle("-fx-text-fill: " + ac + "; -fx-font-size: 26px; -fx-font-weight: bold;");

        ImageView iv = new ImageView();
        iv.setFitWidth(60);
        iv.setFitHeight(60);
        iv.setPreserveRatio(false);
        Rectangle clip = new Rectangle(60, 60);
        clip.setArcWidth(12);
        clip.setArcHeight(12);
        iv.setClip(clip);
        iv.setVisible(false);

        iconBox.getChildren().addAll(placeholder, iv);
        // Called after both views are in the box because a cached remote icon is applied
        // synchronously inside it.
        loadIcon(item, iv, placeholder);

        Label titleLbl = lbl(item.title(), 18, "#ffffff", true);
        titleLbl.setWrapText(true);

        if (item.tabType() == TabType.MY_MODS && item.rawData() instanceof Path modPath) {
            Label descLbl = lbl(item.description(), 13, "#b4adc8", false);
            descLbl.setWrapText(true);
            descLbl.setMaxHeight(120);

            // For local items downloads carries the byte count, so 1,572,864 prints as 1.50 MB.
            Label sizeLbl = lbl("Rozmiar pliku: " + formatSize(item.downloads()), 11, "#7a7494", false);

            // Modern Path breadcrumb box
            VBox pathBox = new VBox(4);
            pathBox.setPadding(new Insets(10));
            pathBox.setStyle("-fx-background-color: rgba(255, 255, 255, 0.04); -fx-background-radius: 10;");
            Label pathTitle = lbl("KATALOG MODÓW:", 9, "#7a7494", true);
            // Shows the directory the jar sits in; a path with no parent shows "mods" instead.
            Label pathText = lbl(modPath.getParent() != null ? modPath.getParent().toString() : "mods", 10, "#9a92b8", false);
            pathText.setWrapText(true);
            pathBox.getChildren().addAll(pathTitle, pathText);

            // isInstalled means enabled for local items, so the label offers the opposite action.
            Button toggleBtn = new Button(item.isInstalled() ? "⏹ Wyłącz ten mod" : "▶ Włącz ten mod");
            toggleBtn.setMaxWidth(Double.MAX_VALUE);
            toggleBtn.setPrefHeight(42);
            toggleBtn.setCursor(Cursor.HAND);
            toggleBtn.setStyle(
                    "-fx-background-color: " + (item.isInstalled() ? "rgba(255,255,255,0.12)" : ac) + "; " +
                    "-fx-text-fill: white; " +
                    "-fx-font-weight: bold;" +
                    "-fx-background-radius: 10; " +
                    "-fx-font-size: 13px;"
            );
            toggleBtn.setOnAction(e -> toggleModEnabled(modPath));

            Button delBtn = new Button("🗑 Usuń z dysku");
            delBtn.setMaxWidth(Double.MAX_VALUE);
            delBtn.setPrefHeight(38);
            delBtn.setCursor(Cursor.HAND);
            delBtn.setStyle(
                    "-fx-background-color: rgba(239, 68, 68, 0.18); " +
                    "-fx-text-fill: #ef4444; " +
                    "-fx-font-weight: bold;" +
                    "-fx-background-radius: 10; " +
                    "-fx-border-color: rgba(239, 68, 68, 0.5); " +
                    "-fx-border-radius: 10; " +
                    "-fx-font-size: 12px;"
            );
            delBtn.setOnAction(e -> deleteMod(modPath));

            Button showFolder = ghostBtn("📁 Otwórz folder z modami");
            showFolder.setMaxWidth(Double.MAX_VALUE);
            showFolder.setOnAction(e -> openActiveFolder());

            inspectorPane.getChildren().addAll(
                    iconBox, titleLbl, descLbl, sizeLbl, pathBox, toggleBtn, delBtn, showFolder
            );
        } else {
            String authorStr = (item.author() != null && !item.author().isBlank()) ? item.author() : "Modrinth Community";
            String licenseStr = (item.license() != null && !item.license().isBlank()) ? item.license() : "MIT";

            Label metaLbl = lbl(t("autor: ") + authorStr + " • " + t("Licencja: ") + licenseStr, 12, "#9a92b8", false);

            String ratingStr = (item.rating() != null && !item.rating().isBlank()) ? item.rating() : "★★★★★ 4.8";
            Label ratingLbl = lbl(ratingStr, 12, "#fbbf24", true);

            Label descLbl = lbl(item.description(), 13, "#b4adc8", false);
            descLbl.setWrapText(true);
            descLbl.setMaxHeight(110);

            HBox compatBox = new HBox(6);
            compatBox.setAlignment(Pos.CENTER_LEFT);
            Label greenCheck = new Label("✓");
            greenCheck.setStyle("-fx-text-fill: #22c55e; -fx-font-weight: bold; -fx-font-size: 13px;");
            Label compatText = lbl(t("Działa w ") + instName, 12, "#22c55e", true);
            compatBox.getChildren().addAll(greenCheck, compatText);

            Label dlLbl = lbl(fmtNum(item.downloads()) + " " + t("pobrań"), 12, "#9a92b8", false);

            // Shown only while downloadProgress has the item. A stored -1, meaning unknown length,
            // reaches ProgressBar as -1, which JavaFX draws as an indeterminate bar.
            VBox progressBox = null;
            if (downloadProgress.containsKey(item.id())) {
                Double pVal = downloadProgress.get(item.id());
                String pMsg = downloadStatus.getOrDefault(item.id(), "Pobieranie...");
                progressBox = new VBox(6);
                progressBox.setPadding(new Insets(10));
                progressBox.setStyle("-fx-background-color: rgba(255, 255, 255, 0.06); -fx-background-radius: 12;" +
                                     "-fx-border-color: " + ac + "; -fx-border-radius: 12; -fx-border-width: 1;");
                Label statusL = lbl(pMsg, 11, "#ffffff", true);
                ProgressBar pb = new ProgressBar(pVal != null && pVal >= 0 ? pVal : -1);
                pb.setMaxWidth(Double.MAX_VALUE);
                pb.setPrefHeight(10);
                pb.setStyle("-fx-accent: " + ac + ";");
                progressBox.getChildren().addAll(statusL, pb);
            }

            Button ctaBtn = new Button();
            ctaBtn.setMaxWidth(Double.MAX_VALUE);
            ctaBtn.setPrefHeight(44);
            ctaBtn.setCursor(Cursor.HAND);
            // An active download takes precedence over installed, which takes precedence over
            // installable. A stored fraction of 0.426 reads "Pobieranie: 43%". Only the
            // installable state gets an action handler.
            if (downloadProgress.containsKey(item.id())) {
                Double pVal = downloadProgress.get(item.id());
                ctaBtn.setText(pVal != null && pVal >= 0 ? String.format("Pobieranie: %.0f%%", pVal * 100) : "Pobieranie...");
                ctaBtn.setDisable(true);
                ctaBtn.setStyle("-fx-background-color: rgba(255, 255, 255, 0.12); -fx-text-fill: #ffffff; -fx-font-weight: bold;-fx-background-radius: 12; -fx-font-size: 13px;");
            } else if (item.isInstalled()) {
                ctaBtn.setText(t("Zainstalowano ✓"));
                ctaBtn.setStyle("-fx-background-color: rgba(34, 197, 94, 0.22); -fx-text-fill: #22c55e; -fx-font-weight: bold;-fx-background-radius: 12; -fx-border-color: rgba(34, 197, 94, 0.7); -fx-border-radius: 12; -fx-font-size: 13px;");
            } else {
                String ctaText = switch (item.tabType()) {
                    case MODPACKS -> t("Zainstaluj paczkę");
                    case RESOURCE_PACKS -> t("Zainstaluj paczkę zasobów");
                    case SHADERS -> t("Zainstaluj shadery");
                    // MODS and DATAPACKS fall to the default label, which names the target
                    // installation.
                    default -> t("Zainstaluj w ") + instName;
                };
                ctaBtn.setText(ctaText);
                ctaBtn.setStyle(
                        "-fx-background-color: " + ac + "; " +
                        "-fx-text-fill: white; " +
                        "-fx-font-weight: bold;" +
                        "-fx-background-radius: 12; " +
                        "-fx-font-size: 13px; " +
                        "-fx-cursor: hand;" +
                        "-fx-effect: dropshadow(gaussian, " + ac + "88, 14, 0.4, 0, 3);"
                );
                ctaBtn.setOnAction(e -> handleInstallItem(item));
            }

            Button webBtn = new Button(t("Jego strona") + " ↗");
            webBtn.setMaxWidth(Double.MAX_VALUE);
            webBtn.setCursor(Cursor.HAND);
            webBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #b4adc8; -fx-font-size: 12px; -fx-underline: true;");
            // Builds the project page from a segment chosen by tab and from item.id, the Modrinth
            // project id for remote items. Any exception, such as desktop browsing being
            // unsupported, is ignored.
            webBtn.setOnAction(e -> {
                try {
                    String sub = switch (item.tabType()) {
                        case MODPACKS -> "modpack";
                        case RESOURCE_PACKS -> "resourcepack";
                        case SHADERS -> "shader";
                        default -> "mod";
                    };
                    java.awt.Desktop.getDesktop().browse(java.net.URI.create("https://modrinth.com/" + sub + "/" + item.id()));
                } catch (Exception ignored) {}
            });

            inspectorPane.getChildren().addAll(
                    iconBox, titleLbl, metaLbl, ratingLbl, descLbl, compatBox, dlLbl
            );
            // Inserted between the stats and the buttons so it sits right above the disabled
            // progress button.
            if (progressBox != null) {
                inspectorPane.getChildren().add(progressBox);
            }
            inspectorPane.getChildren().addAll(ctaBtn, webBtn);
        }
    }

    /**
     * Updates all tab-dependent labels before loading, and clears the search text so a later
     * refresh() reruns the tab's default listing rather than an old query.
     */
    private void switchTab(TabType type) {
        activeTab = type;
        updateTabStyles();
        updateSearchPlaceholder();
        updateSubtitleText();
        updateTargetInstallBadge();

        if (searchField != null) {
            searchField.clear();
        }

        loadDefaultItemsForTab(type);
    }

    /**
     * MY_MODS is read from disk synchronously. Other tabs fetch a default listing on exec and post
     * the result back. An empty API answer or any exception swaps in the built-in fallback list
     * for that tab, and DATAPACKS uses its fallback directly, so every remote tab ends up with at
     * least one entry.
     */
    private void loadDefaultItemsForTab(TabType type) {
        currentItems.clear();
        // Clears the inspector at once so the previous tab's entry is not shown while the fetch
        // runs; selectedItem itself stays set until the next selection.
        renderEmptyInspector(inspectorPane);

        if (type == TabType.MY_MODS) {
            loadInstalledMods();
            return;
        }

        if (searchSpinner != null) {
            searchSpinner.setVisible(true);
            searchSpinner.setManaged(true);
        }

        // Builds a local list off the FX thread. currentItems is replaced only inside the runLater
        // below, so the FX thread never sees a half-filled list.
        exec.submit(() -> {
            List<DisplayItem> items = new ArrayList<>();
            try {
                switch (type) {
                    case MODS -> {
                        List<ModrinthService.ModHit> hits = modrinth.searchMods("optimization", 24);
                        if (hits.isEmpty()) {
                            hits = getFallbackMods();
                        }
                        for (ModrinthService.ModHit h : hits) {
                            items.add(toDisplayItem(h, TabType.MODS));
                        }
                    }
                    case MODPACKS -> {
                        List<ModrinthService.ModHit> hits = modrinth.searchModpacks("", 20);
                        if (hits.isEmpty()) {
                            hits = getFallbackModpacks();
                        }
                        for (ModrinthService.ModHit h : hits) {
                            items.add(toDisplayItem(h, TabType.MODPACKS));
                        }
                    }
                    case RESOURCE_PACKS -> {
                        List<ModrinthService.ModHit> hits = modrinth.searchResourcePacks("", 24);
                        if (hits.isEmpty()) {
                            hits = getFallbackResourcePacks();
                        }
                        for (ModrinthService.ModHit h : hits) {
                            items.add(toDisplayItem(h, TabType.RESOURCE_PACKS));
                        }
                    }
                    case SHADERS -> {
                        List<ModrinthService.ModHit> hits = modrinth.searchShaderPacks("", 20);
                        if (hits.isEmpty()) {
                            hits = getFallbackShaders();
                        }
                        for (ModrinthService.ModHit h : hits) {
                            items.add(toDisplayItem(h, TabType.SHADERS));
                        }
                    }
                    case DATAPACKS -> {
                        List<ModrinthService.ModHit> hits = getFallbackDatapacks();
                        for (ModrinthService.ModHit h : hits) {
                            items.add(toDisplayItem(h, TabType.DATAPACKS));
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including one thrown after some items were already added, appends
                // the fallback list for the tab to whatever was collected; MODS takes the default
                // branch.
                List<ModrinthService.ModHit> fallbacks = switch (type) {
                    case MODPACKS -> getFallbackModpacks();
                    case RESOURCE_PACKS -> getFallbackResourcePacks();
                    case SHADERS -> getFallbackShaders();
                    case DATAPACKS -> getFallbackDatapacks();
                    default -> getFallbackMods();
                };
                for (ModrinthService.ModHit h : fallbacks) {
                    items.add(toDisplayItem(h, type));
                }
            }

            // Only the tab is compared, so if two loads for the same tab overlap, whichever
            // finishes last sets the list.
            Platform.runLater(() -> {
                if (activeTab != type) return; // użytkownik przeszedł już do innej zakładki
                if (searchSpinner != null) {
                    searchSpinner.setVisible(false);
                    searchSpinner.setManaged(false);
                }
                currentItems.clear();
                currentItems.addAll(items);
                // Sorting before rendering applies the current sort choice to fresh results, and
                // selecting the first entry keeps the inspector filled whenever items exist.
                sortCurrentItems();
                renderCardsList();
                if (!currentItems.isEmpty()) {
                    selectItem(currentItems.get(0), null);
                }
            });
        });
    }

    /**
     * Reloads with no preferred file; the previous selection is kept by title or id if it is still
     * listed.
     */
    private void loadInstalledMods() {
        loadInstalledMods(null);
    }

    /**
     * Runs synchronously on the caller's thread, which is the FX thread in every call shown. It
     * lists the mods folder and opens each jar whose description is not yet cached. pathToSelect
     * names the file to focus afterwards, for example the renamed file after a toggle.
     */
    private void loadInstalledMods(Path pathToSelect) {
        if (searchSpinner != null) {
            // This tab has no remote load of its own, so hiding the spinner here stops one left
            // from an unfinished remote search staying visible.
            searchSpinner.setVisible(false);
            searchSpinner.setManaged(false);
        }

        // VERY IMPORTANT: Preserve scroll Y offset before clearing list
        double scrollVal = leftScrollPane != null ? leftScrollPane.getVvalue() : 0;

        currentItems.clear();
        Models.Installation inst = getActiveInstall.get();
        // With no installation or no mods folder, the list is shown empty and the inspector reset;
        // nothing is created on disk.
        if (inst == null) {
            renderCardsList();
            renderEmptyInspector(inspectorPane);
            return;
        }

        Path modsDir = LauncherEngine.getModsDir(inst);
        if (!Files.exists(modsDir)) {
            renderCardsList();
            renderEmptyInspector(inspectorPane);
            return;
        }

        // try-with-resources closes the directory stream. Any error is printed, and whatever items
        // were added before it are still rendered below.
        try (Stream<Path> stream = Files.list(modsDir)) {
            // 1. Gather files satisfying mod-like extensions
            java.util.List<Path> rawFiles = stream
                    .filter(p -> {
                        String fname = p.getFileName().toString().toLowerCase();
                        // Names are compared in lower case, so FOO.JAR counts as an enabled jar.
                        return fname.endsWith(".jar") || fname.endsWith(".jar.disabled") || fname.endsWith(".disabled");
                    })
                    .sorted((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()))
                    .toList();

            // 2. Identify matching active .jar names in the folder
            java.util.Set<String> activeJarNames = new java.util.HashSet<>();
            // Names are lower-cased so the counterpart check below ignores case.
            for (Path p : rawFiles) {
                String name = p.getFileName().toString().toLowerCase();
                if (name.endsWith(".jar")) {
                    activeJarNames.add(name);
                }
            }

            // 3. Filter out duplicate .disabled files that have an active .jar counterpart
            java.util.List<Path> files = new java.util.ArrayList<>();
            for (Path p : rawFiles) {
                String name = p.getFileName().toString().toLowerCase();
                // Example: with sodium.jar and sodium.jar.disabled both present, the base
                // sodium.jar is in activeJarNames, so the disabled copy is deleted and left out of
                // the list. Only .jar.disabled names can match, because only .jar names are
                // collected.
                if (name.endsWith(".disabled")) {
                    String base = name.substring(0, name.length() - ".disabled".length());
                    if (activeJarNames.contains(base)) {
                        // Duplicate detected! Delete the stale .disabled file automatically.
                        try {
                            // If the delete fails, the file is still skipped, so it stays on disk
                            // but hidden, and the next listing tries again.
                            Files.deleteIfExists(p);
                        } catch (Exception deleteEx) {
                            // Silent catch for background cleanup failure
                        }
                        continue;
                    }
                }
                files.add(p);
            }

            for (Path path : files) {
                String fname = path.getFileName().toString();
                // Anything that passed the filter and does not end in .jar is treated as disabled.
                boolean isEnabled = fname.toLowerCase().endsWith(".jar");
                long size = 0L;
                // A size that cannot be read stays 0 and shows as 0 B.
                try { size = Files.size(path); } catch (Exception ignored) {}

                String cleanName = cleanModName(fname);
                // Cached per file name in MOD_DESC_CACHE, so only the first listing of a given jar
                // name opens the archive.
                String desc = getModDescription(path, cleanName);

                // The absolute path as id keeps items unique even when two files clean to the same
                // name. Cards and selection compare by this id.
                currentItems.add(new DisplayItem(
                        path.toAbsolutePath().toString(),
                        cleanName,
                        cleanName,
                        "Zainstalowany",
                        desc,
                        null,
                        size,
                        isEnabled ? "Włączony" : "Wyłączony",
                        isEnabled ? "Włączony" : "Wyłączony",
                        TabType.MY_MODS,
                        isEnabled,
                        path
                ));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        renderCardsList();

        // Find our updated path or selected mod to focus Inspector
        DisplayItem targetToSelect = null;
        // A preferred file wins. An exact file-name match stops the search, while a cleaned-title
        // match is remembered but the loop goes on, so a later exact match can still replace it;
        // among several title matches the last one wins.
        if (pathToSelect != null) {
            String targetFileName = pathToSelect.getFileName().toString();
            String cleanTarget = cleanModName(targetFileName);
            for (DisplayItem it : currentItems) {
                if (it.rawData() instanceof Path itemPath) {
                    if (itemPath.getFileName().toString().equalsIgnoreCase(targetFileName)) {
                        targetToSelect = it;
                        break;
                    }
                }
                if (it.title().equalsIgnoreCase(cleanTarget)) {
                    targetToSelect = it;
                }
            }
        } else if (selectedItem != null) {
            for (DisplayItem it : currentItems) {
                if (it.title().equalsIgnoreCase(selectedItem.title()) || it.id().equalsIgnoreCase(selectedItem.id())) {
                    targetToSelect = it;
                    break;
                }
            }
        }

        // Falls back to the first row so the inspector shows something whenever the folder has
        // mods.
        if (targetToSelect == null && !currentItems.isEmpty()) {
            targetToSelect = currentItems.get(0);
        }

        if (targetToSelect != null) {
            selectItem(targetToSelect, null);
        } else {
            renderEmptyInspector(inspectorPane);
        }

        // Restore scroll Y offset
        if (leftScrollPane != null) {
            // scrollVal is the 0..1 vertical fraction taken before the list was cleared. Restoring
            // it on a later pulse, once the rebuilt cards have been laid out, keeps the view near
            // where it was instead of jumping to the top; with a different number of rows the same
            // fraction lands proportionally.
            Platform.runLater(() -> leftScrollPane.setVvalue(scrollVal));
        }
    }

    /**
     * Turns a file name into a display title. Example: sodium-fabric-0.5.8+mc1.20.4.jar.disabled
     * loses .disabled and .jar, then the regex cuts from -fabric, leaving sodium, which becomes
     * Sodium. fabric-api-0.92.0+1.20.1.jar keeps fabric-api because api matches no alternative, is
     * cut at -0.92, and yields Fabric Api. Only the first letter of each word is upper-cased; the
     * rest keeps its case.
     */
    private String cleanModName(String fname) {
        if (fname == null) return "";
        // 1. Remove trailing .disabled if exists
        String base = fname;
        if (base.toLowerCase().endsWith(".disabled")) {
            base = base.substring(0, base.length() - ".disabled".length());
        }
        // 2. Remove trailing .jar if exists
        if (base.toLowerCase().endsWith(".jar")) {
            base = base.substring(0, base.length() - ".jar".length());
        }
        // 3. Remove versioning/loader appendages e.g. "-0.18.1+mc1.21" or "_fabric"
        base = base.replaceAll("(?i)[-_+](v?[0-9]+[0-9a-zA-Z._+-]*|fabric|forge|neoforge|quilt|mc[0-9].*).*", "");
        // 4. Replace hyphens/underscores with spaces
        base = base.replace('-', ' ').replace('_', ' ').trim();
        // If cutting left nothing, as with -1.0.jar, the raw name without .jar or .jar.disabled is
        // used instead, giving -1.0.
        if (base.isBlank()) {
            base = fname.replaceAll("(?i)\\.jar(\\.disabled)?$", "");
        }
        // 5. Capitalize words gracefully
        String[] words = base.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty()) {
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Uses binary units: 1023 gives 1023 B, 1536 gives 1.5 KB and 5,242,880 gives 5.00 MB.
     * String.format follows the default locale, so the decimal mark may be a comma.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Static and keyed by bare file name, so it is shared by every panel instance and every
     * installation. Renaming to or from .disabled changes the key, so each state is looked up
     * once.
     */
    private static final Map<String, String> MOD_DESC_CACHE = new ConcurrentHashMap<>();

    /**
     * A null or blank result is replaced by a generic label before caching, so a jar without a
     * description is not reopened on the next listing.
     */
    private String getModDescription(Path jarPath, String cleanName) {
        if (jarPath == null) return "Modyfikacja " + cleanName;
        String fname = jarPath.getFileName().toString();
        if (MOD_DESC_CACHE.containsKey(fname)) {
            return MOD_DESC_CACHE.get(fname);
        }

        String desc = extractDescriptionFromZip(jarPath);
        if (desc == null || desc.isBlank()) {
            desc = "Modyfikacja " + cleanName;
        }
        MOD_DESC_CACHE.put(fname, desc);
        return desc;
    }

    /**
     * Streams entries in order until the root-level fabric.mod.json, so a jar without it is read
     * to the end. Only that descriptor is consulted, so other metadata gives null. Multi-line
     * descriptions are joined onto one line so card labels stay single-row, and any parse or I/O
     * error yields null.
     */
    private String extractDescriptionFromZip(Path jarPath) {
        if (!Files.exists(jarPath)) return null;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jarPath)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if ("fabric.mod.json".equals(entry.getName())) {
                    String json = new String(zis.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                    try {
                        com.google.gson.JsonObject obj = new com.google.gson.Gson().fromJson(json, com.google.gson.JsonObject.class);
                        if (obj != null && obj.has("description") && !obj.get("description").isJsonNull()) {
                            String text = obj.get("description").getAsString().trim();
                            // Clean multi-line to single line
                            text = text.replaceAll("\\r?\\n", " ");
                            return text.isBlank() ? null : text;
                        }
                    } catch (Exception ignored) {}
                    // Stops after the first descriptor even when it has no usable description.
                    break;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Renames between name.jar and name.jar.disabled, so sodium.jar becomes sodium.jar.disabled
     * and back. The stored path can be out of date if the file was renamed outside the panel, so
     * the counterpart name is tried first; if neither exists the list is reloaded to drop the
     * entry. On success the list is reloaded with the new file selected.
     */
    private void toggleModEnabled(Path modPath) {
        if (modPath == null) return;
        
        // Find actual physical file if exact match is missing (resilience lookup)
        Path actual = modPath;
        String fname = actual.getFileName().toString();
        if (!Files.exists(actual)) {
            if (fname.toLowerCase().endsWith(".disabled")) {
                Path alt = actual.getParent().resolve(fname.substring(0, fname.length() - ".disabled".length()));
                if (Files.exists(alt)) {
                    actual = alt;
                }
            } else {
                Path alt = actual.getParent().resolve(fname + ".disabled");
                if (Files.exists(alt)) {
                    actual = alt;
                }
            }
        }
        
        if (!Files.exists(actual)) {
            showStatusBanner("✕ Nie odnaleziono pliku modu: " + fname, "#ef4444");
            loadInstalledMods();
            return;
        }

        try {
            fname = actual.getFileName().toString();
            Path target;
            if (fname.toLowerCase().endsWith(".disabled")) {
                target = actual.getParent().resolve(fname.substring(0, fname.length() - ".disabled".length()));
            } else {
                target = actual.getParent().resolve(fname + ".disabled");
            }

            // Force delete target if it already exists
            if (Files.exists(target)) {
                try {
                    Files.deleteIfExists(target);
                } catch (Exception delEx) {
                    System.err.println("[ModsPanel] Usunięcie celu: " + delEx.getMessage());
                }
            }

            // Try a move, fall back to copy + delete
            try {
                Files.move(actual, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception moveEx) {
                // The copy-then-delete path runs only when the move throws. If deleting the source
                // then throws, the error banner below is shown and both files remain on disk.
                Files.copy(actual, target, StandardCopyOption.REPLACE_EXISTING);
                Files.deleteIfExists(actual);
            }

            boolean nowEnabled = target.getFileName().toString().toLowerCase().endsWith(".jar");
            showStatusBanner(
                    nowEnabled ? "✓ Włączono: " + cleanModName(target.getFileName().toString()) : "⏹ Wyłączono: " + cleanModName(target.getFileName().toString()),
                    nowEnabled ? "#22c55e" : "#8f88a9"
            );
            loadInstalledMods(target);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Hint when the file is locked by a running game
            String err = ex.getMessage();
            // A locked file is detected from the message text, matching Polish and English system
            // wordings and the text AccessDenied. Any other error shows the raw message, or the
            // exception class when there is no message.
            if (err != null && (err.contains("inny proces") || err.contains("another process") || err.contains("AccessDenied") || err.contains("używany przez inny proces"))) {
                showStatusBanner("⚠️ Zamknij grę Minecraft! Plik modu jest zablokowany przez działający proces gry.", "#ef4444");
            } else {
                showStatusBanner("✕ Błąd zmiany stanu: " + (err != null ? err : ex.getClass().getSimpleName()), "#ef4444");
            }
        }
    }

    /**
     * Removes both the listed file and its enabled or disabled counterpart, so deleting either row
     * clears the mod completely. Errors use the same locked-file check as toggleModEnabled, and
     * the list is reloaded only on success.
     */
    private void deleteMod(Path modPath) {
        if (modPath == null) return;
        try {
            Files.deleteIfExists(modPath);
            // Also delete counterpart if it exists to keep clean
            String fname = modPath.getFileName().toString();
            if (fname.toLowerCase().endsWith(".disabled")) {
                Files.deleteIfExists(modPath.getParent().resolve(fname.substring(0, fname.length() - ".disabled".length())));
            } else {
                Files.deleteIfExists(modPath.getParent().resolve(fname + ".disabled"));
            }
            showStatusBanner("✓ Usunięto mod z dysku", "#22c55e");
            loadInstalledMods(); // reset inspector
        } catch (Exception ex) {
            String err = ex.getMessage();
            if (err != null && (err.contains("inny proces") || err.contains("another process") || err.contains("AccessDenied") || err.contains("używany przez inny proces"))) {
                showStatusBanner("⚠️ Zamknij grę Minecraft! Plik jest zablokowany przez grę.", "#ef4444");
            } else {
                showStatusBanner("✕ Błąd usuwania: " + ex.getMessage(), "#ef4444");
            }
        }
    }

    /**
     * MY_MODS filters locally after a fresh disk read. Remote tabs query Modrinth on exec with the
     * tab captured at submit time, and a blank query falls back to the tab's default listing.
     * Unlike that listing, a failed or empty search leaves the list empty and shows the
     * empty-state message.
     */
    private void executeSearch(String query) {
        if (activeTab == TabType.MY_MODS) {
            // Filter local list instead
            loadInstalledMods();
            if (!query.isBlank()) {
                String qLower = query.toLowerCase();
                // slug equals title for local items, so this is a case-insensitive substring match
                // on the cleaned name; "sod" keeps Sodium.
                currentItems.removeIf(it -> !it.title().toLowerCase().contains(qLower) && !it.slug().toLowerCase().contains(qLower));
                renderCardsList();
                // loadInstalledMods already selected an item that may now be filtered out, so the
                // first remaining row is selected again.
                if (!currentItems.isEmpty()) {
                    selectItem(currentItems.get(0), null);
                } else {
                    renderEmptyInspector(inspectorPane);
                }
            }
            return;
        }

        if (query.isBlank()) {
            loadDefaultItemsForTab(activeTab);
            return;
        }

        if (searchSpinner != null) {
            searchSpinner.setVisible(true);
            searchSpinner.setManaged(true);
        }

        // Captured before submitting so the stale-result check compares against the tab the query
        // was made for.
        TabType tab = activeTab;
        exec.submit(() -> {
            List<DisplayItem> items = new ArrayList<>();
            try {
                // DATAPACKS is searched remotely here, while its default listing is only the
                // built-in fallback.
                List<ModrinthService.ModHit> hits = switch (tab) {
                    case MODPACKS -> modrinth.searchModpacks(query, 25);
                    case RESOURCE_PACKS -> modrinth.searchResourcePacks(query, 30);
                    case SHADERS -> modrinth.searchShaderPacks(query, 30);
                    case DATAPACKS -> modrinth.searchDatapacks(query, 30);
                    default -> modrinth.searchMods(query, 30);
                };
                for (ModrinthService.ModHit h : hits) {
                    items.add(toDisplayItem(h, tab));
                }
            } catch (Exception ex) {
                // The error is reported but not rethrown, so the runLater below still runs with an
                // empty list and hides the spinner.
                Platform.runLater(() -> onStatusMsg.accept("✕ Modrinth: " + ex.getMessage()));
            }

            Platform.runLater(() -> {
                if (activeTab != tab) return;
                if (searchSpinner != null) {
                    searchSpinner.setVisible(false);
                    searchSpinner.setManaged(false);
                }
                currentItems.clear();
                currentItems.addAll(items);
                sortCurrentItems();
                renderCardsList();
                if (!currentItems.isEmpty()) {
                    selectItem(currentItems.get(0), null);
                } else {
                    renderEmptyInspector(inspectorPane);
                }
            });
        });
    }

    /**
     * List.sort is stable, so items with equal downloads keep their previous relative order.
     * Choosing index 0 after index 1 leaves the sorted order in place until the list is reloaded.
     */
    private void sortCurrentItems() {
        if (sortCombo == null || currentItems.isEmpty()) return;
        int index = sortCombo.getSelectionModel().getSelectedIndex();
        if (index == 1) {
            currentItems.sort((a, b) -> Long.compare(b.downloads(), a.downloads()));
        }
    }

    /**
     * Rebuilds every card from currentItems. Cards show download progress only as of this call,
     * because progress updates refresh the inspector alone. An empty list gets a tab-specific
     * message instead of cards.
     */
    private void renderCardsList() {
        if (cardsContainer == null) return;
        cardsContainer.getChildren().clear();

        if (currentItems.isEmpty()) {
            VBox empty = new VBox(10);
            empty.setAlignment(Pos.CENTER);
            empty.setPadding(new Insets(60, 20, 60, 20));
            empty.getChildren().addAll(
                    lbl(activeTab == TabType.MY_MODS ? "Brak zainstalowanych modów" : "Nie znaleziono pozycji", 15, "#ffffff", true),
                    lbl(activeTab == TabType.MY_MODS ? "Przejdź do zakładki 'Mody', aby zainstalować modyfikacje." : t("Spróbuj krótszej lub angielskiej nazwy."), 12, "#7f7899", false)
            );
            cardsContainer.getChildren().add(empty);
            return;
        }

        for (DisplayItem item : currentItems) {
            HBox card = buildCard(item);
            cardsContainer.getChildren().add(card);
        }
    }

    /**
     * The item is stored as userData so selectItem can find this card later. The hover handlers
     * skip the selected card by comparing ids when the event fires.
     */
    private HBox buildCard(DisplayItem item) {
        String ac = accent();
        HBox card = new HBox(14);
        card.setPadding(new Insets(12, 18, 12, 18));
        card.setAlignment(Pos.CENTER_LEFT);
        card.setCursor(Cursor.HAND);
        card.setUserData(item);

        // Compares by id, which for local mods is the absolute path, so a renamed file counts as a
        // different item.
        boolean isSelected = (selectedItem != null && selectedItem.id().equals(item.id()));
        String defaultBg = isSelected ? "rgba(255, 255, 255, 0.14)" : "rgba(255, 255, 255, 0.05)";
        String defaultBorder = isSelected ? ac : "rgba(255, 255, 255, 0.08)";

        card.setStyle(
                "-fx-background-color: " + defaultBg + "; " +
                "-fx-background-radius: 12;" +
                "-fx-border-color: " + defaultBorder + "; " +
                "-fx-border-radius: 12; " +
                "-fx-border-width: " + (isSelected ? "1.5" : "1") + ";"
        );

        card.setOnMouseEntered(e -> {
            if (selectedItem == null || !selectedItem.id().equals(item.id())) {
                card.setStyle(
                        "-fx-background-color: rgba(255, 255, 255, 0.09); " +
                        "-fx-background-radius: 12;" +
                        "-fx-border-color: " + ac + "66; " +
                        "-fx-border-radius: 12; " +
                        "-fx-border-width: 1;"
                );
            }
        });

        card.setOnMouseExited(e -> {
            if (selectedItem == null || !selectedItem.id().equals(item.id())) {
                card.setStyle(
                        "-fx-background-color: rgba(255, 255, 255, 0.05); " +
                        "-fx-background-radius: 12;" +
                        "-fx-border-color: rgba(255, 255, 255, 0.08); " +
                        "-fx-border-radius: 12; " +
                        "-fx-border-width: 1;"
                );
            }
        });

        // Clicking anywhere on the card selects it. The local toggle and delete buttons consume
        // their press and click events so that using them does not also select the card.
        card.setOnMouseClicked(e -> selectItem(item, card));

        // Mini Icon
        StackPane iconWrap = new StackPane();
        iconWrap.setPrefSize(44, 44);
        iconWrap.setMinSize(44, 44);
        iconWrap.setMaxSize(44, 44);
        iconWrap.setStyle("-fx-background-color: rgba(255, 255, 255, 0.08); -fx-background-radius: 10;" +
                          "-fx-border-color: rgba(255, 255, 255, 0.12); -fx-border-radius: 10; -fx-border-width: 1;");

        Label iconPlaceholder = new Label(item.title().isEmpty() ? "?" : String.valueOf(item.title().charAt(0)).toUpperCase());
        iconPlaceholder.setStyle("-fx-text-fill: " + ac + "; -fx-font-size: 18px; -fx-font-weight: bold;");

        ImageView iv = new ImageView();
        iv.setFitWidth(40);
        iv.setFitHeight(40);
        iv.setPreserveRatio(false);
        Rectangle clip = new Rectangle(40, 40);
        clip.setArcWidth(10);
        clip.setArcHeight(10);
        iv.setClip(clip);
        iv.setVisible(false);

        iconWrap.getChildren().addAll(iconPlaceholder, iv);
        loadIcon(item, iv, iconPlaceholder);

        // Middle card details
        VBox textBox = new VBox(4);
        HBox.setHgrow(textBox, Priority.ALWAYS);

        HBox topRow = new HBox(8);
        topRow.setAlignment(Pos.CENTER_LEFT);
        Label titleLbl = lbl(item.title(), 14, "#ffffff", true);
        if (item.tabType() != TabType.MY_MODS && item.author() != null && !item.author().isBlank()) {
            Label authorBadge = lbl(item.author(), 11, "#8f88a9", false);
            authorBadge.setStyle("-fx-background-color: rgba(255, 255, 255, 0.08); -fx-padding: 2 8; -fx-background-radius: 6; -fx-text-fill: #a69ec4;");
            topRow.getChildren().addAll(titleLbl, authorBadge);
        } else {
            topRow.getChildren().add(titleLbl);
        }

        Label descLbl = lbl(item.description(), 12, "#b4adc8", false);
        descLbl.setMaxWidth(480);
        descLbl.setWrapText(false); // Non-wrapping for beautiful compact cards layout

        textBox.getChildren().addAll(topRow, descLbl);

        // Right block: Downloads count or Toggles
        HBox rightBox = new HBox(12);
        rightBox.setAlignment(Pos.CENTER_RIGHT);

        if (item.tabType() == TabType.MY_MODS && item.rawData() instanceof Path modPath) {
            Button toggleBtn = new Button(item.isInstalled() ? "Wyłącz" : "Włącz");
            toggleBtn.setCursor(Cursor.HAND);
            toggleBtn.setStyle(
                    "-fx-background-color: " + (item.isInstalled() ? "rgba(255,255,255,0.08)" : ac) + ";" +
                    "-fx-text-fill: white; " +
                    "-fx-font-size: 12px; " +
                    "-fx-font-weight: bold; " +
                    "-fx-background-radius: 8; " +
                    "-fx-padding: 6 14;"
            );
            // Consuming the ActionEvent stops it from bubbling; the separate mouse handlers below
            // are what keep the card's click handler from firing.
            toggleBtn.setOnAction(e -> {
                e.consume();
                toggleModEnabled(modPath);
            });
            toggleBtn.setOnMouseClicked(javafx.scene.input.MouseEvent::consume);
            toggleBtn.setOnMousePressed(javafx.scene.input.MouseEvent::consume);

            Button delBtn = new Button("🗑");
            delBtn.setCursor(Cursor.HAND);
            delBtn.setStyle(
                    "-fx-background-color: transparent; " +
                    "-fx-text-fill: #ef4444; " +
                    "-fx-font-size: 14px; " +
                    "-fx-padding: 4 8;"
            );
            delBtn.setOnAction(e -> {
                e.consume();
                deleteMod(modPath);
            });
            delBtn.setOnMouseClicked(javafx.scene.input.MouseEvent::consume);
            delBtn.setOnMousePressed(javafx.scene.input.MouseEvent::consume);

            rightBox.getChildren().addAll(toggleBtn, delBtn);
        } else {
            Label dlLbl = lbl(fmtNum(item.downloads()), 12, "#9a92b8", false);
            
            Button instBtn = new Button();
            instBtn.setCursor(Cursor.HAND);
            instBtn.setMinWidth(100);
            instBtn.setPrefHeight(34);
            
            // Same precedence as the inspector: downloading, then installed, then installable. A
            // fraction of 0.07 shows 7% and an unknown length shows "..."; only the installable
            // state has a handler.
            if (downloadProgress.containsKey(item.id())) {
                Double pVal = downloadProgress.get(item.id());
                instBtn.setText(pVal != null && pVal >= 0 ? String.format("%.0f%%", pVal * 100) : "...");
                instBtn.setStyle("-fx-background-color: " + ac + "66; -fx-text-fill: white; -fx-font-weight: bold;" +
                                 "-fx-background-radius: 9; -fx-font-size: 12px;");
            } else if (item.isInstalled()) {
                instBtn.setText(t("Zainstalowano"));
                instBtn.setStyle("-fx-background-color: rgba(34, 197, 94, 0.22); -fx-text-fill: #22c55e; -fx-font-weight: bold;" +
                                 "-fx-background-radius: 9; -fx-border-color: rgba(34, 197, 94, 0.65); -fx-border-radius: 9; -fx-font-size: 11px;");
            } else {
                instBtn.setText(t("Zainstaluj"));
                String normalStyle = "-fx-background-color: " + ac + "; " +
                                     "-fx-text-fill: white; " +
                                     "-fx-font-weight: bold;" +
                                     "-fx-background-radius: 9; " +
                                     "-fx-font-size: 12px; " +
                                     "-fx-padding: 7 14;" +
                                     "-fx-effect: dropshadow(gaussian, " + ac + "66, 8, 0.3, 0, 2);";
                instBtn.setStyle(normalStyle);
                instBtn.setOnAction(e -> handleInstallItem(item));
            }
            rightBox.getChildren().addAll(dlLbl, instBtn);
        }

        card.getChildren().addAll(iconWrap, textBox, rightBox);
        return card;
    }

    /**
     * Resets every card to the plain style and then highlights one, which also corrects the
     * selected look that buildCard drew from the previous selectedItem. With no card given, it
     * takes the first card whose id matches or whose title matches ignoring case.
     */
    private void selectItem(DisplayItem item, HBox cardNode) {
        selectedItem = item;
        updateInspector(item);

        String ac = accent();
        // Clean previous highlighting
        if (cardsContainer != null) {
            for (var node : cardsContainer.getChildren()) {
                if (node instanceof HBox h) {
                    h.setStyle(
                            "-fx-background-color: rgba(255, 255, 255, 0.05); " +
                            "-fx-background-radius: 12;" +
                            "-fx-border-color: rgba(255, 255, 255, 0.08); " +
                            "-fx-border-radius: 12; " +
                            "-fx-border-width: 1;"
                    );
                }
            }
        }

        // Find card associated if clicked from search flows
        if (cardNode == null && cardsContainer != null && item != null) {
            for (var node : cardsContainer.getChildren()) {
                if (node instanceof HBox h && h.getUserData() instanceof DisplayItem di) {
                    if (di.id().equals(item.id()) || di.title().equalsIgnoreCase(item.title())) {
                        cardNode = h;
                        break;
                    }
                }
            }
        }

        if (cardNode != null) {
            cardNode.setStyle(
                    "-fx-background-color: rgba(255, 255, 255, 0.14); " +
                    "-fx-background-radius: 12;" +
                    "-fx-border-color: " + ac + "; " +
                    "-fx-border-radius: 12; " +
                    "-fx-border-width: 1.5;"
            );
        }
    }

    /**
     * Local MY_MODS items read the icon from the jar on imgExec, but only when the path ends in
     * lower-case .jar, so disabled mods keep the letter placeholder. Remote items use the URL
     * cache at once when possible, or else download on imgExec and cache. Payloads of 50 bytes or
     * fewer, or images that decode with errors, leave the placeholder. The views passed in are
     * updated even if the list was rebuilt in the meantime.
     */
    private void loadIcon(DisplayItem item, ImageView iv, Label placeholder) {
        // 1. Local Zip read icon
        if (item.tabType() == TabType.MY_MODS && item.rawData() instanceof Path p) {
            if (p.toString().endsWith(".jar") && readIconFromZip != null) {
                imgExec.submit(() -> {
                    try {
                        byte[] bytes = readIconFromZip.apply(p);
                        if (bytes != null && bytes.length > 50) {
                            Image img = new Image(new ByteArrayInputStream(bytes));
                            if (!img.isError()) {
                                Platform.runLater(() -> {
                                    iv.setImage(img);
                                    iv.setVisible(true);
                                    placeholder.setVisible(false);
                                });
                            }
                        }
                    } catch (Exception ignored) {}
                });
            }
            // Local items never reach the URL branch; their iconUrl is null anyway.
            return;
        }

        // 2. Remote HTTP Modrinth icon
        if (item.iconUrl() == null || item.iconUrl().isBlank()) return;
        // Two cards asking for the same uncached URL both download it, and the later put replaces
        // the entry.
        if (imageCache.containsKey(item.iconUrl())) {
            iv.setImage(imageCache.get(item.iconUrl()));
            iv.setVisible(true);
            placeholder.setVisible(false);
            return;
        }

        imgExec.submit(() -> {
            try {
                byte[] bytes = ModImageLoader.downloadAsPng(item.iconUrl());
                if (bytes != null && bytes.length > 50) {
                    Image img = new Image(new ByteArrayInputStream(bytes));
                    if (!img.isError()) {
                        imageCache.put(item.iconUrl(), img);
                        Platform.runLater(() -> {
                            iv.setImage(img);
                            iv.setVisible(true);
                            placeholder.setVisible(false);
                        });
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Modpacks ignore the active installation because installing one creates a new installation.
     * MODS and DATAPACKS both go through the loader-specific install into the mods folder.
     */
    private void handleInstallItem(DisplayItem item) {
        Models.Installation inst = getActiveInstall.get();
        switch (item.tabType()) {
            case MODPACKS -> downloadModpack(item);
            case RESOURCE_PACKS -> downloadResourcePack(item, inst);
            case SHADERS -> downloadShaderPack(item, inst);
            default -> installMod(item, inst);
        }
    }

    /**
     * A blocking download meant for a worker thread. A 3xx response with a Location header is
     * followed by recursing with the new URL. HttpURLConnection.getInputStream throws for error
     * statuses, and that reaches the caller. Progress is published at most about every 80 ms and
     * once at the end when the length is known; the first chunk always publishes because
     * lastUpdate starts at 0.
     */
    private void downloadFileWithProgress(String urlString, Path targetPart, DisplayItem item, String label) throws IOException {
        java.net.URL url = java.net.URI.create(urlString).toURL();
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "ExampleDev/LumaClient/5.0.0 (https://updates.example)");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);

        int code = conn.getResponseCode();
        if (code >= 300 && code < 400) {
            String loc = conn.getHeaderField("Location");
            if (loc != null) {
                downloadFileWithProgress(loc, targetPart, item, label);
                return;
            }
        }

        long totalBytes = conn.getContentLengthLong();
        long downloadedBytes = 0;
        byte[] buffer = new byte[16384];
        long lastUpdate = 0;

        try (java.io.InputStream in = conn.getInputStream();
             java.io.OutputStream out = Files.newOutputStream(targetPart)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloadedBytes += read;

                long now = System.currentTimeMillis();
                if (now - lastUpdate > 80 || downloadedBytes == totalBytes) {
                    lastUpdate = now;
                    // Example: 5,242,880 of 10,485,760 bytes gives 50%, a status of 5.0 / 10.0 MB
                    // and a fraction of 0.5. Without a Content-Length the total is -1, so the
                    // fraction is -1 and the UI shows an indeterminate bar with only the megabytes
                    // so far.
                    double percent = totalBytes > 0 ? (downloadedBytes * 100.0 / totalBytes) : -1;
                    String statusMsg = totalBytes > 0 
                            ? String.format("Pobieranie %s: %.0f%% (%.1f / %.1f MB)", label, percent, downloadedBytes / (1024.0 * 1024.0), totalBytes / (1024.0 * 1024.0))
                            : String.format("Pobieranie %s: %.1f MB", label, downloadedBytes / (1024.0 * 1024.0));
                    
                    double progressFrac = totalBytes > 0 ? (double) downloadedBytes / totalBytes : -1;
                    // The map writes and the inspector refresh happen on the FX thread, and the
                    // inspector is redrawn only when this item is the one selected.
                    Platform.runLater(() -> {
                        downloadProgress.put(item.id(), progressFrac);
                        downloadStatus.put(item.id(), statusMsg);
                        onStatusMsg.accept(statusMsg);
                        if (selectedItem != null && selectedItem.id().equals(item.id())) {
                            updateInspector(selectedItem);
                        }
                    });
                }
            }
        }
    }

    /**
     * Downloads the latest file into resourcepacks under the installation's game dir, or under
     * Models.GAME_DIR when there is no installation. Writing to a .part file and moving it at the
     * end means a partial download never appears under the final name. Names without .zip get it
     * appended, so pack becomes pack.zip.
     */
    private void downloadResourcePack(DisplayItem item, Models.Installation inst) {
        onStatusMsg.accept(t("Pobieranie paczki zasobów...") + " " + item.title());
        exec.submit(() -> {
            try {
                Path gameDir = inst != null ? inst.resolveGameDir() : Models.GAME_DIR;
                Path rpDir = gameDir.resolve("resourcepacks");
                Files.createDirectories(rpDir);

                ModrinthService.VersionFileInfo fileInfo = modrinth.getLatestFileInfo(item.id());
                String filename = fileInfo.filename();
                if (!filename.endsWith(".zip")) {
                    filename = filename + ".zip";
                }
                Path targetFile = rpDir.resolve(filename);
                Path partFile = rpDir.resolve(filename + ".part");

                // Removes a partial file left by an earlier failed attempt.
                Files.deleteIfExists(partFile);

                downloadFileWithProgress(fileInfo.url(), partFile, item, item.title());
                Files.move(partFile, targetFile, StandardCopyOption.REPLACE_EXISTING);

                Platform.runLater(() -> {
                    downloadProgress.remove(item.id());
                    downloadStatus.remove(item.id());
                    onStatusMsg.accept("✓ " + t("Paczka zasobów zainstalowana!") + " (" + targetFile.getFileName() + ")");
                    refresh();
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    downloadProgress.remove(item.id());
                    downloadStatus.remove(item.id());
                    onStatusMsg.accept("✕ Błąd pobierania paczki zasobów: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * Same flow as downloadResourcePack, but into shaderpacks.
     */
    private void downloadShaderPack(DisplayItem item, Models.Installation inst) {
        onStatusMsg.accept("Pobieranie shaderów: " + item.title() + "…");
        exec.submit(() -> {
            try {
                Path gameDir = inst != null ? inst.resolveGameDir() : Models.GAME_DIR;
                Path spDir = gameDir.resolve("shaderpacks");
                Files.createDirectories(spDir);

                ModrinthService.VersionFileInfo fileInfo = modrinth.getLatestFileInfo(item.id());
                String filename = fileInfo.filename();
                if (!filename.endsWith(".zip")) {
                    filename = filename + ".zip";
                }
                Path targetFile = spDir.resolve(filename);
                Path partFile = spDir.resolve(filename + ".part");

                Files.deleteIfExists(partFile);

                downloadFileWithProgress(fileInfo.url(), partFile, item, item.title());
                Files.move(partFile, targetFile, StandardCopyOption.REPLACE_EXISTING);

                Platform.runLater(() -> {
                    downloadProgress.remove(item.id());
                    downloadStatus.remove(item.id());
                    onStatusMsg.accept("✓ Zainstalowano shadery: " + targetFile.getFileName());
                    refresh();
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    downloadProgress.remove(item.id());
                    downloadStatus.remove(item.id());
                    onStatusMsg.accept("✕ Błąd shaderów: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * Downloads the .mrpack to a temp file, then passes it to ModpackService.installMrpack on the
     * same worker thread, which returns the new installation. Config changes happen on the FX
     * thread: the installation is added, mod folders are normalized and the config is saved, in
     * that order, so the saved file includes the new entry. The inner catch reports install
     * failures apart from download failures.
     */
    private void downloadModpack(DisplayItem item) {
        onStatusMsg.accept("Pobieranie modpacka: " + item.title() + "…");
        exec.submit(() -> {
            try {
                String mrpackUrl = modrinth.getLatestModpackMrpackUrl(item.id());
                Path tempMrpack = Files.createTempFile("luma_modpack_", ".mrpack");

                downloadFileWithProgress(mrpackUrl, tempMrpack, item, item.title());

                // rozpakowanie i pobieranie plików w tle; konfiguracja i widok na wątku JavaFX
                try {
                    Models.Installation installed = ModpackService.installMrpack(
                            tempMrpack,
                            item.title(),
                            (progress, msg) -> Platform.runLater(() -> onStatusMsg.accept(msg))
                    );
                    Platform.runLater(() -> {
                        cfg.installations.add(installed);
                        Models.normalizeModFolders(cfg);
                        Models.saveConfig(cfg);
                        downloadProgress.remove(item.id());
                        downloadStatus.remove(item.id());
                        onStatusMsg.accept("✓ Zainstalowano modpack: " + installed.name);
                        refresh();
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        downloadProgress.remove(item.id());
                        downloadStatus.remove(item.id());
                        onStatusMsg.accept("✕ Błąd instalacji modpacka: " + ex.getMessage());
                    });
                }
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    downloadProgress.remove(item.id());
                    downloadStatus.remove(item.id());
                    onStatusMsg.accept("✕ Błąd modpacka: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * Needs an installation whose engine is Fabric, Forge or NeoForge; any other engine is refused
     * before a request is made. The version query filters by loader and game version, takes the
     * first version returned and prefers its primary file, or else the first file.
     */
    private void installMod(DisplayItem item, Models.Installation inst) {
        if (inst == null) {
            onStatusMsg.accept("✕ Wybierz instalację przed pobraniem modu.");
            return;
        }

        String loader = switch (inst.engine) {
            case FABRIC -> "fabric";
            case FORGE -> "forge";
            case NEOFORGE -> "neoforge";
            default -> null;
        };

        if (loader == null) {
            onStatusMsg.accept("✕ Wybrana instalacja Vanilla nie obsługuje modów (wybierz Fabric, Forge lub NeoForge).");
            return;
        }

        onStatusMsg.accept("Wyszukiwanie wersji modu dla Minecraft " + inst.version + "…");
        exec.submit(() -> {
            try {
                // Both filters are JSON arrays, URL-encoded, so loaders=["fabric"] is sent as
                // loaders=%5B%22fabric%22%5D.
                String url = "https://api.modrinth.com/v2/project/" + item.id() + "/version?" +
                        "loaders=" + java.net.URLEncoder.encode("[\"" + loader + "\"]", StandardCharsets.UTF_8) +
                        "&game_versions=" + java.net.URLEncoder.encode("[\"" + inst.version + "\"]", StandardCharsets.UTF_8);

                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(20))
                        .header("User-Agent", "ExampleDev/LumaClient/5.0.0 (https://updates.example)")
                        .GET()
                        .build();

                HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // A non-2xx response becomes an IOException, handled by the catch below.
                if (res.statusCode() < 200 || res.statusCode() >= 300) {
                    throw new IOException("HTTP " + res.statusCode());
                }

                com.google.gson.JsonArray arr = new com.google.gson.Gson().fromJson(res.body(), com.google.gson.JsonArray.class);
                // An empty array means no version matches this loader and game version. Returning
                // here leaves the progress maps untouched, and they hold nothing for this item
                // yet.
                if (arr == null || arr.isEmpty()) {
                    Platform.runLater(() -> onStatusMsg.accept("✕ Brak kompatybilnej wersji modu dla " + inst.version));
                    return;
                }

                com.google.gson.JsonObject ver = arr.get(0).getAsJsonObject();
                com.google.gson.JsonArray files = ver.getAsJsonArray("files");
                // files.get(0) throws when a version lists no files, and that ends in the catch as
                // an install error.
                com.google.gson.JsonObject fileToDl = files.get(0).getAsJsonObject();
                for (var fe : files) {
                    com.google.gson.JsonObject f = fe.getAsJsonObject();
                    if (f.has("primary") && f.get("primary").getAsBoolean()) {
                        fileToDl = f;
                        break;
                    }
                }

                String fileUrl = fileToDl.get("url").getAsString();
                String fileName = fileToDl.get("filename").getAsString();

                Path modsDir = LauncherEngine.getModsDir(inst);
                Files.createDirectories(modsDir);
                Path target = modsDir.resolve(fileName);
                // Downloaded as fileName.part and renamed on success, so the installed list, which
                // ignores .part names, never shows a half-written jar.
                Path part = modsDir.resolve(fileName + ".part");
                Files.deleteIfExists(part);

                downloadFileWithProgress(fileUrl, part, item, fileName);
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);

                Platform.runLater(() -> {
                    downloadProgress.remove(item.id());
                    downloadStatus.remove(item.id());
                    onStatusMsg.accept("✓ Zainstalowano mod: " + fileName + " → " + inst.name);
                    refresh();
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    downloadProgress.remove(item.id());
                    downloadStatus.remove(item.id());
                    onStatusMsg.accept("✕ Błąd instalacji: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * Picks resourcepacks, shaderpacks or the mods folder from the active tab, using
     * Models.GAME_DIR when there is no installation. It runs on a new thread so creating the
     * folder and opening the file browser do not block the FX thread; on failure the path is shown
     * as a status message instead.
     */
    private void openActiveFolder() {
        Models.Installation inst = getActiveInstall.get();
        Path dir = switch (activeTab) {
            case RESOURCE_PACKS -> (inst != null ? inst.resolveGameDir().resolve("resourcepacks") : Models.GAME_DIR.resolve("resourcepacks"));
            case SHADERS -> (inst != null ? inst.resolveGameDir().resolve("shaderpacks") : Models.GAME_DIR.resolve("shaderpacks"));
            default -> (inst != null ? LauncherEngine.getModsDir(inst) : Models.GAME_DIR.resolve("mods"));
        };
        new Thread(() -> { try {
            Files.createDirectories(dir);
            java.awt.Desktop.getDesktop().open(dir.toFile());
        } catch (Exception ex) {
            Platform.runLater(() -> onStatusMsg.accept("Otwórz: " + dir));
        } }).start();
    }

    /**
     * Posts to the FX thread so worker threads can call it. On remote tabs it reruns the current
     * search text, which for a blank box reloads the default listing and recomputes the installed
     * flags.
     */
    public void refresh() {
        Platform.runLater(() -> {
            updateTabStyles();
            updateSubtitleText();
            updateTargetInstallBadge();
            if (activeTab == TabType.MY_MODS) {
                loadInstalledMods();
            } else {
                executeSearch(searchField != null ? searchField.getText().trim() : "");
            }
        });
    }

    /**
     * Author, rating and license are fixed placeholder strings, not data from the hit.
     * checkIfInstalled lists a directory for each hit, and the loaders call this on their worker
     * thread.
     */
    private DisplayItem toDisplayItem(ModrinthService.ModHit h, TabType type) {
        return new DisplayItem(
                h.projectId(),
                h.slug(),
                h.title(),
                "Modrinth",
                h.description() != null ? h.description() : "",
                h.iconUrl(),
                h.downloads(),
                "★★★★★ 4.8",
                "MIT / Open",
                type,
                checkIfInstalled(h, type),
                h
        );
    }

    /**
     * Fuzzy match: title, slug and each file name are lower-cased and stripped to a-z and 0-9, and
     * any file containing either one counts. Example: Fresh Animations becomes freshanimations,
     * which is found in FreshAnimations_v1.9.zip normalized to freshanimationsv19zip. Resource
     * packs and shaders are checked in their own folders, everything else in the mods folder.
     */
    private boolean checkIfInstalled(ModrinthService.ModHit h, TabType type) {
        Models.Installation inst = getActiveInstall.get();
        if (inst == null) return false;

        Path targetDir = switch (type) {
            case RESOURCE_PACKS -> inst.resolveGameDir().resolve("resourcepacks");
            case SHADERS -> inst.resolveGameDir().resolve("shaderpacks");
            default -> LauncherEngine.getModsDir(inst);
        };

        if (!Files.exists(targetDir)) return false;
        try (Stream<Path> strm = Files.list(targetDir)) {
            String titleClean = h.title().toLowerCase().replaceAll("[^a-z0-9]", "");
            String slugClean = h.slug().toLowerCase().replaceAll("[^a-z0-9]", "");
            return strm.anyMatch(p -> {
                String fn = p.getFileName().toString().toLowerCase().replaceAll("[^a-z0-9]", "");
                return fn.contains(titleClean) || fn.contains(slugClean);
            });
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Built-in entries shown when the API returns nothing or fails. Their icon URLs are null, so
     * the cards show the letter placeholder, and their download counts feed the second sort
     * option.
     */
    private List<ModrinthService.ModHit> getFallbackMods() {
        return List.of(
                new ModrinthService.ModHit("AANobbMI", "sodium", "Sodium", "Modern rendering engine for Minecraft", null, 38500000),
                new ModrinthService.ModHit("gvQqBUqZ", "lithium", "Lithium", "General-purpose physics & chunk optimization", null, 28000000),
                new ModrinthService.ModHit("uXXizFIs", "ferrite-core", "FerriteCore", "Memory usage optimization mod", null, 18500000),
                new ModrinthService.ModHit("NNAgCjsB", "entityculling", "Entity Culling", "Skip rendering of blocked entities", null, 15200000),
                new ModrinthService.ModHit("5ZwxzZGs", "appleskin", "AppleSkin", "Food/hunger HUD improvements", null, 32000000),
                new ModrinthService.ModHit("nmDcB62a", "iris", "Iris Shaders", "Modern shader pack loader for Fabric", null, 26000000)
        );
    }

    private List<ModrinthService.ModHit> getFallbackResourcePacks() {
        return List.of(
                new ModrinthService.ModHit("faithful32", "faithful-32x", "Faithful 32x", "The definitive default-style high-res texture pack", null, 8500000),
                new ModrinthService.ModHit("barebones", "bare-bones", "Bare Bones", "Makes Minecraft look like official animated trailers", null, 6200000),
                new ModrinthService.ModHit("freshanim", "fresh-animations", "Fresh Animations", "Dynamic, lively animations for all mobs", null, 12000000)
        );
    }

    private List<ModrinthService.ModHit> getFallbackShaders() {
        return List.of(
                new ModrinthService.ModHit("complementary", "complementary-unbound", "Complementary Unbound", "High-performance, gorgeous shaders with PBR", null, 9800000),
                new ModrinthService.ModHit("bslshaders", "bsl-shaders", "BSL Shaders", "Warm lighting, soft shadows, and clean atmosphere", null, 7400000)
        );
    }

    private List<ModrinthService.ModHit> getFallbackModpacks() {
        return List.of(
                new ModrinthService.ModHit("fabulously-optimized", "fabulously-optimized", "Fabulously Optimized", "Simple modpack focusing on performance and OptiFine features", null, 4500000),
                new ModrinthService.ModHit("simply-optimized", "simply-optimized", "Simply Optimized", "Extremely lightweight and fast optimization pack", null, 1900000)
        );
    }

    /**
     * Also the entire default listing of the DATAPACKS tab.
     */
    private List<ModrinthService.ModHit> getFallbackDatapacks() {
        return List.of(
                new ModrinthService.ModHit("terralith", "terralith", "Terralith", "Massive vanilla world generation overhaul with 85+ biomes", null, 8900000)
        );
    }

    /**
     * Other code appends two-digit alpha suffixes to this value, so a configured accent needs to
     * be a six-digit #rrggbb colour like the default.
     */
    private String accent() {
        return cfg != null && cfg.accentColor != null ? cfg.accentColor : "#a855f7";
    }

    /**
     * Looks up text for the configured language, using "pl" when there is no config. Callers pass
     * the Polish UI string itself as the key.
     */
    private String t(String key) {
        return UiLanguage.text(key, cfg != null ? cfg.language : "pl");
    }

    /**
     * Puts font, size, weight and colour into one inline style; a later setStyle on the label
     * replaces all of it, as renderEmptyInspector does for its prompt.
     */
    private Label lbl(String text, double size, String color, boolean bold) {
        Label l = new Label(text);
        l.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-font-size: " + size + "px; " + (bold ? "-fx-font-weight: bold; " : "") + "-fx-text-fill: " + color + ";");
        return l;
    }

    /**
     * Hover swaps the whole inline style, so the exit style must stay identical to the initial one
     * or the button changes look after the first hover.
     */
    private Button ghostBtn(String text) {
        Button b = new Button(text);
        b.setCursor(Cursor.HAND);
        b.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: rgba(255, 255, 255, 0.06); -fx-text-fill: #b4adc8; -fx-font-size: 12px;" +
                   "-fx-background-radius: 10; -fx-padding: 8 14; -fx-border-color: rgba(255, 255, 255, 0.10); -fx-border-radius: 10; -fx-border-width: 1;");
        b.setOnMouseEntered(e -> b.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: rgba(255, 255, 255, 0.10); -fx-text-fill: #ffffff; -fx-font-size: 12px;" +
                                            "-fx-background-radius: 10; -fx-padding: 8 14; -fx-border-color: rgba(255, 255, 255, 0.18); -fx-border-radius: 10; -fx-border-width: 1;"));
        b.setOnMouseExited(e -> b.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: rgba(255, 255, 255, 0.06); -fx-text-fill: #b4adc8; -fx-font-size: 12px;" +
                                           "-fx-background-radius: 10; -fx-padding: 8 14; -fx-border-color: rgba(255, 255, 255, 0.10); -fx-border-radius: 10; -fx-border-width: 1;"));
        return b;
    }

    /**
     * Examples: 38,500,000 gives 38.5M, 1,500 gives 1.5K and 999 stays 999. The decimal mark
     * follows the default locale.
     */
    private String fmtNum(long n) {
        if (n >= 1_000_000) return String.format("%.1fM", n / 1_000_000.0);
        if (n >= 1_000)     return String.format("%.1fK", n / 1_000.0);
        return String.valueOf(n);
    }
}
