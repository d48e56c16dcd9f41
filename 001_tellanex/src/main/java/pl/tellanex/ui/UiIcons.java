/*
 * Maps UI actions to Ikonli icon literals and builds FontIcon nodes from them. Some constants
 * share a literal and so render identically, such as MODS and PACK, or DELETE and TRASH. icon
 * falls back to the extension glyph when the literal is rejected, so a bad literal shows a generic
 * icon instead of throwing. apply sets the icon as a button's graphic with a fixed gap.
 */
package pl.tellanex.ui;

import javafx.scene.control.Button;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

/** Centralized Ikonli literals so every control shares the same icon language. */
public final class UiIcons {
    public static final String HOME = "mdoal-home";
    public static final String MODS = "mdoal-extension";
    public static final String SETTINGS = "mdomz-settings";
    public static final String HISTORY = "mdoal-history";
    public static final String PLAY = "mdomz-play_arrow";
    public static final String DELETE = "mdoal-delete_outline";
    public static final String FOLDER = "mdoal-folder_open";
    public static final String ADD_FOLDER = "mdoal-create_new_folder";
    public static final String SEARCH = "mdomz-search";
    public static final String DOWNLOAD = "mdoal-cloud_download";
    public static final String WEB = "mdomz-open_in_new";
    public static final String AI = "mdoal-flash_auto";
    public static final String PACK = "mdoal-extension";
    public static final String CLOSE = "mdoal-close";
    public static final String CREATE = "mdoal-create";
    public static final String UPLOAD = "mdoal-cloud_upload";
    public static final String SKIN = "mdoal-face";
    public static final String TODO = "mdomz-playlist_add_check";
    public static final String REFRESH = "mdomz-sync";
    public static final String TRASH = "mdoal-delete_outline";

    private UiIcons() {}
    public static FontIcon icon(String literal, int size, String color) {
        FontIcon icon;
        // Only a rejected literal is caught; the fallback literal is the same one MODS uses.
        try { icon = new FontIcon(literal); } catch (IllegalArgumentException e) { icon = new FontIcon("mdoal-extension"); }
        icon.setIconSize(size);
        // Color.web throws for a color string it can't parse, since this call has no fallback.
        icon.setIconColor(Color.web(color));
        return icon;
    }
    public static void apply(Button button, String literal, int size, String color) {
        button.setGraphic(icon(literal, size, color));
        // A fixed 7 px gap between icon and text keeps every icon button spaced alike.
        button.setGraphicTextGap(7);
    }
}
