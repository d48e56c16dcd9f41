/*
 * Defines three palettes, maps theme names onto them, and copies the chosen palette into
 * UiHelpers' static color fields. normalize keeps only "gray" and "light" and sends everything
 * else, including null, to "black", so palette always returns one of the three. Only widgets built
 * after applyToHelpers get the new colors. contrastText picks a readable text color for any
 * background.
 */
package pl.tellanex.ui;

import javafx.scene.paint.Color;

/** Palette definitions for Luma's theme choices. */
public final class UiTheme {
    public record Palette(
            String bg, String card, String card2, String border, String border2,
            String text, String text2, String text3, String greenDim) { }

    private static final Palette BLACK = new Palette(
            "#0a0a0c", "#131316", "#18181c", "#1c1c21", "#27272e",
            "#ffffff", "#d8d8e2", "#a6a5b8", "#0f2318");

    private static final Palette DISCORD = new Palette(
            "#313338", "#2b2d31", "#383a40", "#1e1f22", "#4e5058",
            "#ffffff", "#dcdfe4", "#b0b6bf", "#1f3d2a");

    private static final Palette LIGHT = new Palette(
            "#f2f3f5", "#ffffff", "#e7e9ec", "#d4d7dc", "#b9bec7",
            "#1f2328", "#4b5563", "#6b7280", "#dcfce7");

    private UiTheme() {}

    public static String normalize(String theme) {
        // Matches ignore case and the result is lowercased, e.g. "GRAY" → "gray". Null fails both
        // checks and becomes "black".
        if ("gray".equalsIgnoreCase(theme) || "light".equalsIgnoreCase(theme)) return theme.toLowerCase();
        return "black";
    }

    public static Palette palette(String theme) {
        // "gray" selects the DISCORD palette; every other unknown name reaches the BLACK default.
        return switch (normalize(theme)) { case "gray" -> DISCORD; case "light" -> LIGHT; default -> BLACK; };
    }

    public static void applyToHelpers(String theme) {
        Palette p = palette(theme);
        UiHelpers.BG = p.bg(); UiHelpers.CARD = p.card(); UiHelpers.CARD2 = p.card2();
        UiHelpers.BORDER = p.border(); UiHelpers.BORDER2 = p.border2();
        UiHelpers.TEXT = p.text(); UiHelpers.TEXT2 = p.text2(); UiHelpers.TEXT3 = p.text3();
        UiHelpers.GREEN_DIM = p.greenDim();
    }

    /** Picks dark text for bright backgrounds and white text otherwise, by relative luminance. */
    public static String contrastText(String background) {
        try {
            Color c = Color.web(background);
            // Weights apply to channels in the 0–1 range. White gives 1.0 and gets dark text; pure
            // green gives 0.7152, also dark text; pure red gives 0.2126 and gets white text.
            double luminance = 0.2126 * c.getRed() + 0.7152 * c.getGreen() + 0.0722 * c.getBlue();
            return luminance > 0.62 ? "#111827" : "#ffffff";
        } catch (Exception ignored) {
            // Colors that can't be parsed get white text.
            return "#ffffff";
        }
    }
}
