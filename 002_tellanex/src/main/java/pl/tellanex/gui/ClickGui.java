/*
 * Draws and runs a movable configuration window: a fixed-width sidebar of navigation entries on
 * the left, and a content column that shows a filterable grid of mod cards, a settings page for
 * one mod, or one of several mostly static info panels. All view state lives in instance fields:
 * the active sidebar entry, the category filter, the search text and its focus, the mod whose
 * details are open, and the window position with its drag offsets. The render pass picks the view
 * from detailMod first and activeSidebar second. The click handler recomputes the render code's
 * geometry instead of storing hit boxes, so a moved or resized element must be changed in both
 * places. Each ModItem and ModSetting carries a getter/setter pair, so toggles act directly on
 * LumaClientMod's fields or on LumaClientMod.P.
 */
package pl.tellanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

import pl.tellanex.LumaClientMod;

/**
 * Every position below is an absolute screen coordinate, recomputed each frame from winX, winY,
 * winW, winH and SIDEBAR_W, so moving the window only needs those fields to change.
 */
public class ClickGui extends class_437 {

    // Palette
    private static final int COLOR_OVERLAY = 0x77000000;    // dark screen overlay
    private static final int COLOR_BG = 0xF00B101B;        // main window background
    private static final int COLOR_SIDEBAR = 0xF60E1422;   // sidebar panel
    private static final int COLOR_CARD = 0xE8131A29;      // card background
    private static final int COLOR_CARD_HOV = 0xF01A2438;   // hover card
    private static final int COLOR_BORDER = 0x442C3A54;    // border stroke
    private static final int COLOR_BORDER_LT = 0x9938BDF8;  // hovered border
    private static final int COLOR_TEXT_WH = 0xFFFFFFFF;   // white
    private static final int COLOR_TEXT_DIM = 0xFF94A3B8;  // dimmed text
    private static final int COLOR_TEXT_MUT = 0xFF64748B;  // muted text
    private static final int COLOR_ACCENT = 0xFF2563EB;    // accent blue
    private static final int COLOR_ACCENT_HOV = 0xFF3B82F6;  // bright blue hover
    private static final int COLOR_PILL_OFF = 0xFF182236;   // inactive pill switch
    private static final int COLOR_DOT = 0xFF38BDF8;       // status dot

    /**
     * Starting size, used until method_25426 runs; it then becomes the upper bound, because
     * method_25426 shrinks the size to fit field_22789 and field_22790.
     */
    private int winW = 540;
    private int winH = 330;
    /**
     * The content column starts at winX + SIDEBAR_W and is winW - SIDEBAR_W wide; the render pass
     * and the click handler both derive their content geometry from this constant.
     */
    private static final int SIDEBAR_W = 125;

    /**
     * Top-left corner of the window; method_25426 sets it by centring, and the drag handler
     * overwrites it while dragging is true.
     */
    private int winX, winY;
    /**
     * Set only when a press lands on the top 26-pixel strip of the window in the Mods grid view;
     * cleared on any release.
     */
    private boolean dragging;
    /**
     * Distance from the window corner to the grab point, kept so the window does not jump to put
     * its corner under the pointer when a drag starts.
     */
    private int dragOffX, dragOffY;

    // Navigation states
    private String activeSidebar = "Mods";
    /**
     * Must equal one of the filter pill labels; getFilteredMods treats "All mods" and "Other"
     * specially and compares every other value with each mod's category.
     */
    private String activeFilter = "All mods";
    /**
     * Never null; only the character and key handlers change it, and the clear-search button
     * resets it to empty.
     */
    private String searchQuery = "";
    /**
     * While true, printable characters go to searchQuery, Backspace edits it, and Right Shift no
     * longer closes the window.
     */
    private boolean searchFocused = false;

    // Mod Configuration Details State
    private ModItem detailMod = null;
    /**
     * Reset to "General" whenever a card opens the details page; the render pass uses it only to
     * choose which sub-tab pill is highlighted.
     */
    private String detailSubTab = "General"; // "General", "Visuals", "Colors", "Keybinds"

    /**
     * List order is display order: the grid draws the first eight mods that pass the filter, in
     * the order registerMods adds them.
     */
    private final java.util.List<ModItem> mods = new ArrayList<>();
    /**
     * Refilled by ensureDetailSettings on every frame that draws the details page; the click
     * handler reads whatever that frame left here.
     */
    private final java.util.List<ModSetting> detailSettings = new ArrayList<>();

    /**
     * The mod list is built once per instance, so a new instance is needed to pick up changes to
     * registerMods.
     */
    public ClickGui() {
        super(class_2561.method_43470("LumaClient"));
        registerMods();
    }

