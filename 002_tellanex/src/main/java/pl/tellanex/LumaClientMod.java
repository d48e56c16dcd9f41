/*
 * Holds the client's settings and runtime HUD state as public static fields that other code reads
 * and writes directly. Each setting is loaded once, when the class initialises, from a per-user
 * java.util.prefs node, using the default given beside its key. The save helpers write positions
 * back under the same keys after they change. Mouse clicks go into two 20-slot timestamp rings,
 * from which clicks per second are recounted. Two colour helpers resolve an accent colour from a
 * system property, a JSON file or the preferences, and interpolate ARGB colours.
 */
package pl.tellanex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import net.fabricmc.api.ClientModInitializer;

public class LumaClientMod implements ClientModInitializer {
    /**
     * Per-user preferences node keyed by this class's package; every field below reads it only
     * during class initialisation.
     */
    public static final Preferences P = Preferences.userNodeForPackage(LumaClientMod.class);

    // ── HUD FPS ────────────────────────────────────────────────────────
    public static boolean hudVisible   = P.getBoolean("hud.show", true);
    public static float   hudX         = P.getFloat("hud.x", 4f);
    public static float   hudY         = P.getFloat("hud.y", 4f);
    public static float   hudAlpha     = P.getFloat("hud.alpha", 0.75f);
    public static int     hudScale     = P.getInt("hud.scale", 1);
    public static boolean useGradient  = P.getBoolean("hud.gradient", true);
    public static int     bgR          = P.getInt("hud.bgR", 10);
    public static int     bgG          = P.getInt("hud.bgG", 10);
    public static int     bgB          = P.getInt("hud.bgB", 14);
    public static boolean hudDragging  = false;
    public static int     hudDragOffX, hudDragOffY;

    // ── Freelook ────────────────────────────────────────────────────────
    public static boolean freelookEnabled  = P.getBoolean("freelook.enabled", true);
    public static boolean freelookActive   = false;
    public static float   flYaw, flPitch;
    public static float   flPlayerYaw, flPlayerPitch;
    public static float   flSensitivity    = P.getFloat("freelook.sensitivity", 0.15f);

    // ── Zoom ─────────────────────────────────────────────────────────────
    public static boolean zoomEnabled  = P.getBoolean("zoom.enabled", true);
    public static boolean zoomActive   = false;
    public static float   zoomFov      = P.getFloat("zoom.fov", 30f);

    // ── Keystrokes ───────────────────────────────────────────────────────
    public static boolean keystrokesEnabled = P.getBoolean("keystrokes.enabled", true);
    public static float   keystrokesX = P.getFloat("keystrokes.x", 10f);
    public static float   keystrokesY = P.getFloat("keystrokes.y", -1f); // -1 = bottom-left auto

    // ── Armor HUD ────────────────────────────────────────────────────────
    public static boolean armorHudEnabled  = P.getBoolean("armorhud.enabled", true);
    public static boolean potionHudEnabled = P.getBoolean("potionhud.enabled", true);
    public static float   armorHudX = P.getFloat("armorhud.x", -1f); // -1 = bottom right
    public static float   armorHudY = P.getFloat("armorhud.y", -1f);
    public static float   potionHudX = P.getFloat("potionhud.x", -1f);
    public static float   potionHudY = P.getFloat("potionhud.y", -1f);

    // ── Coords HUD ───────────────────────────────────────────────────────
    public static boolean coordsHudEnabled = P.getBoolean("coords.enabled", true);
    public static float   coordsX = P.getFloat("coords.x", 6f);
    public static float   coordsY = P.getFloat("coords.y", 30f);

    // ── Combo Counter ────────────────────────────────────────────────────
    public static boolean comboHudEnabled  = P.getBoolean("combo.enabled", true);

    // ── Toggle Sprint ────────────────────────────────────────────────────
    public static boolean toggleSprintEnabled = P.getBoolean("togglesprint.enabled", true);

    // ── Custom Title Screen ──────────────────────────────────────────────
    public static boolean customTitleScreenEnabled = P.getBoolean("customtitle.enabled", true);

    // ── Cape ─────────────────────────────────────────────────────────────
    public static boolean eryczusCapeEnabled = P.getBoolean("aurora.cape", true);

    // ── Custom Crosshair ─────────────────────────────────────────────────
    public static boolean crosshairEnabled   = P.getBoolean("crosshair.enabled", false);
    /**
     * Packed ARGB; the default 0xFFFFFFFF is opaque white.
     */
    public static int     crosshairColor     = P.getInt("crosshair.color", 0xFFFFFFFF);
    public static int     crosshairSize      = P.getInt("crosshair.size", 5);
    public static int     crosshairThickness = P.getInt("crosshair.thickness", 1);
    public static int     crosshairGap       = P.getInt("crosshair.gap", 2);
    public static boolean crosshairDot       = P.getBoolean("crosshair.dot", true);

