package pl.tellanex;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import pl.tellanex.ui.SmoothScroll;
import pl.tellanex.ui.UiHelpers;
import pl.tellanex.ui.UiTheme;

public class Main extends Application {

    private String CARD = UiHelpers.CARD;
    String CARD2 = UiHelpers.CARD2;
    private String BORDER = UiHelpers.BORDER;
    private String BORDER2 = UiHelpers.BORDER2;
    String TEXT = UiHelpers.TEXT;
    private String TEXT2 = UiHelpers.TEXT2;
    private String TEXT3 = UiHelpers.TEXT3;
    private Models.Config cfg;
    private final DiscordRPC rpc = new DiscordRPC();
    private boolean launching = false;

    private Label ramValLabel;
    private HBox accentPicker;

    private VBox buildSettingsPanel() {
        String ac = accent();

        VBox p = new VBox(18);
        p.setPadding(new Insets(24, 32, 28, 32));
        p.setMaxWidth(860);
        p.setStyle("-fx-background-color: transparent;");

        // Cabecera (Header) de Ajustes
        Label title = lbl("Ustawienia", 22, TEXT, true);
        Label sub   = lbl("Dostosuj wydajność, wygląd i parametry gry.", 12, TEXT2, false);
        VBox headerLeft = new VBox(3, title, sub);
        Region headerSp = new Region(); HBox.setHgrow(headerSp, Priority.ALWAYS);
        Label autoSave = lbl("Zapis automatyczny ✓", 11, ac, true);
        autoSave.setPadding(new Insets(6, 12, 6, 12));
        autoSave.setStyle("-fx-background-color:" + dimOf(ac) + ";-fx-text-fill:" + ac + ";-fx-border-color:" + ac + "44;-fx-border-radius:20;-fx-background-radius:20;-fx-font-weight:bold;-fx-font-size:11px;");
        HBox header = new HBox(12, headerLeft, headerSp, autoSave);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 4, 0));
        p.getChildren().add(header);

        // =====================================================================
        // SECCIÓN 1: RENDIMIENTO Y MEMORIA (SLIDER RAM + FLAGS JVM)
        // =====================================================================
        p.getChildren().add(settingsSectionHeader("Wydajność i pamięć", "Optymalizacja silnika Java, RAM i garbage collectora"));

        VBox perfCard = settingsCard();

        // Slider de RAM con lectura numérica dinámica y saltos de 512MB
        HBox ramHdr = new HBox(10); ramHdr.setAlignment(Pos.CENTER_LEFT);
        Label ramTitle = lbl("Pamięć RAM", 13, TEXT, true);
        Label ramDesc  = lbl("Przydział pamięci RAM dla procesu gry Minecraft.", 11, TEXT3, false);
        VBox ramTitleBox = new VBox(2, ramTitle, ramDesc);
        HBox.setHgrow(ramTitleBox, Priority.ALWAYS);
        
        ramValLabel = lbl(ramLabel(cfg.ramMb), 13, ac, true);
        ramValLabel.setPadding(new Insets(4, 12, 4, 12));
        ramValLabel.setStyle("-fx-background-color:" + dimOf(ac) + ";-fx-text-fill:" + ac + 
            ";-fx-font-size:13px;-fx-font-weight:bold;-fx-background-radius:14;" +
            "-fx-border-color:" + ac + "55;-fx-border-radius:14;-fx-border-width:1;");
        ramHdr.getChildren().addAll(ramTitleBox, ramValLabel);

        Slider ramSlider = new Slider(1024, 16384, cfg.ramMb);
        // FIJANDO TICKS DE 512MB
        ramSlider.setMajorTickUnit(512);
        ramSlider.setSnapToTicks(false); // false para mover suave, pero aplicaremos el redondeo matemático en el listener
        ramSlider.setShowTickLabels(false);
        ramSlider.setShowTickMarks(false);
        ramSlider.setMaxWidth(Double.MAX_VALUE);
        ramSlider.setPrefHeight(28); // Altura general del contenedor tocable

        // Inyección de CSS (Data-URI) para el diseño circular del slider
        String sliderCss = 
            ".slider .track { " +
            "-fx-background-color: " + BORDER2 + "; " +
            "-fx-background-radius: 4; " +
            "-fx-pref-height: 6; " +
            "}" +
            ".slider .thumb { " +
            "-fx-background-color: " + CARD + "; " +
            "-fx-border-color: " + ac + "; " +
            "-fx-border-width: 2.5;  " +
            "-fx-border-radius: 50%; " +
            "-fx-background-radius: 50%; " +
            "-fx-pref-width: 20; " +
            "-fx-pref-height: 20;  " +
            "-fx-effect: dropshadow(gaussian, " + ac + ", 10, 0.4, 0, 0); " +
            "}" +
            ".slider .thumb:hover { " +
            "-fx-background-color: " + ac + "22; " +
            "-fx-scale-x: 1.15; " +
            "-fx-scale-y: 1.15; " +
            "}" +
            ".slider .thumb:pressed { " +
            "-fx-background-color: " + ac + "44; " +
            "-fx-scale-x: 1.25; " +
            "-fx-scale-y: 1.25; " +
            "}" +
            ".slider:focused .thumb { " +
            "-fx-border-color: " + ac + "; " +
            "}";
            
       // 1. Codifica el texto del CSS a Base64
       String cssDataUri = "data:text/css;base64," + 
       Base64.getEncoder().encodeToString(sliderCss.getBytes(StandardCharsets.UTF_8));
        
       // 2. Elimina cualquier hoja de estilo previa y añade el Data-URI
       ramSlider.getStylesheets().clear();
        ramSlider.getStylesheets().add(cssDataUri);

        // Botones de presets rápidos
        int[]   presets      = {2048, 4096, 6144, 8192, 12288, 16384};
        String[] presetLabels = {"2 GB","4 GB","6 GB","8 GB","12 GB","16 GB"};
        HBox presetRow = new HBox(8);
        presetRow.setAlignment(Pos.CENTER_LEFT);

        Runnable refreshPresets = () -> {
            for (Node n : presetRow.getChildren()) {
                if (n instanceof Button btn) {
                    Object data = btn.getUserData();
                    if (data instanceof Integer iv) {
                        boolean active = Math.abs(cfg.ramMb - iv) < 256;
                        String bac = accent();
                        btn.setStyle("-fx-background-color:" + (active ? bac : CARD2) + 
                            ";-fx-text-fill:" + (active ? UiTheme.contrastText(bac) : TEXT2) + 
                            ";-fx-font-size:11px;-fx-cursor:hand;-fx-background-radius:8;" +
                            "-fx-padding:5 14;-fx-border-color:" + (active ? bac : BORDER2) +
                            ";-fx-border-radius:8;-fx-border-width:1;" +
                            (active ? "-fx-effect:dropshadow(gaussian," + bac + ",8,0.3,0,0);" : ""));
                    }
                }
            }
        };

        // Al mover el slider se redondea a múltiplos de 512MB
        ramSlider.valueProperty().addListener((obs, ov, nv) -> {
            int snapped = (int)(Math.round(nv.doubleValue() / 512.0) * 512L); // Saltos de 512 MB
            snapped = Math.max(1024, Math.min(16384, snapped)); // Limite seguro
            
            String bac = accent();
            ramValLabel.setText(ramLabel(snapped));
            ramValLabel.setStyle("-fx-background-color:" + dimOf(bac) + ";-fx-text-fill:" + bac + 
                ";-fx-font-size:13px;-fx-font-weight:bold;-fx-background-radius:14;" +
                "-fx-border-color:" + bac + "55;-fx-border-radius:14;-fx-border-width:1;");
            cfg.ramMb = snapped;
            Models.saveConfig(cfg);
            refreshPresets.run();
        });

        for (var pi2 = 0; pi2 < presets.length; pi2++) {
            int pval = presets[pi2]; String plbl = presetLabels[pi2];
            Button pb = new Button(plbl);
            pb.setUserData(pval); // Asignación directa del valor entero exacto a los botones
            pb.setOnAction(e -> ramSlider.setValue(pval)); 
            presetRow.getChildren().add(pb);
        }
        refreshPresets.run();

        // Sección de Flags JVM
        Label jvmTitle = lbl("Flagi JVM (zaawansowane)", 13, TEXT, true);
        Label jvmDesc  = lbl("Optymalizacja silnika Java i odśmiecacza pamięci (GC).", 11, TEXT3, false);
        VBox jvmTitleBox = new VBox(2, jvmTitle, jvmDesc);

        TextArea jvmField = new TextArea(cfg.jvmArgs != null ? cfg.jvmArgs : "");
        jvmField.setPromptText("np. -XX:+UseZGC lub pozostaw puste");
        jvmField.setPrefRowCount(2);
        jvmField.setWrapText(true);
        jvmField.setStyle("-fx-control-inner-background:" + CARD2 + ";-fx-text-fill:" + TEXT +
            ";-fx-prompt-text-fill:" + TEXT3 + ";-fx-border-color:" + BORDER2 +
            ";-fx-border-radius:8;-fx-background-radius:8;-fx-font-family:Consolas;" +
            "-fx-font-size:11px;");
        jvmField.textProperty().addListener((o, ov, nv) -> { 
            cfg.jvmArgs = nv.trim().isEmpty() ? null : nv.trim(); 
            Models.saveConfig(cfg); 
        });

        // BOTONES RÁPIDOS JVM QUE RELLENAN EL TEXTAREA
        HBox presetBtns = new HBox(8);
        presetBtns.setAlignment(Pos.CENTER_LEFT);
        
        // Nazwy i wartości presetów jako dwie równoległe tablice
        String[] presetNames = {"Flagi Aikara", "ZGC", "Ulepszony G1GC", "Wyczyść"};
        String[] presetValues = {
            "-XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200 -XX:+UnlockExperimentalVMOptions -XX:+DisableExplicitGC -XX:+AlwaysPreTouch -XX:G1NewSizePercent=30 -XX:G1MaxNewSizePercent=40 -XX:G1HeapRegionSize=8M -XX:G1ReservePercent=20 -XX:G1HeapWastePercent=5 -XX:G1MixedGCCountTarget=4 -XX:InitiatingHeapOccupancyPercent=15 -XX:G1MixedGCLiveThresholdPercent=90 -XX:SurvivorRatio=32 -XX:+PerfDisableSharedMem -XX:MaxTenuringThreshold=1",
            "-XX:+UseZGC -XX:+ZUncommit -XX:ZUncommitDelay=30",
            "-XX:+UseG1GC -XX:MaxGCPauseMillis=50 -XX:+UseStringDeduplication",
            ""
        };
        
        for (var pi1 = 0; pi1 < presetNames.length; pi1++) {
            String pval = presetValues[pi1]; 
            String pname = presetNames[pi1];
            Button pb = new Button(pname);
            boolean isDel = pname.equals("Wyczyść");
            pb.setStyle(
                "-fx-background-color:" + (isDel ? CARD2 : dimOf(ac)) + ";" +
                "-fx-text-fill:" + (isDel ? TEXT3 : ac) + ";" +
                "-fx-font-size:10.5px;-fx-cursor:hand;-fx-background-radius:6;" +
                "-fx-padding:4 10;-fx-border-color:" + (isDel ? BORDER2 : ac + "44") + ";" +
                "-fx-border-radius:6;-fx-border-width:1;");
            pb.setOnAction(e -> jvmField.setText(pval));
            presetBtns.getChildren().add(pb);
        }

        perfCard.getChildren().addAll(ramHdr, ramSlider, presetRow, 
            settingsDivider(), jvmTitleBox, presetBtns, jvmField);
        p.getChildren().add(perfCard);

        // =====================================================================
        // SECCIÓN 2: APARIENCIA
        // =====================================================================
        p.getChildren().add(settingsSectionHeader("Wygląd i personalizacja", "Motyw interfejsu, kolorystyka akcentów i opad śniegu"));

        VBox lookCard = settingsCard();

        // 1. Motyw
        Label themeTitle = lbl("Motyw interfejsu", 13, TEXT, true);
        Label themeDesc  = lbl("Wybierz styl kolorystyczny launchera.", 11, TEXT3, false);
        VBox themeTitleBox = new VBox(2, themeTitle, themeDesc);
        HBox themeChoices = new HBox(6);
        themeChoices.setAlignment(Pos.CENTER_LEFT);
        themeChoices.getChildren().addAll(
            buildThemeOption("black", "Czarny"),
            buildThemeOption("gray",  "Szary"),
            buildThemeOption("light", "Jasny")
        );

        // 2. Kolor akcentu
        Label accentTitle = lbl("Kolor akcentu", 13, TEXT, true);
        Label accentDesc  = lbl("Wybierz wiodący kolor z palety lub wskaż dowolny własny.", 11, TEXT3, false);
        VBox accentTitleBox = new VBox(2, accentTitle, accentDesc);
        accentPicker = buildAccentPicker();

        // 3. Padające płatki śniegu
        HBox bgRow = new HBox(12); bgRow.setAlignment(Pos.CENTER_LEFT);
        Label bgTitle = lbl("Padający śnieg w tle", 13, TEXT, true);
        Label bgDesc  = lbl("Nastrojowy, delikatny opad płatków śniegu w tle launchera.", 11, TEXT3, false);
        VBox bgTitleBox = new VBox(2, bgTitle, bgDesc);
        HBox.setHgrow(bgTitleBox, Priority.ALWAYS);
        
        boolean particlesOn = cfg.showParticles == null || cfg.showParticles;
        ToggleButton particleTog = new ToggleButton(particlesOn ? "Włączone" : "Wyłączone");
        particleTog.setSelected(particlesOn);
        particleTog.setStyle(particlesOn ?
            "-fx-background-color:" + ac + ";-fx-text-fill:" + UiTheme.contrastText(ac) + ";" +
            "-fx-background-radius:8;-fx-cursor:hand;" +
            "-fx-font-size:11px;-fx-font-weight:bold;-fx-padding:6 16;" :
            "-fx-background-color:transparent;-fx-text-fill:" + TEXT2 + ";" +
            "-fx-border-color:" + BORDER + ";-fx-border-radius:8;-fx-background-radius:8;" +
            "-fx-cursor:hand;-fx-font-size:11px;-fx-padding:6 16;");
        particleTog.setOnAction(e -> {
            cfg.showParticles = particleTog.isSelected();
            particleTog.setText(cfg.showParticles ? "Włączone" : "Wyłączone");
            String bac = accent();
            particleTog.setStyle(cfg.showParticles ?
                "-fx-background-color:" + bac + ";-fx-text-fill:" + UiTheme.contrastText(bac) + ";" +
                "-fx-background-radius:8;-fx-cursor:hand;" +
                "-fx-font-size:11px;-fx-font-weight:bold;-fx-padding:6 16;" :
                "-fx-background-color:transparent;-fx-text-fill:" + TEXT2 + ";" +
                "-fx-border-color:" + BORDER + ";-fx-border-radius:8;-fx-background-radius:8;" +
                "-fx-cursor:hand;-fx-font-size:11px;-fx-padding:6 16;");
            Models.saveConfig(cfg);
            if (cfg.showParticles) startParticles(); else stopParticles();
        });
        bgRow.getChildren().addAll(bgTitleBox, particleTog);

        lookCard.getChildren().addAll(
            themeTitleBox, themeChoices,
            settingsDivider(),
            accentTitleBox, accentPicker,
            settingsDivider(),
            bgRow
        );
        p.getChildren().add(lookCard);

        // =====================================================================
        // SECCIÓN 3: APLICACIÓN Y JUEGO
        // =====================================================================
        p.getChildren().add(settingsSectionHeader("Launcher i gra", "Rozdzielczość, status Discord i zachowanie okna po uruchomieniu"));

        VBox appCard = settingsCard();

        // Resolución Fija
        HBox resRow = new HBox(12); resRow.setAlignment(Pos.CENTER_LEFT);
        Label resTitle = lbl("Rozdzielczość gry", 13, TEXT, true);
        Label resDesc  = lbl("Domyślny rozmiar okna gry po uruchomieniu.", 11, TEXT3, false);
        VBox resTitleBox = new VBox(2, resTitle, resDesc);
        HBox.setHgrow(resTitleBox, Priority.ALWAYS);
        ComboBox<String> res = new ComboBox<>();
        res.getItems().addAll("854x480","1280x720","1366x768","1600x900","1920x1080","2560x1440");
        res.setValue(cfg.resolution); styleCombo(res); res.setPrefWidth(140);
        res.valueProperty().addListener((o,ov,n)->{ cfg.resolution=n; Models.saveConfig(cfg); });
        resRow.getChildren().addAll(resTitleBox, res);

        // Discord RPC
        HBox rpcRow = new HBox(12); rpcRow.setAlignment(Pos.CENTER_LEFT);
        Label rpcTitle = lbl("Aktywność na Discordzie", 13, TEXT, true);
        Label rpcDesc  = lbl("Pokazuje Twój nick, wersję i status gry na profilu Discord.", 11, TEXT3, false);
        VBox rpcTitleBox = new VBox(2, rpcTitle, rpcDesc);
        HBox.setHgrow(rpcTitleBox, Priority.ALWAYS);
        ToggleButton rpcTog = new ToggleButton(cfg.discordRpc ? "Włączony" : "Wyłączony");
        rpcTog.setSelected(cfg.discordRpc);
        rpcTog.setStyle(cfg.discordRpc ?
            "-fx-background-color:" + ac + ";-fx-text-fill:" + UiTheme.contrastText(ac) + ";" +
            "-fx-background-radius:8;-fx-cursor:hand;-fx-font-size:11px;-fx-font-weight:bold;-fx-padding:6 16;" :
            "-fx-background-color:transparent;-fx-text-fill:" + TEXT2 + ";" +
            "-fx-border-color:" + BORDER + ";-fx-border-radius:8;-fx-background-radius:8;" +
            "-fx-cursor:hand;-fx-font-size:11px;-fx-padding:6 16;");
        rpcTog.setOnAction(e -> {
            cfg.discordRpc = rpcTog.isSelected();
            rpcTog.setText(cfg.discordRpc ? "Włączony" : "Wyłączony");
            String bac = accent();
            rpcTog.setStyle(cfg.discordRpc ?
                "-fx-background-color:" + bac + ";-fx-text-fill:" + UiTheme.contrastText(bac) + ";" +
                "-fx-background-radius:8;-fx-cursor:hand;-fx-font-size:11px;-fx-font-weight:bold;-fx-padding:6 16;" :
                "-fx-background-color:transparent;-fx-text-fill:" + TEXT2 + ";" +
                "-fx-border-color:" + BORDER + ";-fx-border-radius:8;-fx-background-radius:8;" +
                "-fx-cursor:hand;-fx-font-size:11px;-fx-padding:6 16;");
            if (cfg.discordRpc) { updateDiscordPresence(launching); rpc.start(); }
            else { rpc.stop(); }
            Models.saveConfig(cfg);
        });
        rpcRow.getChildren().addAll(rpcTitleBox, rpcTog);

        // ACCIÓN DESPUÉS DEL LANZAMIENTO
        Label bhTitle = lbl("Po uruchomieniu gry", 13, TEXT, true);
        Label bhDesc  = lbl("Zachowanie okna launchera po starcie gry.", 11, TEXT3, false);
        VBox bhTitleBox = new VBox(2, bhTitle, bhDesc);

        ToggleGroup behaviorGroup = new ToggleGroup();
        String[] bhLabels = {"Nic nie rób", "Ukryj launcher", "Zamknij launcher"};
        String[] bhValues = {"NOTHING", "HIDE", "CLOSE"};
        
        HBox bhRow = new HBox(8);
        bhRow.setAlignment(Pos.CENTER_LEFT);
        
        for (int bi = 0; bi < bhLabels.length; bi++) {
            String val = bhValues[bi];
            ToggleButton tb = new ToggleButton(bhLabels[bi]); 
            tb.setToggleGroup(behaviorGroup); 
            tb.setUserData(val);
            // Selecciona el que corresponde a la configuración (por defecto NOTHING)
            tb.setSelected(val.equals(cfg.launchBehavior != null ? cfg.launchBehavior : "NOTHING"));
            
            // Función para aplicar el dibujo de los botones (Selected vs Unselected)
            Runnable updateBhStyle = () -> {
                boolean sel = tb.isSelected();
                String bac = accent();
                tb.setStyle(
                    "-fx-background-color:" + (sel ? bac : CARD2) + ";" +
                    "-fx-text-fill:" + (sel ? UiTheme.contrastText(bac) : TEXT2) + ";" +
                    "-fx-border-color:" + (sel ? bac : BORDER2) + ";-fx-border-width:1;" +
                    "-fx-background-radius:8;-fx-border-radius:8;" +
                    "-fx-font-size:11.5px;-fx-cursor:hand;-fx-padding:6 16;");
            };
            
            tb.selectedProperty().addListener((o, ov, nv) -> updateBhStyle.run());
            updateBhStyle.run(); // Pre-renderiza la apariencia correcta al instante

            tb.setOnAction(e -> {
                cfg.launchBehavior = val;
                Models.saveConfig(cfg);
            });
            bhRow.getChildren().add(tb);
        }
        
        appCard.getChildren().addAll(resRow, settingsDivider(), rpcRow, settingsDivider(), bhTitleBox, bhRow);
        p.getChildren().add(appCard);

        // =====================================================================
            // 4. JRE
            p.getChildren().add(settingsSectionHeader("Środowiska Java (JRE)", "Automatycznie zarządzane wersje środowiska uruchomieniowego Java"));
            p.getChildren().add(buildJreCard());


        // Pie informativo sutil
        Label footer = lbl("Wszystkie zmiany zapisują się automatycznie.", 11, TEXT3, false);
        footer.setPadding(new Insets(6, 0, 10, 0));
        p.getChildren().add(footer);

        ScrollPane sp = new ScrollPane(p);
        sp.setFitToWidth(true); 
        sp.getStyleClass().add("luma-scroll"); SmoothScroll.install(sp);
        VBox.setVgrow(sp, Priority.ALWAYS);
        
        VBox wrapper = new VBox(sp);
        VBox.setVgrow(wrapper, Priority.ALWAYS);
        wrapper.setStyle("-fx-background-color: transparent;");
        return wrapper;
    }
}