    /**
     * Clearing first keeps the list free of duplicates if this runs again on the same instance.
     */
    private void registerMods() {
        mods.clear();
        // Argument order is id, title, category, author, description, icon id, getter, setter; the
        // second argument to getBoolean is the value used when the key has never been written, so
        // this mod starts enabled.
        mods.add(new ModItem("Chatting", "Chatting", "Quality of Life", "polyfrost", "Enhanced in-game chat formatting, timestamps and smooth scrolling.", "chat", () -> LumaClientMod.P.getBoolean("chatting.enabled", true), v -> LumaClientMod.P.putBoolean("chatting.enabled", v)));
        mods.add(new ModItem("CrashPatch", "CrashPatch", "Quality of Life", "polyfrost", "Automatic exception recovery and crash prevention.", "shield", () -> LumaClientMod.P.getBoolean("crashpatch.enabled", true), v -> LumaClientMod.P.putBoolean("crashpatch.enabled", v)));
        mods.add(new ModItem("OverflowAnimations", "OverflowAnimations", "Visuals", "polyfrost", "Old 1.7 / 1.8 sword blocking and eating animations in modern Minecraft.", "anim", () -> LumaClientMod.P.getBoolean("animations.enabled", true), v -> LumaClientMod.P.putBoolean("animations.enabled", v)));
        mods.add(new ModItem("DamageTint", "DamageTint", "Combat", "polyfrost", "Dynamic cinematic red vignette flash when taking damage.", "heart", () -> LumaClientMod.P.getBoolean("damagetint.enabled", true), v -> LumaClientMod.P.putBoolean("damagetint.enabled", v)));
        mods.add(new ModItem("PolyBlur", "PolyBlur", "Visuals", "polyfrost", "Smooth cinematographic motion blur effect based on camera velocity.", "sprint", () -> LumaClientMod.P.getBoolean("polyblur.enabled", true), v -> LumaClientMod.P.putBoolean("polyblur.enabled", v)));
        mods.add(new ModItem("PolyTime", "PolyTime", "Visuals", "polyfrost", "Custom client-side world time changer without changing server time.", "clock", () -> LumaClientMod.P.getBoolean("polytime.enabled", true), v -> LumaClientMod.P.putBoolean("polytime.enabled", v)));
        // Unlike most entries here, PolyWeather and PolyHitbox default to false, so they start
        // disabled until switched on.
        mods.add(new ModItem("PolyWeather", "PolyWeather", "Visuals", "polyfrost", "Client-side weather control to disable rain and thunderstorms.", "rain", () -> LumaClientMod.P.getBoolean("polyweather.enabled", false), v -> LumaClientMod.P.putBoolean("polyweather.enabled", v)));
        mods.add(new ModItem("PolyHitbox", "PolyHitbox", "Combat", "polyfrost", "Customizable 3D hitboxes rendering with individual entity toggles.", "hitbox", () -> LumaClientMod.P.getBoolean("polyhitbox.enabled", false), v -> LumaClientMod.P.putBoolean("polyhitbox.enabled", v)));
        // Entries like this read a static field of LumaClientMod instead of calling P.getBoolean,
        // and their setter writes both the field and the P key, so the two stay equal only while
        // changes go through this setter.
        mods.add(new ModItem("Keystrokes", "Keystrokes", "HUD", "Luma", "Aesthetic translucent WASD + spacebar with built-in CPS click counters.", "keystrokes", () -> LumaClientMod.keystrokesEnabled, v -> { LumaClientMod.keystrokesEnabled = v; LumaClientMod.P.putBoolean("keystrokes.enabled", v); }));
        // The id ("FPS Boost") differs from the title shown on the card ("FPS Booster");
        // ensureDetailSettings builds keys from the id, for example "FPS Boost.f1".
        mods.add(new ModItem("FPS Boost", "FPS Booster", "Performance", "CaffeineMC", "Full Sodium, Lithium, FerriteCore & ImmediatelyFast acceleration.", "fps", () -> LumaClientMod.P.getBoolean("fpsboost.enabled", true), v -> LumaClientMod.P.putBoolean("fpsboost.enabled", v)));
        mods.add(new ModItem("Coords HUD", "Coordinates HUD", "HUD", "Luma", "Compact XYZ coordinates, biome, facing direction and speedometer.", "coords", () -> LumaClientMod.coordsHudEnabled, v -> { LumaClientMod.coordsHudEnabled = v; LumaClientMod.P.putBoolean("coords.enabled", v); }));
        mods.add(new ModItem("Armor HUD", "Armor & Item Status", "HUD", "Luma", "Equipped armor durability and held items preview overlay.", "armor", () -> LumaClientMod.armorHudEnabled, v -> { LumaClientMod.armorHudEnabled = v; LumaClientMod.P.putBoolean("armorhud.enabled", v); }));
        mods.add(new ModItem("Potion HUD", "Active Potions Display", "HUD", "Luma", "Active status effects list with icons and countdown timers.", "potion", () -> LumaClientMod.potionHudEnabled, v -> { LumaClientMod.potionHudEnabled = v; LumaClientMod.P.putBoolean("potionhud.enabled", v); }));
        mods.add(new ModItem("Smooth Zoom", "Cinematic Zoom (C)", "Quality of Life", "Luma", "Smooth OptiFine-style zoom on C key with mouse wheel magnification.", "zoom", () -> LumaClientMod.zoomEnabled, v -> { LumaClientMod.zoomEnabled = v; LumaClientMod.P.putBoolean("zoom.enabled", v); }));
        mods.add(new ModItem("Toggle Sprint", "Toggle Sprint / Sneak", "Combat", "Luma", "Permanent sprint and sneak without holding down movement keys.", "sprint", () -> LumaClientMod.toggleSprintEnabled, v -> { LumaClientMod.toggleSprintEnabled = v; LumaClientMod.P.putBoolean("togglesprint.enabled", v); }));
        mods.add(new ModItem("Freelook", "Freelook 360° (Alt)", "Quality of Life", "Luma", "Smooth 360° third-person perspective rotation while moving forward.", "freelook", () -> LumaClientMod.freelookEnabled, v -> { LumaClientMod.freelookEnabled = v; LumaClientMod.P.putBoolean("freelook.enabled", v); }));
        mods.add(new ModItem("Combo Counter", "Reach & Combo Counter", "Combat", "Luma", "Real-time PvP hit distance (reach) and consecutive combo counter.", "combo", () -> LumaClientMod.comboHudEnabled, v -> { LumaClientMod.comboHudEnabled = v; LumaClientMod.P.putBoolean("combo.enabled", v); }));
        mods.add(new ModItem("Crosshair", "Custom Crosshair", "Visuals", "Luma", "Clean configurable crosshair overlay with customizable center dot.", "crosshair", () -> LumaClientMod.crosshairEnabled, v -> { LumaClientMod.crosshairEnabled = v; LumaClientMod.P.putBoolean("crosshair.enabled", v); }));
    }

    @Override
    protected void method_25426() {
        // Runs before the window is sized; both init calls come first, so the fonts and renderers
        // are set up before any draw call in the render pass.
        LumaFont.init();
        LumaRender.init();
        // Keeps a 10-pixel margin on each side when the available area is small; for example, a
        // field_22789 of 427 gives winW = min(407, 540) = 407.
        winW = Math.min(this.field_22789 - 20, 540);
        winH = Math.min(this.field_22790 - 20, 330);
        // Centres the window; with field_22789 = 427 and winW = 407, winX = 10. Running this again
        // discards any position set by dragging.
        winX = (this.field_22789 - winW) / 2;
        winY = (this.field_22790 - winH) / 2;
    }

    private void playClick() {
        // Called just before each state change in the click handler, so every accepted click gives
        // the same audible feedback.
        class_310.method_1551().method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Fills the whole area behind the window first, so the window and its contents are drawn
        // over a darkened background.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_OVERLAY);

        // Draw clean main window container
        LumaRender.drawSmoothRect(ctx, winX, winY, winW, winH, 10f, COLOR_BG);
        LumaRender.drawSmoothBorder(ctx, winX, winY, winW, winH, 10f, COLOR_BORDER);

        // Sidebar background panel
        renderSidebar(ctx, mx, my);

        // Main Content Column
        int mainX = winX + SIDEBAR_W;
        // mainX + mainW equals winX + winW, so the right edge of the content column is the right
        // edge of the window.
        int mainW = winW - SIDEBAR_W;

        // An open details page takes priority over the sidebar selection; activeSidebar keeps its
        // value underneath and becomes visible again once detailMod is cleared.
        if (detailMod != null) {
            renderModDetails(ctx, mainX, winY, mainW, winH, mx, my);
        } else {
            switch (activeSidebar) {
                case "Preferences" -> renderPreferences(ctx, mainX, winY, mainW, winH, mx, my);
                case "Themes" -> renderThemes(ctx, mainX, winY, mainW, winH, mx, my);
                case "Cosmetics" -> renderCosmetics(ctx, mainX, winY, mainW, winH, mx, my);
                case "Keybinds" -> renderKeybinds(ctx, mainX, winY, mainW, winH, mx, my);
                case "Profiles" -> renderProfiles(ctx, mainX, winY, mainW, winH, mx, my);
                // The sidebar stores "Feedback BETA" for the Feedback entry, and both that value
                // and "Changelog" share one panel.
                case "Changelog", "Feedback BETA" -> renderChangelog(ctx, mainX, winY, mainW, winH, mx, my);
                // "Mods" and any unrecognised value fall through to the mod grid.
                default -> renderMainGrid(ctx, mainX, winY, mainW, winH, mx, my);
            }
        }

        // The base implementation runs after the custom drawing.
        super.method_25394(ctx, mx, my, delta);
    }

