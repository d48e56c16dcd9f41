/*
 * Defines the launcher's persisted data, installations, accounts and a Config root, kept as
 * pretty-printed JSON in a .luma directory under the user's roaming AppData. loadConfig reads the
 * file with Gson, then repairs fields the JSON left null or empty and restricts language to pl or
 * en. It passes the theme through UiTheme.normalize and finally runs normalizeModFolders so each
 * installation's folder is listed in modFolders. A missing file or any read error yields a fresh
 * default Config. saveConfig writes the whole object back, and Config carries a lazily created
 * change-support object through which the accent setter notifies listeners.
 */
package pl.tellanex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import pl.tellanex.ui.UiTheme;

public class Models {

    /* ═══════════════ ENUMS ═══════════════ */

    public enum Engine { VANILLA, FABRIC, FORGE, NEOFORGE }

    /* ═══════════════ PATHS ═══════════════ */

    public static final Path GAME_DIR =
        Paths.get(System.getProperty("user.home"), "AppData", "Roaming", ".luma");
    public static final Path CONFIG_FILE = GAME_DIR.resolve("launcher_config.json");
    /**
     * Pretty printing keeps the saved file readable; the same instance serves loading and saving.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /* ═══════════════ DATA CLASSES ═══════════════ */

    public static class AccountEntry {
        /**
         * String fields default to empty rather than null, but loadConfig repairs only
         * refreshToken when a stored entry has it null.
         */
        public String username       = "";
        public String uuid           = "";
        public String token          = "";
        public String refreshToken   = "";
        public String mode           = "OFFLINE";
        public long   tokenExpiresAt = 0;
        public String offlineSkinPath = "";

        public AccountEntry() {}
        public AccountEntry(String u, String id, String t, String rt, String m, long exp) {
            // A null refresh token is stored as empty; all other arguments are stored as given,
            // including null.
            username = u; uuid = id; token = t; refreshToken = rt != null ? rt : "";
            mode = m; tokenExpiresAt = exp;
        }
        public AccountEntry(String u, String id, String t, String m) {
            // No refresh token and an expiry of 0.
            this(u, id, t, "", m, 0);
        }
    }

    /**
     * A launchable game profile; engine selects the label and colour returned below, and modFolder
     * names an entry in Config.modFolders.
     */
    public static class Installation {
        public String  name          = "Luma Main";
        public String  version       = "1.21.4";
        public Engine  engine        = Engine.VANILLA;
        public boolean isDefault     = true;
        public String  modFolder     = "";
        public boolean isolateGameDir = false;  // each instance gets its own game directory
        public String  customGameDir = "";      // Instance-specific game path

        public Installation() {}
        public Installation(String n, String v, Engine e) {
            name = n; version = v; engine = e;
        }
        public Installation(String n, String v, Engine e, String folder) {
            name = n; version = v; engine = e; modFolder = folder;
        }
        public Installation(String n, String v, Engine e, String folder, boolean isolate) {
            name = n; version = v; engine = e; modFolder = folder; isolateGameDir = isolate;
        }

        /**
         * Resolves the actual game directory for this installation.
         * Priority: customGameDir > isolate > global GAME_DIR
         */
        public Path resolveGameDir() {
            // Each branch creates the directory it returns and ignores creation errors, so the
            // returned path may not exist.
            if (customGameDir != null && !customGameDir.isBlank()) {
                Path p = Path.of(customGameDir);
                try { Files.createDirectories(p); } catch (Exception ignored) {}
                return p;
            }
            if (isolateGameDir) {
                // Example: "My Pack #2!" keeps only ASCII letters, digits, underscore, hyphen and
                // space, giving "My Pack 2", then each whitespace run becomes an underscore,
                // giving instances/My_Pack_2. Non-ASCII letters are stripped too, and a name with
                // nothing left falls back to default.
                String safeName = (name == null || name.isBlank() ? "default" : name)
                        .replaceAll("[^a-zA-Z0-9_\\- ]", "").trim().replaceAll("\\s+", "_");
                if (safeName.isBlank()) safeName = "default";
                Path p = GAME_DIR.resolve("instances").resolve(safeName);
                try { Files.createDirectories(p); } catch (Exception ignored) {}
                return p;
            }
            // With no custom path and no isolation, installations share the global directory.
            return GAME_DIR;
        }

        public String engineLabel() {
            // VANILLA takes the default branch; a null engine would make the switch throw
            // NullPointerException.
            return switch (engine) {
                case FABRIC    -> "Fabric";
                case FORGE     -> "Forge";
                case NEOFORGE  -> "NeoForge";
                default        -> "Vanilla";
            };
        }
        public String engineColor() {
            return switch (engine) {
                case FABRIC    -> "#b5e853";
                case FORGE     -> "#f59e0b";
                case NEOFORGE  -> "#f97316";
                default        -> "#a855f7";
            };
        }
    }