    // ── Runtime ──────────────────────────────────────────────────────────
    public static int     fps          = 0;
    public static boolean wasRShift    = false;
    /**
     * Ring buffers of the last 20 press times in milliseconds. A slot still at 0 has never been
     * written and is skipped by updateCps, and the ring size caps the counted rate at 20 per
     * second.
     */
    private static final long[] LMB    = new long[20];
    private static final long[] RMB    = new long[20];
    /**
     * Next write positions, taken modulo 20 at each record, so once a ring is full the oldest
     * timestamp is overwritten.
     */
    private static int li = 0, ri = 0;
    public static int lmbCps = 0, rmbCps = 0;

    /**
     * Empty because all state is set up by the static field initialisers above.
     */
    @Override public void onInitializeClient() {}

    // Save helpers
    public static void saveHudPos()    { P.putFloat("hud.x",          hudX);    P.putFloat("hud.y",          hudY); }
    public static void saveKsPos()     { P.putFloat("keystrokes.x",   keystrokesX); P.putFloat("keystrokes.y", keystrokesY); }
    public static void saveArmorPos()  { P.putFloat("armorhud.x",     armorHudX);   P.putFloat("armorhud.y",   armorHudY); }
    public static void savePotionPos() { P.putFloat("potionhud.x",    potionHudX);  P.putFloat("potionhud.y",  potionHudY); }
    public static void saveCoordsPos() { P.putFloat("coords.x",       coordsX);     P.putFloat("coords.y",     coordsY); }

    // CPS
    public static void recordLmb() { LMB[li++ % 20] = System.currentTimeMillis(); updateCps(); }
    public static void recordRmb() { RMB[ri++ % 20] = System.currentTimeMillis(); updateCps(); }
    /**
     * Counts, in each ring, the timestamps no more than 1000 ms old; e.g. clicks at now-200,
     * now-900 and now-1200 give 2. Both counts are refreshed together, so calling this without a
     * new click lets old clicks age out.
     */
    public static void updateCps() {
        long now = System.currentTimeMillis();
        int l = 0, r = 0;
        for (long t : LMB) if (t > 0 && now - t <= 1000) l++;
        for (long t : RMB) if (t > 0 && now - t <= 1000) r++;
        lmbCps = l; rmbCps = r;
    }

    /**
     * Resolves the accent colour in this order: the lumaclient.accent system property, then an
     * accentColor string in ~/.luma/config.json, then the accent preference with default BB86FC.
     * Any parse or I/O exception returns that same default, 0xFFBB86FC.
     */
    public static int getAccentColor() {
        try {
            String prop = System.getProperty("lumaclient.accent");
            // A leading # is stripped and the hex is parsed as a long, so eight-digit values do
            // not overflow. The int cast keeps the low 32 bits and the OR forces full alpha; e.g.
            // "#BB86FC" becomes 0xFFBB86FC.
            if (prop != null && !prop.isBlank()) return 0xFF000000 | (int)Long.parseLong(prop.replace("#", ""), 16);
            
            Path cfgPath = java.nio.file.Path.of(System.getProperty("user.home"), ".luma", "config.json");
            if (java.nio.file.Files.exists(cfgPath)) {
                String content = java.nio.file.Files.readString(cfgPath);
                // Plain text search rather than a JSON parse: 14 is the length of the
                // "accentColor": key, and the value is taken between the next two double quotes,
                // so only a quoted string value is found.
                int idx = content.indexOf("\"accentColor\":");
                if (idx != -1) {
                    int start = content.indexOf("\"", idx + 14);
                    int end = content.indexOf("\"", start + 1);
                    if (start != -1 && end != -1) {
                        String hex = content.substring(start + 1, end).replace("#", "").trim();
                        return 0xFF000000 | (int)Long.parseLong(hex, 16);
                    }
                }
            }
            // Fallback to preferences if JSON is not found or parsed
            return 0xFF000000 | (int)Long.parseLong(P.get("accent", "BB86FC").replace("#", ""), 16); 
        } catch (Exception e) { return 0xFFBB86FC; }
    }

    /**
     * Linearly interpolates each ARGB channel from a to b, with t clamped to 0..1 and each channel
     * truncated. For example, blend(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF7F7F7F, because
     * 255*0.5 = 127.5 truncates to 127.
     */
    public static int blend(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        int aA = (a>>24)&0xFF, aR = (a>>16)&0xFF, aG = (a>>8)&0xFF, aB = a&0xFF;
        int bA = (b>>24)&0xFF, bR = (b>>16)&0xFF, bG = (b>>8)&0xFF, bB = b&0xFF;
        return ((int)(aA+(bA-aA)*t)<<24)|((int)(aR+(bR-aR)*t)<<16)|((int)(aG+(bG-aG)*t)<<8)|(int)(aB+(bB-aB)*t);
    }
}