    private void renderSidebar(class_332 ctx, int mx, int my) {
        // The sidebar spans the full window height at the window's left edge, so it moves with the
        // window when dragged.
        int sx = winX, sy = winY, sw = SIDEBAR_W, sh = winH;
        LumaRender.drawSmoothRect(ctx, sx, sy, sw, sh, 10f, COLOR_SIDEBAR);
        // Right vertical splitter
        ctx.method_25294(sx + sw - 1, sy, sx + sw, sy + sh, COLOR_BORDER);

        // 1. Title area
        int hx = sx + 12, hy = sy + 12;
        // Vibrant blue little dot
        LumaRender.drawSmoothDot(ctx, hx + 5, hy + 6, 4f, COLOR_ACCENT_HOV);
        LumaFont.drawBold(ctx, "LUMA CLIENT", hx + 13, hy, COLOR_ACCENT_HOV);

        // Custom Actions row: Edit HUD and Global Search
        int ay = sy + 32;
        // Action rows sit at ay and ay + 18 and are 16 pixels tall; the click handler uses the
        // same two bands. Edit HUD is never drawn as active.
        renderSidebarAction(ctx, sx + 8, ay, sw - 16, "edithud", "Edit HUD", mx, my, false);
        // Drawn in the accent colour while searchFocused is true, whichever view is showing.
        renderSidebarAction(ctx, sx + 8, ay + 18, sw - 16, "search", "Global Search", mx, my, searchFocused);

        // 2. Categories section
        int s1y = ay + 42;
        // Section layout: s1y = winY + 74, entries at offsets 11, 29 and 47 (18-pixel step, 16
        // pixels tall), and each following section starts 69 pixels lower; method_25402 repeats
        // these numbers, so change them there too.
        LumaFont.draw(ctx, "MODS & OPTIONS", sx + 12, s1y, COLOR_TEXT_MUT);
        // Mods is highlighted only when no details page is open, even though activeSidebar still
        // reads "Mods" while one is.
        renderSidebarNavItem(ctx, sx + 6, s1y + 11, sw - 12, "mods", "Mods", mx, my, "Mods".equals(activeSidebar) && detailMod == null);
        renderSidebarNavItem(ctx, sx + 6, s1y + 29, sw - 12, "profiles", "Profiles", mx, my, "Profiles".equals(activeSidebar));
        renderSidebarNavItem(ctx, sx + 6, s1y + 47, sw - 12, "keybinds", "Keybinds", mx, my, "Keybinds".equals(activeSidebar));

        // 3. Appearance section
        int s2y = s1y + 69;
        LumaFont.draw(ctx, "PERSONALIZATION", sx + 12, s2y, COLOR_TEXT_MUT);
        renderSidebarNavItem(ctx, sx + 6, s2y + 11, sw - 12, "themes", "Themes", mx, my, "Themes".equals(activeSidebar));
        renderSidebarNavItem(ctx, sx + 6, s2y + 29, sw - 12, "cosmetics", "Cosmetics", mx, my, "Cosmetics".equals(activeSidebar));
        renderSidebarNavItem(ctx, sx + 6, s2y + 47, sw - 12, "preferences", "Preferences", mx, my, "Preferences".equals(activeSidebar));

        // 4. Support / Updates section
        int s3y = s2y + 69;
        LumaFont.draw(ctx, "LUMA CLIENT", sx + 12, s3y, COLOR_TEXT_MUT);
        renderSidebarNavItem(ctx, sx + 6, s3y + 11, sw - 12, "changelog", "Changelog", mx, my, "Changelog".equals(activeSidebar));
        // The label is "Feedback" but selection is compared against "Feedback BETA", which is the
        // value the click handler stores.
        renderSidebarNavItem(ctx, sx + 6, s3y + 29, sw - 12, "feedback", "Feedback", mx, my, "Feedback BETA".equals(activeSidebar));

        // 5. Sidebar footer / user account details
        int uy = sy + sh - 34;
        // A one-pixel divider 5 pixels above the footer, whose top uy is 34 pixels above the
        // sidebar bottom.
        ctx.method_25294(sx + 8, uy - 5, sx + sw - 8, uy - 4, COLOR_BORDER);
        int avX = sx + 10, avY = uy;
        // User avatar
        LumaRender.drawSmoothRect(ctx, avX, avY, 20, 20, 4f, COLOR_ACCENT_HOV);
        ctx.method_25294(avX + 3, avY + 3, avX + 17, avY + 17, 0xFFD97706);
        
        // Falls back to "demo_player" when field_22787 or its method_1548() result is null, so the
        // footer always has a name to draw.
        String user = this.field_22787 != null && this.field_22787.method_1548() != null ? this.field_22787.method_1548().method_1676() : "demo_player";
        // Names longer than nine characters keep their first eight plus an ellipsis; for example,
        // "abcdefghij" (10) becomes "abcdefgh…", while a nine-character name is drawn whole.
        if (user.length() > 9) user = user.substring(0, 8) + "…";
        LumaFont.drawBold(ctx, user, avX + 24, avY + 1, COLOR_TEXT_WH);
        // Fixed text; it does not come from the running environment.
        LumaFont.draw(ctx, "Fabric 1.21.4", avX + 24, avY + 10, COLOR_TEXT_MUT);
        
        // Notification bell icon
        int bellX = sx + sw - 18;
        LumaRender.drawIcon(ctx, "bell", bellX + 5, avY + 10, 11f, COLOR_TEXT_DIM);
        LumaRender.drawSmoothDot(ctx, bellX + 8, avY + 3, 2f, COLOR_DOT);
    }

    private void renderSidebarAction(class_332 ctx, int x, int y, int w, String iconId, String label, int mx, int my, boolean active) {
        // Bounds are inclusive, so the hover band is 17 pixels high (y to y + 16) across the whole
        // row width.
        boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + 16;
        // Active state outranks hover, and hover outranks the dimmed default.
        int color = active ? COLOR_ACCENT_HOV : hov ? COLOR_TEXT_WH : COLOR_TEXT_DIM;
        LumaRender.drawIcon(ctx, iconId, x + 7, y + 8, 11f, color);
        LumaFont.draw(ctx, label, x + 18, y + 2, color);
    }

    private void renderSidebarNavItem(class_332 ctx, int x, int y, int w, String iconId, String label, int mx, int my, boolean selected) {
        boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + 16;
        // A selected entry is always drawn filled with the accent colour and bold, whatever the
        // hover state.
        if (selected) {
            LumaRender.drawSmoothRect(ctx, x, y, w, 16, 6f, COLOR_ACCENT);
            LumaRender.drawIcon(ctx, iconId, x + 8, y + 8, 10f, COLOR_TEXT_WH);
            LumaFont.drawBold(ctx, label, x + 18, y + 2, COLOR_TEXT_WH);
        } else {
            if (hov) {
                LumaRender.drawSmoothRect(ctx, x, y, w, 16, 6f, 0x1EFFFFFF);
            }
            int color = hov ? COLOR_TEXT_WH : COLOR_TEXT_DIM;
            LumaRender.drawIcon(ctx, iconId, x + 8, y + 8, 10f, color);
            LumaFont.draw(ctx, label, x + 18, y + 2, color);
        }

        // BETA badge for Feedback
        if ("Feedback".equals(label)) {
            // The badge is matched on the label, not on the selection, so it appears whether or
            // not Feedback is selected; it is drawn after the row, 24 pixels from its right edge.
            LumaRender.drawSmoothRect(ctx, x + w - 24, y + 3, 20, 10, 4f, COLOR_ACCENT);
            LumaFont.drawBold(ctx, "BETA", x + w - 22, y + 2, COLOR_TEXT_WH);
        }
    }

