/*
 * Builds and drives a JavaFX skin studio panel: a preview canvas with view-angle, arm-model and
 * layer toggles on the left, and three switchable tabs on the right for a local wardrobe folder,
 * downloading a player's skin by nickname, and built-in preset skins. Every way of picking a skin
 * (wardrobe row, file chooser, drag and drop, download, preset) ends by writing or copying a PNG
 * into the wardrobe directory and calling applySkinFromFile, which loads the image, records its
 * path in the shared config, saves it and repaints. Preview state lives in a few fields that
 * redraw passes to SkinRenderer2D. build must be called before the panel is usable, because it
 * creates the canvas, labels and wardrobe list that the other methods write to. Network fetches
 * run on the supplied executor and hand their results back to the FX thread with
 * Platform.runLater.
 */
package pl.tellanex.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import pl.tellanex.AuthService;
import pl.tellanex.Models;

/**
 * Holds the collaborators passed in by the caller plus the mutable preview state; in the shown
 * code, UI fields are touched only from FX event handlers or Platform.runLater blocks, while the
 * executor runs the downloads and the file write of a nickname fetch.
 */
public class SkinsPanel {
    private final Models.Config cfg;
    /**
     * Called each time a session is needed rather than cached, so build, loadInitialSkin and
     * applySkinFromFile each see the account current at that moment.
     */
    private final Supplier<AuthService.PlayerSession> getSession;
    private final Stage primaryStage;
    private final ExecutorService exec;
    /**
     * Receives user-facing status lines; success messages start with a check mark, failures with a
     * cross followed by the exception message.
     */
    private final Consumer<String> onStatusMsg;
    /**
     * Optional hook run after every successful applySkinFromFile; a null value is accepted and
     * skipped.
     */
    private final Runnable onSkinChanged;

    /**
     * Created in build and null before that, which is why redraw returns early while it is null.
     */
    private Canvas skinCanvas;
    /**
     * Skin shown in the preview and written by export; null until loadInitialSkin runs, and export
     * falls back to the default classic skin if it is still null.
     */
    private Image currentSkinImage;
    /**
     * Together with currentModel and showLayers, this is the preview state passed to
     * SkinRenderer2D.renderToCanvas on every redraw; each toggle handler changes one of them and
     * repaints.
     */
    private SkinRenderer2D.ViewAngle currentAngle = SkinRenderer2D.ViewAngle.FRONT;
    /**
     * Overwritten in build from cfg.offlineSkinModel, so this CLASSIC default only matters before
     * build runs.
     */
    private SkinRenderer2D.ModelType currentModel = SkinRenderer2D.ModelType.CLASSIC;
    /**
     * Starts true to match the layer checkbox, which build creates already selected.
     */
    private boolean showLayers = true;

    /**
     * Assigned by buildWardrobeTab; refreshWardrobe does nothing while it is still null.
     */
    private VBox wardrobeList;

    private Label activeSkinNameLabel;
    private Label accountStatusLabel;

    private TextField stealerField;
    private ProgressIndicator stealerSpinner;

    /**
     * Shared folder for every saved skin; a file's name without the .png suffix doubles as the
     * name shown in the wardrobe list and the active-skin label.
     */
    private static final Path WARDROBE_DIR = Models.GAME_DIR.resolve("skins").resolve("wardrobe");

    public SkinsPanel(Models.Config cfg,
            Supplier<AuthService.PlayerSession> getSession,
            Stage primaryStage,
            ExecutorService exec,
            Consumer<String> onStatusMsg,
            Runnable onSkinChanged) {
        this.cfg = cfg;
        this.getSession = getSession;
        this.primaryStage = primaryStage;
        this.exec = exec;
        this.onStatusMsg = onStatusMsg;
        this.onSkinChanged = onSkinChanged;

        // Errors are swallowed so an unwritable or missing game directory never stops the panel
        // from being created; the wardrobe then shows its empty-state hint.
        try {
            Files.createDirectories(WARDROBE_DIR);
            populateDefaultWardrobeIfEmpty();
        } catch (Exception e) {
        }
    }