    public static class Config {
        /**
         * These initialisers are the defaults for a fresh config; Gson calls the no-arg
         * constructor before filling fields, so keys absent from the file keep them.
         */
        public String  username         = "Gracz";
        public int     ramMb            = 4096;
        public String  resolution       = "1280x720";
        public String  authMode         = "OFFLINE";
        public String  lastToken        = "";
        public String  lastRefreshToken = "";
        public long    tokenExpiresAt   = 0;
        public String  lastUuid         = "";
        public String  accentColor      = "#a855f7";
        public boolean discordRpc       = true;
        public boolean showSnapshots    = false;
        public String  launchBehavior   = "NOTHING";
        public String  language         = "pl";
        public String  theme            = "black";
        public String  selectedInstallationName = "";
        public String  offlineSkinPath  = "";
        public String  offlineSkinModel = "classic";
        public List<Installation> installations = new ArrayList<>();
        public List<AccountEntry> accounts = new ArrayList<>();
        public List<String> modFolders  = new ArrayList<>();
        public String  jvmArgs          = null;  // null = domyślne
        /**
         * Boxed so an explicit null in the file can be detected; loadConfig resets it to true.
         */
        public Boolean showParticles    = true;  // animated background particles
        // Quick join
        public String  quickJoinHost    = null;
        public String  quickJoinPort    = "25565";
        public boolean lumaClientEnabled         = true; // globally enable/disable LumaClient integration
        public boolean clientPerformanceBoost    = true;
        public boolean clientFpsCps              = true;
        public boolean clientKeystrokes          = true;
        public boolean clientArmorHud            = true;
        public boolean clientZoom                = true;
        public boolean clientFullbright          = true;
        public boolean clientToggleSprint        = true;
        public boolean clientCoordinates         = true;

        public Config() {
            // This also runs when Gson creates the object during loading, so a file listing
            // installations replaces this default list. An empty array in the file leaves the list
            // empty until loadConfig adds a default.
            if (installations.isEmpty()) installations.add(new Installation());
            normalizeModFolders(this);
        }

        // PropertyChangeSupport for reactive UI
        private transient PropertyChangeSupport pcs;
        /**
         * The field is transient so it stays out of the JSON; since Gson leaves it unset, it is
         * created on first use.
         */
        private PropertyChangeSupport pcs() {
            if (pcs == null) pcs = new PropertyChangeSupport(this);
            return pcs;
        }
        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs().addPropertyChangeListener(l);
        }
        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs().removePropertyChangeListener(l);
        }
        public void setAccentColor(String hex) {
            String old = accentColor;
            // Null or blank falls back to the default accent. PropertyChangeSupport sends no event
            // when the old and new values are equal, such as when the same hex is set twice.
            accentColor = hex != null && !hex.isBlank() ? hex : "#a855f7";
            pcs().firePropertyChange("accentColor", old, accentColor);
        }
    }

    /* ═══════════════ PERSISTENCE ═══════════════ */

    public static Config loadConfig() {
        try {
            // A missing file, a file Gson parses to null such as an empty one, or any exception
            // all end with a fresh default Config.
            if (Files.exists(CONFIG_FILE)) {
                try (Reader r = new FileReader(CONFIG_FILE.toFile())) {
                    Config c = GSON.fromJson(r, Config.class);
                    if (c != null) {
                        if (c.installations == null) c.installations = new ArrayList<>();
                        if (c.accounts      == null) c.accounts      = new ArrayList<>();
                        if (c.modFolders    == null) c.modFolders    = new ArrayList<>();
                        if (c.accentColor   == null) c.accentColor   = "#a855f7";
                        if (c.lastToken        == null) c.lastToken        = "";
                        if (c.lastRefreshToken == null) c.lastRefreshToken = "";
                        if (c.lastUuid         == null) c.lastUuid         = "";
                        if (c.selectedInstallationName == null) c.selectedInstallationName = "";
                        // Any language other than en, including null, becomes pl.
                        if (!"en".equalsIgnoreCase(c.language)) c.language = "pl";
                        c.theme = UiTheme.normalize(c.theme);
                        if (c.showParticles == null) c.showParticles = true;
                        if (c.quickJoinPort  == null) c.quickJoinPort  = "25565";
                        // Ensure at least one installation exists
                        if (c.installations.isEmpty()) c.installations.add(new Installation());
                        for (AccountEntry acc : c.accounts) {
                            if (acc.refreshToken == null) acc.refreshToken = "";
                        }
                        // Runs last so an installation added just above also gets a folder.
                        normalizeModFolders(c);
                        return c;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Config load error: " + e.getMessage());
        }
        return new Config();
    }

    /**
     * This overwrites the whole file. Errors are only printed, so callers are not told that a save
     * failed.
     */
    public static void saveConfig(Config cfg) {
        try {
            Files.createDirectories(GAME_DIR);
            try (Writer w = new FileWriter(CONFIG_FILE.toFile())) {
                GSON.toJson(cfg, w);
            }
        } catch (Exception e) {
            System.err.println("Config save error: " + e.getMessage());
        }
    }

    /**
     * Gives each installation a folder, using its name and then Domyślne, and adds each distinct
     * folder to modFolders; existing entries stay. Example: Luma Main with no folder and Test with
     * folder Mods give [Luma Main, Mods].
     */
    public static void normalizeModFolders(Config cfg) {
        if (cfg.modFolders == null) cfg.modFolders = new ArrayList<>();
        if (cfg.installations == null) cfg.installations = new ArrayList<>();
        for (Installation install : cfg.installations) {
            if (install.modFolder == null || install.modFolder.isBlank()) {
                install.modFolder = install.name != null && !install.name.isBlank() ? install.name : "Domyślne";
            }
            if (!cfg.modFolders.contains(install.modFolder)) {
                cfg.modFolders.add(install.modFolder);
            }
        }
        // The list can only still be empty here when there are no installations and no stored
        // folders.
        if (cfg.modFolders.isEmpty()) {
            cfg.modFolders.add("Domyślne");
        }
    }
}