    // =========================================================================
    // VIEW 1: MAIN MODS GRID
    // =========================================================================
    private void renderMainGrid(class_332 ctx, int gx, int gy, int gw, int gh, int mx, int my) {
        // Header row sits 10 pixels below the window top; method_25402 uses the same topY for the
        // close button and the search box.
        int topY = gy + 10;

        // Back arrow and title
        LumaRender.drawIcon(ctx, "arrow_left", gx + 18, topY + 8, 10f, COLOR_TEXT_MUT);
        LumaFont.drawBold(ctx, "Mods", gx + 30, topY + 2, COLOR_TEXT_WH);

        // Search Field (Right aligned)
        int searchW = 110, searchH = 17;
        // Right-aligned so that the box ends 24 pixels before the window edge, which leaves room
        // for the close icon starting at gx + gw - 16.
        int searchX = gx + gw - searchW - 24, searchY = topY;
        LumaRender.drawSmoothRect(ctx, searchX, searchY, searchW, searchH, 8f, 0xFF141926);
        LumaRender.drawSmoothBorder(ctx, searchX, searchY, searchW, searchH, 8f, searchFocused ? COLOR_ACCENT : COLOR_BORDER);
        
        LumaRender.drawIcon(ctx, "search", searchX + 9, searchY + 8, 9f, COLOR_TEXT_MUT);
        // Three cases: a typed query shows itself; an empty, focused box shows nothing; an empty,
        // unfocused box shows the placeholder in the muted colour.
        String sTxt = searchQuery.isEmpty() ? (searchFocused ? "" : "Search mods...") : searchQuery;
        LumaFont.draw(ctx, sTxt, searchX + 18, searchY + 3, searchQuery.isEmpty() ? COLOR_TEXT_MUT : COLOR_TEXT_WH);
        
        // Clear search button
        if (!searchQuery.isEmpty()) {
            // Shown only when there is text; the click handler's clear zone covers the last 12
            // pixels of the box.
            LumaRender.drawIcon(ctx, "close", searchX + searchW - 7, searchY + 8, 7f, COLOR_TEXT_MUT);
        }

        // Close window button
        int closeX = gx + gw - 16;
        // The drawn hover box is 12 by 12, while method_25402 accepts a slightly larger box, from
        // closeX - 2 to closeX + 14.
        boolean closeHov = mx >= closeX && mx <= closeX + 12 && my >= topY && my <= topY + 12;
        LumaRender.drawIcon(ctx, "close", closeX + 6, topY + 7, 9f, closeHov ? 0xFFEF4444 : COLOR_TEXT_MUT);

        // 2. Category filters row
        int filterY = topY + 22;
        // This list must stay identical to the one in method_25402, and its labels must match the
        // category strings passed in registerMods.
        String[] filters = {"All mods", "HUD", "Combat", "Quality of Life", "Performance", "Visuals", "Other"};
        int curFx = gx + 14;
        for (String f : filters) {
            // Each pill is its text width plus 12 pixels (6 pixels of padding per side); a
            // 40-pixel label gives a 52-pixel pill.
            float fw = LumaFont.getWidth(f) + 12;
            boolean isSel = f.equals(activeFilter);
            boolean hov = mx >= curFx && mx <= curFx + fw && my >= filterY && my <= filterY + 15;
            
            if (isSel) {
                LumaRender.drawSmoothRect(ctx, curFx, filterY, fw, 15, 7f, COLOR_ACCENT);
                LumaFont.draw(ctx, f, curFx + 6, filterY + 3, COLOR_TEXT_WH);
            } else {
                LumaRender.drawSmoothRect(ctx, curFx, filterY, fw, 15, 7f, hov ? 0x22FFFFFF : 0xFF121724);
                LumaRender.drawSmoothBorder(ctx, curFx, filterY, fw, 15, 7f, COLOR_BORDER);
                LumaFont.draw(ctx, f, curFx + 6, filterY + 3, hov ? COLOR_TEXT_WH : COLOR_TEXT_DIM);
            }
            // The pill's float position is truncated to int here; the click handler's compound
            // assignment truncates the same way, so the hit boxes line up with what is drawn.
            curFx += (int) (fw + 4);
        }

        // 3. Mods Card Grid
        int gridY = filterY + 22;
        // Four columns with 14-pixel outer margins and three 8-pixel gaps; with mainW = 415 this
        // gives (415 - 52) / 4 = 90 by integer division.
        int cardW = (gw - 28 - 24) / 4;
        // Two rows fill the height below the filters with a 16-pixel bottom allowance; with winH =
        // 330 and gridY 54 pixels below the top, this gives (330 - 54 - 16) / 2 = 130.
        int cardH = (gh - (gridY - gy) - 16) / 2;

        List<ModItem> filtered = getFilteredMods();
        for (int i = 0; i < filtered.size(); i++) {
            // Matches after the eighth are neither drawn nor clickable, because the click handler
            // stops at the same count.
            if (i >= 8) break; // Display up to 2 rows of 4 cards
            ModItem mod = filtered.get(i);
            int col = i % 4;
            int row = i / 4;
            // Column step is cardW + 8 and row step is cardH + 8; with the numbers above, the
            // second row starts 138 pixels below gridY.
            int cx = gx + 14 + col * (cardW + 8);
            int cy = gridY + row * (cardH + 8);
            renderModCard(ctx, mod, cx, cy, cardW, cardH, mx, my);
        }
    }

    private java.util.List<ModItem> getFilteredMods() {
        java.util.List<ModItem> list = new ArrayList<>();
        // The query is lower-cased and trimmed once per call, so matching ignores case and outer
        // spaces; an empty query matches every mod.
        String q = searchQuery.toLowerCase().trim();
        for (ModItem m : mods) {
            // "All mods" accepts everything and a named filter compares categories ignoring case.
            // "Other" accepts any category except HUD and Combat, so a Visuals mod such as
            // PolyBlur appears under both Visuals and Other.
            boolean matchCat = "All mods".equals(activeFilter) || m.category.equalsIgnoreCase(activeFilter) || ("Other".equals(activeFilter) && !"HUD".equalsIgnoreCase(m.category) && !"Combat".equalsIgnoreCase(m.category));
            // Only the title and the description are searched; for example, "hud" matches
            // "Coordinates HUD" by its title, while a mod's id and category are never searched.
            boolean matchQuery = q.isEmpty() || m.title.toLowerCase().contains(q) || m.desc.toLowerCase().contains(q);
            if (matchCat && matchQuery) {
                list.add(m);
            }
        }
        return list;
    }

    private void renderModCard(class_332 ctx, ModItem mod, int x, int y, int w, int h, int mx, int my) {
        // Inclusive bounds on all four sides, like the click handler's whole-card test.
        boolean cardHov = mx >= x && mx <= x + w && my >= y && my <= y + h;
        // Calls the mod's getter once per frame and reuses the result for the dot, the icon colour
        // and the pill.
        boolean on = mod.isEnabled();

        // Render card background base
        LumaRender.drawSmoothRect(ctx, x, y, w, h, 8f, cardHov ? COLOR_CARD_HOV : COLOR_CARD);
        LumaRender.drawSmoothBorder(ctx, x, y, w, h, 8f, cardHov ? COLOR_BORDER_LT : COLOR_BORDER);

        // Active status dot
        if (on) {
            // The status dot is drawn only when the mod is on, 8 pixels in from the card's
            // top-right corner.
            LumaRender.drawSmoothDot(ctx, x + w - 8, y + 8, 2.5f, COLOR_DOT);
        }

        // Center Icon
        int iconCenterY = y + (h - 22) / 2;
        LumaRender.drawSmoothIcon(ctx, mod.iconId, x + w / 2f, iconCenterY, 28f, on ? COLOR_TEXT_WH : COLOR_TEXT_DIM);

        // Bottom toggle pill showing the mod title, accent-coloured when active
        int pillH = 16, pillY = y + h - pillH - 3, pillX = x + 3, pillW = w - 6;
        // The pill is inset 3 pixels from the sides and bottom of the card; method_25402 repeats
        // these numbers for its toggle hit box.
        boolean pillHov = mx >= pillX && mx <= pillX + pillW && my >= pillY && my <= pillY + pillH;
        // Four colours: the on state uses accent or bright accent when hovered, and the off state
        // uses the pill-off colour or a lighter shade when hovered.
        int pillColor = on ? (pillHov ? COLOR_ACCENT_HOV : COLOR_ACCENT) : (pillHov ? 0xFF222C3F : COLOR_PILL_OFF);

        LumaRender.drawSmoothRect(ctx, pillX, pillY, pillW, pillH, 6f, pillColor);
        String title = mod.title;
        float tw = LumaFont.getWidth(title);
        // Drops one trailing character at a time until the title plus "…" fits in pillW - 6,
        // stopping at three characters; with pillW = 84, a title wider than 78 pixels is
        // shortened.
        if (tw > pillW - 6) {
            while (title.length() > 3 && LumaFont.getWidth(title + "…") > pillW - 6) {
                title = title.substring(0, title.length() - 1);
            }
            title = title + "…";
        }
        LumaFont.drawCentered(ctx, title, pillX + pillW / 2f, pillY + 3, on ? COLOR_TEXT_WH : COLOR_TEXT_DIM);
    }