    /**
     * Each of the four default skins is written only when its own file is missing, so a default
     * deleted from the wardrobe is recreated the next time the panel is constructed, while other
     * files are left alone. A null from toPngBytes skips that skin. All writes share one try
     * block, so an I/O failure on one skin stops the ones after it.
     */
    private void populateDefaultWardrobeIfEmpty() {
        try {
            if (!Files.exists(WARDROBE_DIR))
                Files.createDirectories(WARDROBE_DIR);

            Path stevePath = WARDROBE_DIR.resolve("Steve (Klasyczny).png");
            if (!Files.exists(stevePath)) {
                byte[] b = DefaultSkins.toPngBytes(DefaultSkins.getSteve());
                if (b != null)
                    Files.write(stevePath, b);
            }

            Path alexPath = WARDROBE_DIR.resolve("Alex (Slim).png");
            if (!Files.exists(alexPath)) {
                byte[] b = DefaultSkins.toPngBytes(DefaultSkins.getAlex());
                if (b != null)
                    Files.write(alexPath, b);
            }

            Path pvpPath = WARDROBE_DIR.resolve("Dark PvP.png");
            if (!Files.exists(pvpPath)) {
                byte[] b = DefaultSkins.toPngBytes(DefaultSkins.getDarkPvp());
                if (b != null)
                    Files.write(pvpPath, b);
            }

            Path knightPath = WARDROBE_DIR.resolve("Cyber Knight.png");
            if (!Files.exists(knightPath)) {
                byte[] b = DefaultSkins.toPngBytes(DefaultSkins.getKnight());
                if (b != null)
                    Files.write(knightPath, b);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the whole node tree and returns it. Order matters because later steps use fields set
     * by earlier ones: skinCanvas exists before any redraw, and the three tab views (including
     * wardrobeList) and activeSkinNameLabel exist before loadInitialSkin and refreshWardrobe run
     * at the end. A second call builds a new tree and repoints those fields at the new nodes.
     */
    public VBox build() {
        String bg = UiHelpers.BG;
        String text = UiHelpers.TEXT;
        String text2 = UiHelpers.TEXT2;

        VBox root = new VBox(14);
        root.setPadding(new Insets(18, 28, 18, 28));
        root.setStyle("-fx-background-color:" + bg + ";");

        HBox hdr = new HBox(12);
        hdr.setAlignment(Pos.CENTER_LEFT);
        VBox titleBox = new VBox(2,
                lbl("Studio Skinów", 18, text, true),
                lbl("Podgląd postaci 2D/3D, garderoba i pobieranie skinów innych graczy", 11, text2, false));
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        Button openFolderBtn = ghostBtn("Otwórz folder skinów");
        UiIcons.apply(openFolderBtn, "mdoal-folder_open", 14, text2);
        // Desktop.open runs on a throwaway thread so the FX thread is not held while the operating
        // system opens the folder; any failure, including a desktop without that action, is
        // ignored.
        openFolderBtn.setOnAction(e -> new Thread(() -> {
            try {
                Desktop.getDesktop().open(WARDROBE_DIR.toFile());
            } catch (Exception ex) {
            }
        }).start());
        hdr.getChildren().addAll(titleBox, openFolderBtn);

        HBox mainSplit = new HBox(18);
        mainSplit.setAlignment(Pos.TOP_LEFT);
        VBox.setVgrow(mainSplit, Priority.ALWAYS);

        VBox leftBox = new VBox(10);
        leftBox.setPrefWidth(260);
        leftBox.setMinWidth(260);
        leftBox.setMaxWidth(260);

        StackPane canvasBox = new StackPane();
        canvasBox.setPrefSize(260, 270);
        canvasBox.setMinSize(260, 270);
        canvasBox.setStyle("-fx-background-color: rgba(255, 255, 255, 0.05); "
                + "-fx-background-radius: 16;"
                + "-fx-border-color: rgba(255, 255, 255, 0.08); "
                + "-fx-border-radius: 16; "
                + "-fx-border-width: 1;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 16, 0, 0, 3);");

        // The canvas is 20 px smaller than its 260×270 box on each axis, and the StackPane centers
        // it, leaving a 10 px margin on every side.
        skinCanvas = new Canvas(240, 250);
        canvasBox.getChildren().add(skinCanvas);

        HBox angleRow = new HBox(6);
        angleRow.setAlignment(Pos.CENTER);
        Button btnFront = miniBtn("Przód", true);
        Button btnBack = miniBtn("Tył", false);
        Button btnFlat = miniBtn("Tekstura", false);

        // Each angle handler sets the state, restyles the clicked button as active and the other
        // two as inactive, then repaints; the first argument to updateAngleButtons is always the
        // selected button.
        btnFront.setOnAction(e -> {
            currentAngle = SkinRenderer2D.ViewAngle.FRONT;
            updateAngleButtons(btnFront, btnBack, btnFlat);
            redraw();
        });
        btnBack.setOnAction(e -> {
            currentAngle = SkinRenderer2D.ViewAngle.BACK;
            updateAngleButtons(btnBack, btnFront, btnFlat);
            redraw();
        });
        btnFlat.setOnAction(e -> {
            currentAngle = SkinRenderer2D.ViewAngle.FLAT;
            updateAngleButtons(btnFlat, btnFront, btnBack);
            redraw();
        });
        angleRow.getChildren().addAll(btnFront, btnBack, btnFlat);

        HBox modelRow = new HBox(6);
        modelRow.setAlignment(Pos.CENTER);

        // The saved model decides both the preview model and which model button starts
        // highlighted; any value other than "slim" ignoring case, null included, means classic.
        boolean isSlim = "slim".equalsIgnoreCase(cfg.offlineSkinModel);
        currentModel = isSlim ? SkinRenderer2D.ModelType.SLIM : SkinRenderer2D.ModelType.CLASSIC;

        Button btnClassic = miniBtn("Steve (4px)", !isSlim);
        Button btnSlim = miniBtn("Alex (3px)", isSlim);

        // Model choices are written to the config and saved at once, unlike angle and layer
        // toggles, which only affect the current preview. Passing null as the third button makes
        // updateAngleButtons restyle just this pair.
        btnClassic.setOnAction(e -> {
            currentModel = SkinRenderer2D.ModelType.CLASSIC;
            cfg.offlineSkinModel = "classic";
            Models.saveConfig(cfg);
            updateAngleButtons(btnClassic, btnSlim, null);
            redraw();
        });
        btnSlim.setOnAction(e -> {
            currentModel = SkinRenderer2D.ModelType.SLIM;
            cfg.offlineSkinModel = "slim";
            Models.saveConfig(cfg);
            updateAngleButtons(btnSlim, btnClassic, null);
            redraw();
        });

        CheckBox layerCheck = new CheckBox("Warstwy 3D");
        layerCheck.setSelected(true);
        layerCheck.setStyle("-fx-text-fill:" + text2 + ";-fx-font-size:11px;");
        layerCheck.setOnAction(e -> {
            showLayers = layerCheck.isSelected();
            redraw();
        });

        modelRow.getChildren().addAll(btnClassic, btnSlim, layerCheck);

        Button chooseFileBtn = accentBtn("Wybierz plik PNG");
        UiIcons.apply(chooseFileBtn, "mdoal-cloud_upload", 14, "white");
        chooseFileBtn.setMaxWidth(Double.MAX_VALUE);
        chooseFileBtn.setOnAction(e -> openFileChooser());

        Button exportBtn = ghostBtn("Eksportuj PNG");
        UiIcons.apply(exportBtn, "mdoal-cloud_download", 14, text2);
        exportBtn.setMaxWidth(Double.MAX_VALUE);
        exportBtn.setOnAction(e -> exportSkinFile());

        VBox statusCard = new VBox(2);
        statusCard.setPadding(new Insets(10, 14, 10, 14));
        statusCard.setStyle("-fx-background-color: rgba(255, 255, 255, 0.05); "
                + "-fx-background-radius: 12;"
                + "-fx-border-color: rgba(255, 255, 255, 0.08); "
                + "-fx-border-radius: 12; "
                + "-fx-border-width: 1;");

        activeSkinNameLabel = lbl("Aktywny skin: Steve", 11, text, true);
        // The account line is filled once from the session at build time and nothing in this class
        // refreshes it afterwards.
        accountStatusLabel = lbl("Konto: " + getSession.get().username, 10, text2, false);
        statusCard.getChildren().addAll(activeSkinNameLabel, accountStatusLabel);

        leftBox.getChildren().addAll(canvasBox, angleRow, modelRow, chooseFileBtn, exportBtn, statusCard);

        VBox rightBox = new VBox(14);
        HBox.setHgrow(rightBox, Priority.ALWAYS);

        HBox tabHeader = new HBox(6);
        tabHeader.setAlignment(Pos.CENTER_LEFT);
        tabHeader.setPadding(new Insets(4, 6, 4, 6));
        tabHeader.setStyle("-fx-background-color: rgba(255, 255, 255, 0.06); "
                + "-fx-background-radius: 20;"
                + "-fx-border-color: rgba(255, 255, 255, 0.10); "
                + "-fx-border-radius: 20; "
                + "-fx-border-width: 1;");

        // Labels, buttons and views are parallel arrays where index i of each belongs to the same
        // tab, so all three must keep the same length and order.
        String[] tabLabels = { "👗 Moja Szafa", "🔍 Pobierz z nicku", "⭐ Gotowe Skiny" };
        Button[] tabBtns = new Button[tabLabels.length];
        // All three tab views are built once and kept; switching only toggles them, so a tab's
        // contents, such as a typed nickname, survive switching away and back.
        VBox[] tabViews = { buildWardrobeTab(), buildStealerTab(), buildPresetsTab() };

        for (int i = 0; i < tabLabels.length; i++) {
            final int idx = i;
            tabBtns[i] = new Button(tabLabels[i]);
            tabBtns[i].setCursor(Cursor.HAND);
            tabBtns[i].setStyle(tabStyle(i == 0));
            // Both visible and managed are set so a hidden tab neither draws nor counts toward the
            // StackPane's layout size.
            tabViews[i].setVisible(i == 0);
            tabViews[i].setManaged(i == 0);

            // idx is a per-iteration final copy because the lambda cannot capture the changing
            // loop variable; the handler resets every tab and activates only the one whose index
            // matches.
            tabBtns[i].setOnAction(e -> {
                for (int j = 0; j < tabBtns.length; j++) {
                    tabBtns[j].setStyle(tabStyle(j == idx));
                    tabViews[j].setVisible(j == idx);
                    tabViews[j].setManaged(j == idx);
                }
            });
            tabHeader.getChildren().add(tabBtns[i]);
        }

        StackPane tabContentArea = new StackPane(tabViews);
        VBox.setVgrow(tabContentArea, Priority.ALWAYS);

        rightBox.getChildren().addAll(tabHeader, tabContentArea);
        mainSplit.getChildren().addAll(leftBox, rightBox);

        root.getChildren().addAll(hdr, mainSplit);

        // Drag and drop is attached to the whole panel root, so a PNG dropped anywhere on the
        // panel is imported.
        setupDragAndDrop(root);

        // loadInitialSkin runs only after all nodes exist because it writes activeSkinNameLabel
        // and repaints the canvas; refreshWardrobe then fills the list that buildWardrobeTab
        // created.
        loadInitialSkin();
        refreshWardrobe();

        return root;
    }


    /**
     * Builds only the empty scrollable container; rows are added by refreshWardrobe, which build
     * calls once and every import, download, preset or delete calls again.
     */
    private VBox buildWardrobeTab() {
        VBox p = new VBox(8);
        p.setPadding(new Insets(8, 0, 0, 0));

        HBox topInfo = new HBox(8);
        topInfo.setAlignment(Pos.CENTER_LEFT);
        topInfo.getChildren().addAll(
                lbl("Zapisane skiny", 13, UiHelpers.TEXT, true),
                lbl("– przeciągnij plik PNG na okno lub wybierz z listy", 11, UiHelpers.TEXT3, false));

        wardrobeList = new VBox(6);
        ScrollPane sp = new ScrollPane(wardrobeList);
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background:transparent;-fx-background-color:transparent;");
        // Horizontal scrolling is off and fitToWidth stretches the list, so rows take the
        // viewport's width instead of scrolling sideways.
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        SmoothScroll.install(sp);
        VBox.setVgrow(sp, Priority.ALWAYS);

        p.getChildren().addAll(topInfo, sp);
        return p;
    }

    /**
     * Rebuilds the list from disk on every call by clearing all rows first, so it matches the
     * folder's current PNG files. Rows appear in the order Files.list yields them, which is not
     * sorted here. A listing error is swallowed and keeps whatever files were collected before it.
     */
    private void refreshWardrobe() {
        if (wardrobeList == null)
            return;
        wardrobeList.getChildren().clear();

        List<Path> files = new ArrayList<>();
        if (Files.exists(WARDROBE_DIR)) {
            try (Stream<Path> stream = Files.list(WARDROBE_DIR)) {
                // The suffix test lowercases the name, so "a.PNG" and "a.png" both count; other
                // files in the folder are ignored.
                stream.filter(f -> f.getFileName().toString().toLowerCase().endsWith(".png"))
                        .forEach(files::add);
            } catch (Exception e) {
            }
        }

        // An empty or missing folder shows a hint card in place of rows and returns.
        if (files.isEmpty()) {
            VBox empty = new VBox(8);
            empty.setAlignment(Pos.CENTER);
            empty.setPadding(new Insets(30));
            empty.getChildren().addAll(
                    lbl("Twoja szafa jest pusta", 13, UiHelpers.TEXT2, true),
                    lbl("Przeciągnij pliki .png tutaj lub kliknij 'Wybierz plik PNG'", 11, UiHelpers.TEXT3, false));
            wardrobeList.getChildren().add(empty);
            return;
        }

        for (Path skinFile : files) {
            // Strips only a trailing .png of any case, e.g. "Hero.PNG" becomes "Hero" and
            // "a.png.png" becomes "a.png"; this name is both the row title and the name reported
            // after wearing it.
            String name = skinFile.getFileName().toString().replaceFirst("(?i)\\.png$", "");

            HBox item = new HBox(10);
            item.setPadding(new Insets(10, 14, 10, 14));
            item.setAlignment(Pos.CENTER_LEFT);
            item.setStyle("-fx-background-color: rgba(255, 255, 255, 0.05); "
                    + "-fx-background-radius: 12;"
                    + "-fx-border-color: rgba(255, 255, 255, 0.08); "
                    + "-fx-border-radius: 12; "
                    + "-fx-border-width: 1;");

            ImageView icon = new ImageView();
            icon.setFitWidth(30);
            icon.setFitHeight(30);
            try {
                // Loaded synchronously with background loading off, so the head crop can be taken
                // at once; if extraction returns null or throws, the icon stays empty but the row
                // is still listed.
                Image raw = new Image(skinFile.toUri().toString(), false);
                Image head = SkinRenderer2D.extractHeadAvatar(raw);
                if (head != null)
                    icon.setImage(head);
            } catch (Exception e) {
            }

            VBox nameBox = new VBox(1,
                    lbl(name, 12, UiHelpers.TEXT, true),
                    lbl("Zapisany lokalnie", 10, UiHelpers.TEXT3, false));
            HBox.setHgrow(nameBox, Priority.ALWAYS);

            Button useBtn = accentBtn("Załóż");
            useBtn.setStyle(useBtn.getStyle() + "-fx-padding:4 12;-fx-font-size:11px;");
            // Each row captures its own path and display name, so wearing it needs no lookup.
            useBtn.setOnAction(e -> applySkinFromFile(skinFile, name));

            Button delBtn = new Button();
            UiIcons.apply(delBtn, "mdoal-delete_outline", 14, "#ef4444");
            delBtn.setStyle("-fx-background-color:transparent;-fx-cursor:hand;-fx-padding:3 6;");
            // The list is rebuilt even if deletion failed, so the row remains exactly when the
            // file is still on disk; the preview and cfg.offlineSkinPath are left as they were.
            delBtn.setOnAction(e -> {
                try {
                    Files.deleteIfExists(skinFile);
                } catch (Exception ex) {
                }
                refreshWardrobe();
            });

            item.getChildren().addAll(icon, nameBox, useBtn, delBtn);
            wardrobeList.getChildren().add(item);
        }
    }

    /**
     * Builds the download-by-nickname tab: a text field, a fetch button with a spinner, and
     * quick-pick buttons that fill the field and start the same fetch.
     */
    private VBox buildStealerTab() {
        VBox p = new VBox(12);
        p.setPadding(new Insets(8, 0, 0, 0));

        VBox intro = new VBox(2,
                lbl("Pobierz skin dowolnego gracza", 13, UiHelpers.TEXT, true),
                lbl("Wpisz nick gracza Minecraft (Java Edition), aby natychmiast założyć jego skin.", 11,
                        UiHelpers.TEXT2, false));

        String ac = accent();

        stealerField = new TextField();
        stealerField.setPromptText("Wpisz nick gracza (np. Technoblade, Dream, Notch)...");
        // Focused and unfocused are two complete inline styles swapped by the focus listener,
        // because setStyle replaces the whole inline string; a shared property has to be edited in
        // both.
        String unfocusedStealer = "-fx-font-family: 'Google Sans', sans-serif; "
                + "-fx-background-color: rgba(255, 255, 255, 0.06); "
                + "-fx-text-fill: #ffffff;"
                + "-fx-prompt-text-fill: #716b84; "
                + "-fx-border-color: rgba(255, 255, 255, 0.10); "
                + "-fx-border-radius: 12;"
                + "-fx-background-radius: 12; "
                + "-fx-padding: 10 14; "
                + "-fx-font-size: 13px;";
        // Appending "44" to the accent adds an alpha byte, e.g. #a855f7 becomes #a855f744 for a
        // faint glow; this only yields a valid colour when the accent is a six-digit hex value.
        String focusedStealer = "-fx-font-family: 'Google Sans', sans-serif; "
                + "-fx-background-color: rgba(255, 255, 255, 0.08); "
                + "-fx-text-fill: #ffffff;"
                + "-fx-prompt-text-fill: #716b84; "
                + "-fx-border-color: " + ac + "; "
                + "-fx-border-radius: 12;"
                + "-fx-background-radius: 12; "
                + "-fx-padding: 10 14; "
                + "-fx-font-size: 13px;"
                + "-fx-effect: dropshadow(gaussian, " + ac + "44, 10, 0.3, 0, 0);";

        stealerField.setStyle(unfocusedStealer);
        stealerField.focusedProperty().addListener((o, ov, nv) -> {
            stealerField.setStyle(nv ? focusedStealer : unfocusedStealer);
        });

        Button fetchBtn = accentBtn("Pobierz i załóż");
        UiIcons.apply(fetchBtn, "mdoal-cloud_download", 14, "white");

        // Hidden and unmanaged until a fetch starts, so it takes no room in the search row while
        // idle.
        stealerSpinner = new ProgressIndicator();
        stealerSpinner.setPrefSize(16, 16);
        stealerSpinner.setVisible(false);
        stealerSpinner.setManaged(false);

        HBox searchRow = new HBox(8, stealerField, fetchBtn, stealerSpinner);
        HBox.setHgrow(stealerField, Priority.ALWAYS);
        searchRow.setAlignment(Pos.CENTER_LEFT);

        // Shared by the button, Enter in the field and the quick picks. A blank nickname does
        // nothing. The button is disabled and the spinner shown before the task is queued, and
        // both are undone on every outcome inside Platform.runLater, because nodes may only be
        // changed on the FX thread.
        Runnable doFetch = () -> {
            String nick = stealerField.getText().trim();
            if (nick.isBlank())
                return;

            stealerSpinner.setVisible(true);
            stealerSpinner.setManaged(true);
            fetchBtn.setDisable(true);

            // Download and file write run on the executor; a null result or a body of 200 bytes or
            // less is turned into an IOException, so it takes the same failure path as a network
            // error and its message reaches the status line.
            exec.submit(() -> {
                try {
                    byte[] skinBytes = fetchSkinBytesFromNick(nick);
                    if (skinBytes == null || skinBytes.length <= 200) {
                        throw new IOException("Nie znaleziono skina dla gracza " + nick);
                    }

                    // The nickname becomes the wardrobe file name, so fetching the same player
                    // again overwrites the earlier download.
                    Path target = WARDROBE_DIR.resolve(nick + ".png");
                    Files.write(target, skinBytes);

                    // Applying the skin and rebuilding the list happen here on the FX thread,
                    // since both touch the canvas, label and list nodes.
                    Platform.runLater(() -> {
                        stealerSpinner.setVisible(false);
                        stealerSpinner.setManaged(false);
                        fetchBtn.setDisable(false);
                        applySkinFromFile(target, nick);
                        refreshWardrobe();
                        onStatusMsg.accept("✓ Pomyślnie pobrano i założono skin gracza: " + nick);
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> {
                        stealerSpinner.setVisible(false);
                        stealerSpinner.setManaged(false);
                        fetchBtn.setDisable(false);
                        onStatusMsg.accept("✕ " + ex.getMessage());
                    });
                }
            });
        };

        fetchBtn.setOnAction(e -> doFetch.run());
        stealerField.setOnAction(e -> doFetch.run());

        VBox quickBox = new VBox(6);
        quickBox.getChildren().add(lbl("POPULARNI TWÓRCY", 9, UiHelpers.TEXT3, true));
        HBox quickPicks = new HBox(6);
        // Each sample name is captured by its own button; clicking one fills the field and runs
        // doFetch, so it goes through the same blank check and button disabling as a typed
        // nickname.
        String[] samples = { "Technoblade", "Dream", "Notch", "Grian", "MumboJumbo", "DanTDM" };
        for (String s : samples) {
            Button b = ghostBtn(s);
            b.setStyle(b.getStyle() + "-fx-padding:3 8;-fx-font-size:11px;");
            b.setOnAction(e -> {
                stealerField.setText(s);
                doFetch.run();
            });
            quickPicks.getChildren().add(b);
        }
        quickBox.getChildren().add(quickPicks);

        p.getChildren().addAll(intro, searchRow, quickBox);
        return p;
    }

    /**
     * Pairs a display name and tag with a supplier that produces the preset image; the supplier is
     * called once for the thumbnail and again each time the card is worn.
     */
    private record Preset(String name, String tag, Supplier<Image> supplier) {
    }

    private VBox buildPresetsTab() {
        VBox p = new VBox(10);
        p.setPadding(new Insets(8, 0, 0, 0));

        p.getChildren().add(lbl("Gotowe i popularne skiny (działają w 100% offline)", 13, UiHelpers.TEXT, true));

        // Steve, Alex and Cyber Knight share their names with seeded defaults, so wearing them
        // overwrites those wardrobe files, while Dark Ninja PvP is saved as a separate file next
        // to the seeded Dark PvP.
        List<Preset> presets = List.of(
                new Preset("Steve (Klasyczny)", "Classic 4px", DefaultSkins::getSteve),
                new Preset("Alex (Slim)", "Slim 3px", DefaultSkins::getAlex),
                new Preset("Dark Ninja PvP", "Dark", DefaultSkins::getDarkPvp),
                new Preset("Cyber Knight", "Armor", DefaultSkins::getKnight),
                new Preset("Cyber Bot", "Sci-Fi", DefaultSkins::getCyber),
                new Preset("Cozy Hoodie Boy", "Casual", DefaultSkins::getHoodie));

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);

        int col = 0, row = 0;
        for (Preset pr : presets) {
            HBox card = new HBox(10);
            card.setPrefWidth(210);
            card.setPadding(new Insets(10, 12, 10, 12));
            card.setAlignment(Pos.CENTER_LEFT);
            card.setStyle("-fx-background-color: rgba(255, 255, 255, 0.05); "
                    + "-fx-background-radius: 12;"
                    + "-fx-border-color: rgba(255, 255, 255, 0.08); "
                    + "-fx-border-radius: 12; "
                    + "-fx-border-width: 1;");

            ImageView icon = new ImageView();
            icon.setFitWidth(28);
            icon.setFitHeight(28);
            try {
                Image head = SkinRenderer2D.extractHeadAvatar(pr.supplier.get());
                if (head != null)
                    icon.setImage(head);
            } catch (Exception e) {
            }

            VBox info = new VBox(1,
                    lbl(pr.name, 11, UiHelpers.TEXT, true),
                    lbl(pr.tag, 9, UiHelpers.TEXT3, false));
            HBox.setHgrow(info, Priority.ALWAYS);

            Button loadBtn = accentBtn("Załóż");
            loadBtn.setStyle(loadBtn.getStyle() + "-fx-padding:3 10;-fx-font-size:11px;");
            // Wearing a preset re-encodes it and writes it into the wardrobe before applying,
            // because applySkinFromFile works from a file path that it then stores in the config;
            // if encoding returns null, nothing happens and no message is shown.
            loadBtn.setOnAction(e -> {
                try {
                    Image img = pr.supplier.get();
                    byte[] bytes = DefaultSkins.toPngBytes(img);
                    if (bytes != null) {
                        Path t = WARDROBE_DIR.resolve(pr.name + ".png");
                        Files.write(t, bytes);
                        applySkinFromFile(t, pr.name);
                        refreshWardrobe();
                    }
                } catch (Exception ex) {
                    onStatusMsg.accept("✕ Błąd zapisu skina: " + ex.getMessage());
                }
            });

            card.getChildren().addAll(icon, info, loadBtn);

            // two cards per row
            grid.add(card, col, row);
            // Worked example: cards 0 and 1 land in row 0 at columns 0 and 1, card 2 wraps to
            // column 0 of row 1, so the six presets fill rows 0 to 2.
            col++;
            if (col > 1) {
                col = 0;
                row++;
            }
        }
        p.getChildren().add(grid);

        return p;
    }


    /**
     * Chooses the first preview: a valid image at the saved cfg.offlineSkinPath wins and returns
     * without any network call. Otherwise the default for the current model is drawn at once, then
     * a background task tries to download the account's own skin and, if it gets one, saves and
     * wears it.
     */
    private void loadInitialSkin() {
        AuthService.PlayerSession session = getSession.get();

        if (cfg.offlineSkinPath != null && !cfg.offlineSkinPath.isBlank()) {
            Path p = Path.of(cfg.offlineSkinPath);
            if (Files.isRegularFile(p)) {
                try {
                    currentSkinImage = new Image(p.toUri().toString(), false);
                    // A decode failure shows up as isError or a zero width, and either case falls
                    // through to the default instead of drawing a broken image.
                    if (!currentSkinImage.isError() && currentSkinImage.getWidth() > 0) {
                        // replace removes every lowercase ".png" in the name, not only the suffix,
                        // and leaves an upper-case extension in place.
                        activeSkinNameLabel.setText("Aktywny skin: " + p.getFileName().toString().replace(".png", ""));
                        redraw();
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }

        // currentModel was already set from the config in build, so a slim setting shows the slim
        // default here.
        currentSkinImage = currentModel == SkinRenderer2D.ModelType.SLIM ? DefaultSkins.getAlex()
                : DefaultSkins.getSteve();
        activeSkinNameLabel.setText("Aktywny skin: Domyślny (" + session.username + ")");
        redraw();

        exec.submit(() -> {
            try {
                byte[] bytes = null;
                // The UUID lookup is skipped for offline sessions; if it is skipped or yields
                // nothing, the username lookup runs next.
                if (session.uuid != null && !session.uuid.isBlank() && session.mode != AuthService.AuthMode.OFFLINE) {
                    bytes = fetchSkinBytesFromUuid(session.uuid);
                }
                if (bytes == null && session.username != null && !session.username.isBlank()) {
                    bytes = fetchSkinBytesFromNick(session.username);
                }

                // Bodies of 200 bytes or less are ignored, leaving the default skin. A success
                // goes through applySkinFromFile, which stores the new file as
                // cfg.offlineSkinPath, so on the next start the saved-path branch above applies
                // and no download happens.
                if (bytes != null && bytes.length > 200) {
                    final byte[] finalBytes = bytes;
                    Platform.runLater(() -> {
                        try {
                            // Write and apply run inside runLater on the FX thread because
                            // applySkinFromFile touches the label and canvas; failures here are
                            // ignored and the default stays shown.
                            Path t = WARDROBE_DIR.resolve(session.username + ".png");
                            Files.write(t, finalBytes);
                            applySkinFromFile(t, session.username);
                            refreshWardrobe();
                        } catch (Exception ex) {
                        }
                    });
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Common endpoint for every skin source: loads the file synchronously, points
     * cfg.offlineSkinPath at its absolute path, copies that path onto each stored account whose
     * username equals the current session's and whose mode is OFFLINE in any letter case, saves
     * the config once, then updates label and preview, runs the optional hook and reports success.
     * Any exception is reported as a load failure on the status line.
     */
    private void applySkinFromFile(Path file, String displayName) {
        try {
            currentSkinImage = new Image(file.toUri().toString(), false);

            cfg.offlineSkinPath = file.toAbsolutePath().toString();

            if (cfg.accounts != null) {
                for (Models.AccountEntry acc : cfg.accounts) {
                    if (acc.username.equals(getSession.get().username)
                            && "OFFLINE".equalsIgnoreCase(acc.mode)) {
                        acc.offlineSkinPath = cfg.offlineSkinPath;
                    }
                }
            }
            Models.saveConfig(cfg);

            activeSkinNameLabel.setText("Aktywny skin: " + displayName);
            redraw();

            if (onSkinChanged != null)
                onSkinChanged.run();
            onStatusMsg.accept("✓ Skin został pomyślnie zmieniony: " + displayName);
        } catch (Exception ex) {
            onStatusMsg.accept("✕ Błąd wczytywania skina: " + ex.getMessage());
        }
    }

    /**
     * Cancelling returns null and does nothing; a chosen file goes through the same validation and
     * copy as a dropped one.
     */
    private void openFileChooser() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Wybierz plik skina Minecraft");
        // Both patterns are listed so files with an upper-case extension also match the filter.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Obraz PNG (*.png)", "*.png", "*.PNG"));

        File file = chooser.showOpenDialog(primaryStage);
        if (file != null) {
            importAndApplySkin(file.toPath());
        }
    }

    /**
     * Writes the previewed image, re-encoded as PNG, to the chosen path; with nothing loaded it
     * first falls back to the default classic skin and keeps it as the current image. A null from
     * toPngBytes writes nothing and reports nothing.
     */
    private void exportSkinFile() {
        if (currentSkinImage == null) {
            currentSkinImage = DefaultSkins.getSteve();
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Zapisz skin Minecraft");
        chooser.setInitialFileName("skin.png");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Obraz PNG", "*.png"));

        File target = chooser.showSaveDialog(primaryStage);
        if (target != null) {
            try {
                byte[] bytes = DefaultSkins.toPngBytes(currentSkinImage);
                if (bytes != null) {
                    Files.write(target.toPath(), bytes);
                    onStatusMsg.accept("✓ Wyeksportowano skin do: " + target.getName());
                }
            } catch (Exception ex) {
                onStatusMsg.accept("✕ Błąd eksportu: " + ex.getMessage());
            }
        }
    }

    /**
     * Validates before copying: the file must decode, be 64 wide and be 64 or 32 tall, e.g. 64×32
     * passes while 128×128 is rejected with a status message. The copy keeps the source file name
     * and replaces any wardrobe file with the same name.
     */
    private void importAndApplySkin(Path sourceFile) {
        try {
            Image test = new Image(sourceFile.toUri().toString(), false);
            if (test.isError() || test.getWidth() != 64 || (test.getHeight() != 64 && test.getHeight() != 32)) {
                onStatusMsg.accept("✕ Nieprawidłowy plik: Skin musi być PNG 64x64 lub 64x32.");
                return;
            }

            String baseName = sourceFile.getFileName().toString();
            Path dest = WARDROBE_DIR.resolve(baseName);
            Files.copy(sourceFile, dest, StandardCopyOption.REPLACE_EXISTING);

            // Only a lowercase ".png" is removed for the display name, so "Hero.PNG" is shown
            // unchanged.
            applySkinFromFile(dest, baseName.replace(".png", ""));
            refreshWardrobe();
        } catch (Exception ex) {
            onStatusMsg.accept("✕ Błąd importu: " + ex.getMessage());
        }
    }

    /**
     * Accepts only file drags that start outside the panel; consuming both events keeps parent
     * nodes from handling them as well.
     */
    private void setupDragAndDrop(VBox root) {
        root.setOnDragOver(event -> {
            if (event.getGestureSource() != root && event.getDragboard().hasFiles()) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            event.consume();
        });

        root.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                // only the first PNG among the dropped files is imported
                for (File f : db.getFiles()) {
                    if (f.getName().toLowerCase().endsWith(".png")) {
                        importAndApplySkin(f.toPath());
                        success = true;
                        break;
                    }
                }
            }
            // Reports failure to the drag source when no PNG was among the files; a PNG that fails
            // validation still counts as completed, because importAndApplySkin reports its own
            // errors.
            event.setDropCompleted(success);
            event.consume();
        });
    }

    /**
     * Single repaint entry used by every toggle and skin change; it may be called before build
     * because it returns while the canvas is null.
     */
    private void redraw() {
        if (skinCanvas == null)
            return;
        SkinRenderer2D.renderToCanvas(skinCanvas, currentSkinImage, currentAngle, currentModel, showLayers);
    }

    /**
     * Tries two public skin services in order and returns the first 200 response whose body is
     * over 200 bytes; a non-200 status, a small body or any exception moves on to the next, and
     * null means both failed. Each attempt is bounded by 5 s connect and 5 s read timeouts.
     */
    private byte[] fetchSkinBytesFromNick(String nick) throws Exception {
        // URL encoding keeps spaces and symbols in the nickname from breaking the path, e.g. a
        // space becomes "+".
        String[] urls = {
                "https://minotar.net/skin/" + URLEncoder.encode(nick, StandardCharsets.UTF_8),
                "https://mc-heads.net/skin/" + URLEncoder.encode(nick, StandardCharsets.UTF_8)
        };

        for (String urlStr : urls) {
            try {
                HttpURLConnection conn = (HttpURLConnection) URI.create(urlStr).toURL().openConnection();
                conn.setRequestProperty("User-Agent", "LumaClient/5.0.0");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                if (conn.getResponseCode() == 200) {
                    byte[] bytes = conn.getInputStream().readAllBytes();
                    if (bytes.length > 200)
                        return bytes;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Strips dashes so a standard dashed UUID becomes its 32-character compact form; any 200 body
     * is returned without a size check, which loadInitialSkin applies instead. Errors and other
     * statuses give null, which sends loadInitialSkin on to the nickname lookup.
     */
    private byte[] fetchSkinBytesFromUuid(String uuid) throws Exception {
        String cleanUuid = uuid.replace("-", "");
        String urlStr = "https://crafatar.com/skins/" + cleanUuid;
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(urlStr).toURL().openConnection();
            conn.setRequestProperty("User-Agent", "LumaClient/5.0.0");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() == 200) {
                return conn.getInputStream().readAllBytes();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Falls back to a fixed default colour when there is no config or no accent set; controls read
     * it when they are styled, so a later accent change only affects controls styled afterwards.
     */
    private String accent() {
        return cfg != null && cfg.accentColor != null && !cfg.accentColor.isBlank() ? cfg.accentColor : "#a855f7";
    }

    /**
     * Builds a label with a complete inline style; size is in pixels and bold adds a font-weight
     * rule.
     */
    private Label lbl(String text, int size, String color, boolean bold) {
        Label l = new Label(text);
        l.setStyle("-fx-font-family: 'Google Sans', 'Segoe UI', system-ui, sans-serif; "
                + "-fx-text-fill:" + color + ";-fx-font-size:" + size + "px;"
                + (bold ? "-fx-font-weight:bold;" : ""));
        return l;
    }

    /**
     * Normal and hover are complete inline styles swapped by mouse enter and exit, since setStyle
     * replaces the whole string; hover scales the button by 1.02 and strengthens the accent glow.
     */
    private Button accentBtn(String text) {
        Button b = new Button(text);
        String ac = accent();
        b.setCursor(Cursor.HAND);
        String normal = "-fx-font-family: 'Google Sans', sans-serif; "
                + "-fx-background-color: " + ac + "; "
                + "-fx-text-fill: white; -fx-font-weight: bold;"
                + "-fx-background-radius: 12; -fx-cursor: hand; -fx-padding: 9 18; -fx-font-size: 13px;"
                + "-fx-effect: dropshadow(gaussian, " + ac + "77, 12, 0.35, 0, 2);";
        String hover = "-fx-font-family: 'Google Sans', sans-serif; "
                + "-fx-background-color: " + ac + "; "
                + "-fx-text-fill: white; -fx-font-weight: bold;"
                + "-fx-background-radius: 12; -fx-cursor: hand; -fx-padding: 9 18; -fx-font-size: 13px;"
                + "-fx-effect: dropshadow(gaussian, " + ac + ", 18, 0.5, 0, 3); -fx-scale-x: 1.02; -fx-scale-y: 1.02;";
        b.setStyle(normal);
        b.setOnMouseEntered(e -> b.setStyle(hover));
        b.setOnMouseExited(e -> b.setStyle(normal));
        return b;
    }

    /**
     * Neutral button variant built the same way; only its hover border uses the accent, with "66"
     * appended as alpha.
     */
    private Button ghostBtn(String text) {
        Button b = new Button(text);
        b.setCursor(Cursor.HAND);
        String normal = "-fx-font-family: 'Google Sans', sans-serif; "
                + "-fx-background-color: rgba(255, 255, 255, 0.06); "
                + "-fx-text-fill: #c4bdda; -fx-cursor: hand;"
                + "-fx-background-radius: 12; -fx-padding: 8 16; "
                + "-fx-border-color: rgba(255, 255, 255, 0.10); -fx-border-radius: 12; -fx-border-width: 1; "
                + "-fx-font-size: 12px;";
        String hover = "-fx-font-family: 'Google Sans', sans-serif; "
                + "-fx-background-color: rgba(255, 255, 255, 0.10); "
                + "-fx-text-fill: #ffffff; -fx-cursor: hand;"
                + "-fx-background-radius: 12; -fx-padding: 8 16; "
                + "-fx-border-color: " + accent() + "66; -fx-border-radius: 12; -fx-border-width: 1; "
                + "-fx-font-size: 12px;";
        b.setStyle(normal);
        b.setOnMouseEntered(e -> b.setStyle(hover));
        b.setOnMouseExited(e -> b.setStyle(normal));
        return b;
    }

    /**
     * Sets the active or inactive mini style once at creation; the same two strings are repeated
     * in updateAngleButtons, so a style change must be made in both places.
     */
    private Button miniBtn(String text, boolean active) {
        Button b = new Button(text);
        String ac = accent();
        b.setCursor(Cursor.HAND);
        b.setStyle(active
                ? "-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: " + ac + "; -fx-text-fill: white; "
                        + "-fx-font-weight: bold; -fx-background-radius: 10; -fx-padding: 5 12; -fx-font-size: 11px; "
                        + "-fx-cursor: hand; -fx-effect: dropshadow(gaussian, " + ac + "66, 8, 0.3, 0, 1);"
                : "-fx-font-family: 'Google Sans', sans-serif; "
                        + "-fx-background-color: rgba(255, 255, 255, 0.06); -fx-text-fill: #b4adc8; "
                        + "-fx-border-color: rgba(255, 255, 255, 0.10); -fx-border-radius: 10; -fx-background-radius: 10; "
                        + "-fx-padding: 5 12; -fx-font-size: 11px; -fx-cursor: hand;");
        return b;
    }

    /**
     * Restyles one button as active and up to two as inactive; either inactive argument may be
     * null, which the model row relies on since it has only two buttons.
     */
    private void updateAngleButtons(Button selected, Button unselected1, Button unselected2) {
        String ac = accent();
        selected.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: " + ac + "; -fx-text-fill: white; "
                + "-fx-font-weight: bold; -fx-background-radius: 10; -fx-padding: 5 12; -fx-font-size: 11px; "
                + "-fx-cursor: hand; -fx-effect: dropshadow(gaussian, " + ac + "66, 8, 0.3, 0, 1);");
        if (unselected1 != null) {
            unselected1.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: rgba(255, 255, 255, 0.06); -fx-text-fill: #b4adc8; "
                    + "-fx-border-color: rgba(255, 255, 255, 0.10); -fx-border-radius: 10; -fx-background-radius: 10; "
                    + "-fx-padding: 5 12; -fx-font-size: 11px; -fx-cursor: hand;");
        }
        if (unselected2 != null) {
            unselected2.setStyle("-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: rgba(255, 255, 255, 0.06); -fx-text-fill: #b4adc8; "
                    + "-fx-border-color: rgba(255, 255, 255, 0.10); -fx-border-radius: 10; -fx-background-radius: 10; "
                    + "-fx-padding: 5 12; -fx-font-size: 11px; -fx-cursor: hand;");
        }
    }

    /**
     * The active tab is filled with the accent and given a glow, inactive tabs are transparent;
     * both states use the same 7 16 padding and 12 px font.
     */
    private String tabStyle(boolean active) {
        String ac = accent();
        return active
                ? "-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: " + ac + "; -fx-background-radius: 16; "
                        + "-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-padding: 7 16; "
                        + "-fx-cursor: hand; -fx-effect: dropshadow(gaussian, " + ac + "77, 10, 0.35, 0, 2);"
                : "-fx-font-family: 'Google Sans', sans-serif; -fx-background-color: transparent; -fx-background-radius: 16; "
                        + "-fx-text-fill: #a6a5ba; -fx-font-size: 12px; -fx-padding: 7 16; "
                        + "-fx-border-color: transparent; -fx-cursor: hand;";
    }
}