    // =========================================================================
    // VIEW 2: INDIVIDUAL MOD CONFIG DETAILS
    // =========================================================================
    private void renderModDetails(class_332 ctx, int gx, int gy, int gw, int gh, int mx, int my) {
        int topY = gy + 10;

        // Return Arrow, title and authored details row
        boolean backHov = mx >= gx + 12 && mx <= gx + 26 && my >= topY && my <= topY + 14;
        // The back-arrow hover band, gx + 12 to gx + 26 and topY to topY + 14, is the same
        // rectangle method_25402 treats as a back click.
        LumaRender.drawIcon(ctx, "arrow_left", gx + 18, topY + 8, 10f, backHov ? COLOR_ACCENT_HOV : COLOR_TEXT_WH);
        LumaFont.drawBold(ctx, detailMod.title, gx + 30, topY + 2, COLOR_TEXT_WH);
        // The author line starts 4 pixels past the bold title (30 + 4), so it follows titles of
        // any length.
        LumaFont.draw(ctx, "by " + detailMod.author, gx + 34 + LumaFont.getBoldWidth(detailMod.title), topY + 2, COLOR_TEXT_MUT);

        // Filter Sub-tabs (General, Visuals, Colors, Keybinds)
        int subY = topY + 20;
        // Must match the sub-tab list in method_25402, which uses the same widths to route clicks.
        String[] subTabs = {"General", "Visuals", "Colors", "Keybinds"};
        int curSx = gx + 14;
        for (String tab : subTabs) {
            float tw = LumaFont.getWidth(tab) + 12;
            boolean isSel = tab.equals(detailSubTab);
            boolean hov = mx >= curSx && mx <= curSx + tw && my >= subY && my <= subY + 15;

            if (isSel) {
                LumaRender.drawSmoothRect(ctx, curSx, subY, tw, 15, 6f, COLOR_ACCENT);
                LumaFont.draw(ctx, tab, curSx + 6, subY + 3, COLOR_TEXT_WH);
            } else {
                LumaRender.drawSmoothRect(ctx, curSx, subY, tw, 15, 6f, hov ? 0x22FFFFFF : 0xFF111724);
                LumaRender.drawSmoothBorder(ctx, curSx, subY, tw, 15, 6f, COLOR_BORDER);
                LumaFont.draw(ctx, tab, curSx + 6, subY + 3, hov ? COLOR_TEXT_WH : COLOR_TEXT_DIM);
            }
            // Compound assignment to an int truncates the float width, exactly as in the click
            // handler.
            curSx += (tw + 4);
        }

        // Settings List rendering
        int rowY = subY + 22;
        // Rows are the content width less the two 14-pixel margins, 30 pixels tall with a 5-pixel
        // gap, so each row takes 35 pixels; six rows end 257 pixels below the window top.
        int rowW = gw - 28;
        int rowH = 30;
        int gap = 5;
        // Rebuilt on every frame, so the settings always match the current detailMod; the click
        // handler depends on this list existing and being in this order.
        ensureDetailSettings(detailMod);

        for (int i = 0; i < detailSettings.size(); i++) {
            // At most six rows are drawn, and the click handler scans the same six.
            if (i >= 6) break;
            ModSetting set = detailSettings.get(i);
            int ry = rowY + i * (rowH + gap);

            LumaRender.drawSmoothRect(ctx, gx + 14, ry, rowW, rowH, 7f, 0xFF121824);
            LumaRender.drawSmoothBorder(ctx, gx + 14, ry, rowW, rowH, 7f, COLOR_BORDER);

            LumaFont.drawBold(ctx, set.title, gx + 22, ry + 5, COLOR_TEXT_WH);
            LumaFont.draw(ctx, set.desc, gx + 22, ry + 16, COLOR_TEXT_MUT);

            // Setting Toggle/Pill/Dropdown rendering on the right
            int ctrlX = gx + 14 + rowW - 85;
            // The right-side control area starts 85 pixels before the row's right edge and 8
            // pixels below its top.
            int ctrlY = ry + 8;

            switch (set.type) {
                case SWITCH -> {
                    // A SWITCH getter must yield a Boolean, or this cast throws.
                    boolean on = (boolean) set.getter.get();
                    // The switch is drawn at ctrlX + 26 and is 26 by 14 pixels, with the On/Off
                    // label to its left; the click handler's 55-pixel band covers both.
                    LumaRender.drawSmoothSwitch(ctx, ctrlX + 26, ctrlY, 26, 14, on);
                    LumaFont.draw(ctx, on ? "On" : "Off", ctrlX + 4, ctrlY + 3, on ? COLOR_TEXT_WH : COLOR_TEXT_MUT);
                }
                case SEGMENTED -> {
                    // A SEGMENTED setting must carry a String[] as options and an Integer index
                    // from its getter.
                    String[] opts = (String[]) set.options;
                    int sel = (int) set.getter.get();
                    // Placed 150 pixels before the row's right edge; with the fixed 145-pixel
                    // width it ends 5 pixels inside the row.
                    renderSegmentedPill(ctx, gx + 14 + rowW - 150, ctrlY - 2, opts, sel);
                }
                case DROPDOWN -> {
                    // Draws the getter's current string only; the options array is not consulted
                    // while drawing.
                    renderDropdown(ctx, ctrlX - 10, ctrlY - 2, 75, (String) set.getter.get());
                }
            }
        }
    }

    private void renderSegmentedPill(class_332 ctx, int x, int y, String[] options, int selected) {
        // The 145-pixel width is repeated as a literal in method_25402, so both must change
        // together.
        int totalW = 145, h = 16;
        LumaRender.drawSmoothRect(ctx, x, y, totalW, h, 5f, 0xFF0F1522);
        LumaRender.drawSmoothBorder(ctx, x, y, totalW, h, 5f, COLOR_BORDER);

        // Integer division: four options give 36-pixel segments, so the last one ends at x + 144.
        // An empty options array would throw an ArithmeticException here.
        int segW = totalW / options.length;
        for (int i = 0; i < options.length; i++) {
            int sx = x + i * segW;
            // An index outside the options range highlights no segment; only the labels are drawn.
            boolean isSel = i == selected;
            if (isSel) {
                LumaRender.drawSmoothRect(ctx, sx, y, segW, h, 5f, COLOR_ACCENT);
                LumaFont.drawCentered(ctx, options[i], sx + segW / 2f, y + 3, COLOR_TEXT_WH);
            } else {
                LumaFont.drawCentered(ctx, options[i], sx + segW / 2f, y + 3, COLOR_TEXT_MUT);
            }
        }
    }

    private void renderDropdown(class_332 ctx, int x, int y, int w, String text) {
        int h = 16;
        LumaRender.drawSmoothRect(ctx, x, y, w, h, 5f, 0xFF121824);
        LumaRender.drawSmoothBorder(ctx, x, y, w, h, 5f, COLOR_BORDER);
        // The current value is left-aligned and a caret glyph sits 12 pixels from the right edge.
        LumaFont.draw(ctx, text, x + 6, y + 3, COLOR_TEXT_DIM);
        LumaFont.draw(ctx, "⌄", x + w - 12, y + 2, COLOR_TEXT_MUT);
    }

    private void ensureDetailSettings(ModItem mod) {
        // Cleared first so that the per-frame rebuild never accumulates rows; the order of the
        // adds below is the on-screen and click order.
        detailSettings.clear();
        // Generic per-mod settings, stored under the mod id
        detailSettings.add(new ModSetting("Enabled", "Enable " + mod.title.toLowerCase() + " rendering and module hooks.", SettingType.SWITCH, null, mod::isEnabled, v -> mod.setEnabled((boolean)v)));
        // Keys are the mod id plus a suffix; for example, "Chatting.f1" defaults to true when it
        // has never been written.
        detailSettings.add(new ModSetting("Hide with HUD (F1)", "Hide this element while the Minecraft HUD is hidden with F1.", SettingType.SWITCH, null, () -> LumaClientMod.P.getBoolean(mod.id + ".f1", true), v -> LumaClientMod.P.putBoolean(mod.id + ".f1", (boolean)v)));
        // Stores the selected index, 0 ("Always") by default; the click handler clamps the index
        // before passing it here.
        detailSettings.add(new ModSetting("Show Condition", "When to draw: 'Toggled' turns on/off with custom keybind.", SettingType.SEGMENTED, new String[]{"Always", "Toggled", "Hovered", "Never"}, () -> LumaClientMod.P.getInt(mod.id + ".condition", 0), v -> LumaClientMod.P.putInt(mod.id + ".condition", (int)v)));
        
        // Stores the option text itself, not an index, with "Normal" as the default.
        detailSettings.add(new ModSetting("Line Style", "Geometric outline rendering mode and antialiasing profile.", SettingType.DROPDOWN, new String[]{"Normal", "Thick", "Thin"}, () -> LumaClientMod.P.get(mod.id + ".linestyle", "Normal"), v -> LumaClientMod.P.put(mod.id + ".linestyle", (String)v)));
        detailSettings.add(new ModSetting("Draw Over Entity", "Draw element on top of entities instead of letting entities obstruct it.", SettingType.SWITCH, null, () -> LumaClientMod.P.getBoolean(mod.id + ".drawover", false), v -> LumaClientMod.P.putBoolean(mod.id + ".drawover", (boolean)v)));
        detailSettings.add(new ModSetting("Different Color on Hover", "Apply a distinct glowing accent color when the cursor hovers over target.", SettingType.SWITCH, null, () -> LumaClientMod.P.getBoolean(mod.id + ".hovercol", false), v -> LumaClientMod.P.putBoolean(mod.id + ".hovercol", (boolean)v)));
    }

    // =========================================================================
    // CATEGORY VIEWS: PREFERENCES, THEMES, COSMETICS, KEYBINDS, etc.
    // =========================================================================
    private void renderPreferences(class_332 ctx, int gx, int gy, int gw, int gh, int mx, int my) {
        // All three rows have getters fixed at true, so they are always drawn switched on.
        renderPanelHeader(ctx, gx, gy, "Preferences", "Dostosuj zachowanie klienta, HUD oraz synchronizację z launcherem.");
        // Content starts 42 pixels below the column top, under the two header lines that
        // renderPanelHeader draws at +12 and +26.
        int py = gy + 42;
        // Rows are 30 pixels tall and placed 36 apart, leaving a 6-pixel gap.
        renderSettingRow(ctx, gx + 14, py, gw - 28, "Synchronizacja koloru akcentu", "Automatycznie pobieraj kolor akcentu z launchera.", () -> true, v -> {});
        renderSettingRow(ctx, gx + 14, py + 36, gw - 28, "Animacje kart i przycisków", "Płynne przejścia glassmorphism.", () -> true, v -> {});
        renderSettingRow(ctx, gx + 14, py + 72, gw - 28, "Status Discord (Rich Presence)", "Wyświetlaj LumaClient i aktualny serwer na Discordzie.", () -> true, v -> {});
    }

    private void renderThemes(class_332 ctx, int gx, int gy, int gw, int gh, int mx, int my) {
        renderPanelHeader(ctx, gx, gy, "Themes", "Wybierz motyw kolorystyczny dla interfejsu in-game.");
        int py = gy + 42;
        renderSettingRow(ctx, gx + 14, py, gw - 28, "OneConfig Blue (Domyślny)", "Klasyczny niebieski styl Lunar / OneClient.", () -> true, v -> {});
        renderSettingRow(ctx, gx + 14, py + 36, gw - 28, "Dark Glassmorphism", "Półprzezroczyste panele z ciemnym tłem.", () -> true, v -> {});
    }

    private void renderCosmetics(class_332 ctx, int gx, int gy, int gw, int gh, int mx, int my) {
        renderPanelHeader(ctx, gx, gy, "Cosmetics", "Autorskie peleryny i akcesoria 3D LumaClient.");
        int py = gy + 42;
        // The getter reads LumaClientMod's static flag; clicks on this row are handled by a
        // separate branch in method_25402, not through the setter given here.
        renderSettingRow(ctx, gx + 14, py, gw - 28, "Peleryna AURORA", "Unikalna, animowana peleryna AURORA widoczna na plecach postaci.", () -> LumaClientMod.eryczusCapeEnabled, v -> { LumaClientMod.eryczusCapeEnabled = (boolean)v; LumaClientMod.P.putBoolean("aurora.cape", (boolean)v); });
    }

    private void renderKeybinds(class_332 ctx, int gx, int gy, int gw, int gh, int mx, int my) {
        renderPanelHeader(ctx, gx, gy, "Keybinds", "Skróty klawiszowe aktywne w grze.");
        int py = gy + 42;
        // Keybind rows are 28 pixels tall and placed 34 apart; the key text is a fixed label, not
        // read from any binding.
        renderKeybindRow(ctx, gx + 14, py, gw - 28, "Menu In-Game (ClickGUI)", "Prawy Shift (RSHIFT)");
        renderKeybindRow(ctx, gx + 14, py + 34, gw - 28, "Cinematic Smooth Zoom", "Klawisz C (kółko myszy = powiększenie)");
        renderKeybindRow(ctx, gx + 14, py + 68, gw - 28, "Freelook (Kamera 360°)", "Lewy Alt (LALT)");
    }

    private void renderProfiles(class_332 ctx, int gx, int gy, int gw, int gh, int mx, int my) {
        renderPanelHeader(ctx, gx, gy, "Profiles", "Aktywny profil gracza i konfiguracja modułów.");
        int py = gy + 42;
        LumaRender.drawSmoothRect(ctx, gx + 14, py, gw - 28, 60, 8f, 0xFF121824);
        LumaRender.drawSmoothBorder(ctx, gx + 14, py, gw - 28, 60, 8f, COLOR_BORDER);
        // Same fallback as the sidebar footer, but without the nine-character truncation.
        String name = this.field_22787 != null && this.field_22787.method_1548() != null ? this.field_22787.method_1548().method_1676() : "demo_player";
        LumaFont.drawBold(ctx, "Profil: " + name, gx + 24, py + 12, COLOR_TEXT_WH);
        LumaFont.draw(ctx, "Wszystkie Twoje moduły, pozycje HUD oraz bindy zapisują się automatycznie.", gx + 24, py + 26, COLOR_TEXT_MUT);
    }

    private void renderChangelog(class_332 ctx, int gx, int gy, int gw, int gh, int mx, int my) {
        renderPanelHeader(ctx, gx, gy, "LumaClient v4.0.0", "Lista najnowszych zmian i usprawnień.");
        int py = gy + 42;
        LumaRender.drawSmoothRect(ctx, gx + 14, py, gw - 28, 80, 8f, 0xFF121824);
        LumaRender.drawSmoothBorder(ctx, gx + 14, py, gw - 28, 80, 8f, COLOR_BORDER);
        LumaFont.drawBold(ctx, "✓ Przebudowane GUI in-game pod Prawym Shiftem (1:1 OneConfig)", gx + 22, py + 10, COLOR_DOT);
        LumaFont.draw(ctx, "✓ Wektorowo gładkie karty, Google Sans font, zero pikselozy", gx + 22, py + 24, COLOR_TEXT_WH);
        LumaFont.draw(ctx, "✓ Pełny pakiet Ultra FPS Booster (Sodium, Lithium, FerriteCore, ImmediatelyFast)", gx + 22, py + 38, COLOR_TEXT_WH);
        LumaFont.draw(ctx, "✓ Autorska peleryna AURORA", gx + 22, py + 52, COLOR_TEXT_DIM);
    }

    private void renderPanelHeader(class_332 ctx, int gx, int gy, String title, String subtitle) {
        // Title sits at topY + 2 and the subtitle 14 pixels below it, both at the column's
        // 14-pixel left margin.
        int topY = gy + 10;
        LumaFont.drawBold(ctx, title, gx + 14, topY + 2, COLOR_TEXT_WH);
        LumaFont.draw(ctx, subtitle, gx + 14, topY + 16, COLOR_TEXT_MUT);
    }

    private void renderSettingRow(class_332 ctx, int x, int y, int w, String title, String desc, Supplier<Object> getter, Consumer<Object> setter) {
        LumaRender.drawSmoothRect(ctx, x, y, w, 30, 7f, 0xFF121824);
        LumaRender.drawSmoothBorder(ctx, x, y, w, 30, 7f, COLOR_BORDER);
        LumaFont.drawBold(ctx, title, x + 10, y + 4, COLOR_TEXT_WH);
        LumaFont.draw(ctx, desc, x + 10, y + 16, COLOR_TEXT_MUT);
        // The getter must yield a Boolean; the Preferences and Themes rows return true and the
        // cape row returns a static flag.
        boolean on = (boolean) getter.get();
        // The switch is anchored 40 pixels from the row's right edge, so it moves with the row
        // width.
        LumaRender.drawSmoothSwitch(ctx, x + w - 40, y + 8, 26, 14, on);
    }

    private void renderKeybindRow(class_332 ctx, int x, int y, int w, String action, String key) {
        LumaRender.drawSmoothRect(ctx, x, y, w, 28, 7f, 0xFF121824);
        LumaRender.drawSmoothBorder(ctx, x, y, w, 28, 7f, COLOR_BORDER);
        LumaFont.drawBold(ctx, action, x + 10, y + 8, COLOR_TEXT_WH);
        // The key badge is the text width plus 12 and is right-aligned 10 pixels from the row
        // edge, with the text 6 pixels inside it.
        float kw = LumaFont.getWidth(key) + 12;
        LumaRender.drawSmoothRect(ctx, x + w - kw - 10, y + 5, kw, 18, 5f, 0xFF1E283D);
        LumaFont.draw(ctx, key, x + w - kw - 4, y + 8, COLOR_DOT);
    }

    // =========================================================================
    // EVENT HANDLERS
    // =========================================================================

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // 1. Close button
        int closeX = winX + winW - 16;
        // Checks run in a fixed order and the first hit returns: close, sidebar actions, sidebar
        // entries, then the content view. The close box comes first, so it responds whatever view
        // is showing.
        int topY = winY + 10;
        if (mx >= closeX - 2 && mx <= closeX + 14 && my >= topY && my <= topY + 14) {
            playClick();
            method_25419();
            return true;
        }

        // 2. Sidebar Element Clicks
        int sx = winX, sy = winY, sw = SIDEBAR_W;
        // Same action-row origin as renderSidebar: Edit HUD covers ay to ay + 16 and Global Search
        // covers ay + 18 to ay + 34.
        int ay = sy + 32;

        // "Edit HUD" action opens EditHudScreen
        if (mx >= sx + 8 && mx <= sx + sw - 8 && my >= ay && my <= ay + 16) {
            playClick();
            // Switches to an EditHudScreen only when field_22787 is non-null, but the click is
            // consumed either way.
            if (this.field_22787 != null) this.field_22787.method_1507(new EditHudScreen());
            return true;
        }

        // "Global Search" focus toggle
        if (mx >= sx + 8 && mx <= sx + sw - 8 && my >= ay + 18 && my <= ay + 34) {
            playClick();
            // Focusing the search also forces the Mods grid and closes any details page, so the
            // search box being typed into is the one on screen.
            searchFocused = true;
            activeSidebar = "Mods";
            detailMod = null;
            return true;
        }

        // Core Menus select routing
        int s1y = ay + 42;
        // The column test (6 pixels in from each sidebar edge) is done once, and each entry is a
        // 16-pixel band; a click in the 2-pixel gap between entries, such as s1y + 28, falls
        // through to the later checks.
        if (mx >= sx + 6 && mx <= sx + sw - 6) {
            // Every sidebar entry also clears detailMod, so choosing an entry always leaves the
            // details page.
            if (my >= s1y + 11 && my <= s1y + 27) { playClick(); activeSidebar = "Mods"; detailMod = null; return true; }
            if (my >= s1y + 29 && my <= s1y + 45) { playClick(); activeSidebar = "Profiles"; detailMod = null; return true; }
            if (my >= s1y + 47 && my <= s1y + 63) { playClick(); activeSidebar = "Keybinds"; detailMod = null; return true; }

            int s2y = s1y + 69;
            if (my >= s2y + 11 && my <= s2y + 27) { playClick(); activeSidebar = "Themes"; detailMod = null; return true; }
            if (my >= s2y + 29 && my <= s2y + 45) { playClick(); activeSidebar = "Cosmetics"; detailMod = null; return true; }
            if (my >= s2y + 47 && my <= s2y + 63) { playClick(); activeSidebar = "Preferences"; detailMod = null; return true; }

            int s3y = s2y + 69;
            if (my >= s3y + 11 && my <= s3y + 27) { playClick(); activeSidebar = "Changelog"; detailMod = null; return true; }
            // Stores "Feedback BETA", the value the render switch and the sidebar highlight both
            // test.
            if (my >= s3y + 29 && my <= s3y + 45) { playClick(); activeSidebar = "Feedback BETA"; detailMod = null; return true; }
        }

        // 3. Main Content Click View
        int mainX = winX + SIDEBAR_W;
        int mainW = winW - SIDEBAR_W;

        // The details branch always returns before the window-drag code below, so the window
        // cannot be dragged from this page.
        if (detailMod != null) {
            // Is back arrow clicked? Back to grid
            if (mx >= mainX + 12 && mx <= mainX + 26 && my >= topY && my <= topY + 14) {
                playClick();
                // Only detailMod is cleared; detailSubTab keeps its value until the next card
                // click resets it.
                detailMod = null;
                return true;
            }

            // Check sub-tabs click routing
            int subY = topY + 20;
            // Recomputes the same pill widths as renderModDetails; a width change in one place
            // must be made in the other.
            String[] subTabs = {"General", "Visuals", "Colors", "Keybinds"};
            int curSx = mainX + 14;
            for (String tab : subTabs) {
                float tw = LumaFont.getWidth(tab) + 12;
                if (mx >= curSx && mx <= curSx + tw && my >= subY && my <= subY + 15) {
                    playClick();
                    detailSubTab = tab;
                    return true;
                }
                // Compound assignment truncates like the render pass, so the hit boxes follow the
                // drawn pills.
                curSx += (tw + 4);
            }

            // Check configuration rows items click
            int rowY = subY + 22;
            int rowW = mainW - 28;
            int rowH = 30;
            int gap = 5;
            // Uses the list built by the most recent render of the details page, so its rows match
            // what is on screen.
            for (int i = 0; i < detailSettings.size(); i++) {
                if (i >= 6) break;
                ModSetting set = detailSettings.get(i);
                int ry = rowY + i * (rowH + gap);
                int ctrlX = mainX + 14 + rowW - 85;
                int ctrlY = ry + 8;

                if (set.type == SettingType.SWITCH) {
                    // The switch band is 55 by 16 pixels from ctrlX, covering both the On/Off
                    // label and the switch itself.
                    if (mx >= ctrlX && mx <= ctrlX + 55 && my >= ctrlY && my <= ctrlY + 16) {
                        playClick();
                        boolean cur = (boolean) set.getter.get();
                        // Reads then writes through the setting's own pair; for the Enabled row
                        // this calls the mod's setEnabled.
                        set.setter.accept(!cur);
                        return true;
                    }
                } else if (set.type == SettingType.SEGMENTED) {
                    int segX = mainX + 14 + rowW - 150;
                    // Matches the segmented pill drawn 150 pixels before the row edge and 145
                    // pixels wide, with 2 pixels of extra height above.
                    if (mx >= segX && mx <= segX + 145 && my >= ctrlY - 2 && my <= ctrlY + 16) {
                        playClick();
                        int segW = 145 / ((String[]) set.options).length;
                        // The segment is found by dividing the offset by the segment width; with
                        // four options (36 pixels each), an offset of 110 gives index 3.
                        int idx = (int) ((mx - segX) / segW);
                        // The clamp is needed because 145 is not a multiple of 36: an offset of
                        // 144 gives index 4, which is clamped to 3.
                        set.setter.accept(Math.max(0, Math.min(((String[]) set.options).length - 1, idx)));
                        return true;
                    }
                }
            }
            // Clicks on dropdown rows or on empty space in the details page fall through to the
            // base implementation.
            return super.method_25402(mx, my, btn);
        }

        // Main Grid Views mouse trap
        if ("Mods".equals(activeSidebar)) {
            // A. Is "Clear Search" button clicked?
            int searchW = 110;
            // Same search-box geometry as renderMainGrid, because mainX + mainW is the window's
            // right edge.
            int searchX = mainX + mainW - searchW - 24;
            int searchY = topY;
            // The clear zone lies inside the search box, so it must be tested first; it also fires
            // when the query is already empty, leaving it empty.
            if (mx >= searchX + searchW - 12 && mx <= searchX + searchW && my >= searchY && my <= searchY + 17) {
                playClick();
                searchQuery = "";
                return true;
            }
            // Clicked on Search box directly?
            if (mx >= searchX && mx <= searchX + searchW && my >= searchY && my <= searchY + 17) {
                // Clicking in the box focuses it without a sound; any later click in this view
                // that misses the box sets searchFocused back to false.
                searchFocused = true;
                return true;
            }
            // Clicked out of search, deactivate
            searchFocused = false;

            // B. Are filters clicked?
            int filterY = topY + 22;
            // Reached only after focus has been dropped; this list must match the one in
            // renderMainGrid.
            String[] filters = {"All mods", "HUD", "Combat", "Quality of Life", "Performance", "Visuals", "Other"};
            int curFx = mainX + 14;
            for (String f : filters) {
                float fw = LumaFont.getWidth(f) + 12;
                if (mx >= curFx && mx <= curFx + fw && my >= filterY && my <= filterY + 15) {
                    playClick();
                    // Changing the filter keeps the search text; both apply together in
                    // getFilteredMods.
                    activeFilter = f;
                    return true;
                }
                // Same int truncation as the render pass, so the filter hit boxes agree with the
                // drawn pills.
                curFx += (fw + 4);
            }

            // C. Check mod card selection and specific "Toggle On/Off" Pill
            int gridY = filterY + 22;
            // renderMainGrid received mainW and winH as gw and gh, so these formulas give the same
            // cardW and cardH, for example 90 and 130.
            int cardW = (mainW - 28 - 24) / 4;
            int cardH = (winH - (gridY - winY) - 16) / 2;
            // Filtered again at click time, so the card under the pointer is the one drawn from
            // the current filter and query.
            java.util.List<ModItem> filtered = getFilteredMods();

            for (int i = 0; i < filtered.size(); i++) {
                if (i >= 8) break;
                ModItem mod = filtered.get(i);
                int col = i % 4, row = i / 4;
                int cx = mainX + 14 + col * (cardW + 8), cy = gridY + row * (cardH + 8);

                // Check bottom pill click (to toggle on/off)
                int pillH = 16, pillY = cy + cardH - pillH - 3, pillX = cx + 3, pillW = cardW - 6;
                // The pill lies inside the card, so it is tested before the whole card; a pill
                // click toggles the mod without opening its details.
                if (mx >= pillX && mx <= pillX + pillW && my >= pillY && my <= pillY + pillH) {
                    playClick();
                    mod.setEnabled(!mod.isEnabled());
                    return true;
                }

                // Opens nested details if clicked anywhere in the card box
                if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                    playClick();
                    // Opening details always resets the sub-tab to "General".
                    detailMod = mod;
                    detailSubTab = "General";
                    return true;
                }
            }
        } else {
            // In these views only the cape row on the Cosmetics panel reacts to clicks.
            if ("Cosmetics".equals(activeSidebar)) {
                // The band covers winY + 42 to winY + 72, the height of one 30-pixel setting row.
                int py = topY + 32;
                if (mx >= mainX + 14 && mx <= mainX + mainW - 14 && my >= py && my <= py + 30) {
                    playClick();
                    LumaClientMod.eryczusCapeEnabled = !LumaClientMod.eryczusCapeEnabled;
                    // Flips LumaClientMod's static flag and then writes the new value under
                    // "aurora.cape", the same pair of actions as the setter passed in
                    // renderCosmetics.
                    LumaClientMod.P.putBoolean("aurora.cape", LumaClientMod.eryczusCapeEnabled);
                    return true;
                }
            }
            // Window dragging is only available on the Mods view
            return super.method_25402(mx, my, btn);
        }

        // Clicked main top bar area (for drag)
        if (mx >= winX && mx <= winX + winW && my >= winY && my <= winY + 26) {
            // Reached only in the Mods grid view and only when no control above took the click;
            // the strip is the window's top 26 pixels, sidebar included.
            dragging = true;
            // With winX = 100 and a press at x = 130, dragOffX is 30.
            dragOffX = (int) (mx - winX);
            dragOffY = (int) (my - winY);
            return true;
        }

        return super.method_25402(mx, my, btn);
    }

    @Override
    public boolean method_25403(double mx, double my, int b, double dx, double dy) {
        if (dragging) {
            // Keeps the grab point under the pointer: with dragOffX = 30 and the pointer at 200,
            // winX becomes 170. No bounds are applied, so the window can be dragged partly off the
            // visible area.
            winX = (int) (mx - dragOffX);
            winY = (int) (my - dragOffY);
            return true;
        }
        return super.method_25403(mx, my, b, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int b) {
        // Any release ends a drag, whichever button was used.
        dragging = false;
        return super.method_25406(mx, my, b);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Codes below 32 and 127 are skipped, so only printable characters are added to the query.
        if (searchFocused && chr >= 32 && chr != 127) {
            searchQuery += chr;
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (searchFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (!searchQuery.isEmpty()) {
                    // Removes the last char; Backspace on an empty query is still consumed so it
                    // goes no further.
                    searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
                }
                return true;
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Enter and Escape only drop focus and keep the query; Escape returns here and
                // does not go on to close the window.
                searchFocused = false;
                return true;
            }
        }
        // Escape always reaches this check once the search is not focused; Right Shift reaches it
        // only then too.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || (keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT && !searchFocused)) { // not while typing a search
            // The first press backs out of a details page, and a second press closes the window.
            if (detailMod != null) {
                detailMod = null;
                return true;
            }
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // =========================================================================
    // MODEL CLASSES & ENUMS
    // =========================================================================

    private static class ModItem {
        /**
         * The id is only used as a key prefix for the per-mod detail settings; the title and
         * description are what the search matches.
         */
        final String id;
        final String title;
        final String category;
        final String author;
        final String desc;
        final String iconId;
        /**
         * The getter and setter are the only link to stored state; the card, the pill and the
         * details page's Enabled switch all go through them.
         */
        final Supplier<Boolean> getter;
        final Consumer<Boolean> setter;

        ModItem(String id, String title, String category, String author, String desc, String iconId, Supplier<Boolean> getter, Consumer<Boolean> setter) {
            this.id = id;
            this.title = title;
            this.category = category;
            this.author = author;
            this.desc = desc;
            this.iconId = iconId;
            this.getter = getter;
            this.setter = setter;
        }

        /**
         * Unboxes the Boolean the getter returns.
         */
        boolean isEnabled() { return getter.get(); }
        void setEnabled(boolean v) { setter.accept(v); }
    }

    private enum SettingType {
        /**
         * The type decides the shape of each ModSetting: SWITCH uses no options and a Boolean
         * value, SEGMENTED a String[] and an Integer index, DROPDOWN a String[] and a String
         * value.
         */
        SWITCH, SEGMENTED, DROPDOWN
    }

    /**
     * options, getter and setter are untyped, so each use casts them according to type; a setting
     * whose types do not match its type fails with a ClassCastException when drawn or clicked.
     */
    private record ModSetting(String title, String desc, SettingType type, Object options, Supplier<Object> getter, Consumer<Object> setter) {}
}
