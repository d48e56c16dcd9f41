/*
 * Registers the three bundled font weights with JavaFX once, then builds fonts by family name.
 * regular and bold call load themselves, so callers need no setup step; the synchronized flag
 * makes later loads no-ops.
 */
package pl.tellanex.ui;

import java.io.InputStream;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Loads the bundled UI fonts once and builds fonts from them.
 */
public final class UiFonts {
    public static final String FAMILY = "Google Sans";
    private static boolean loaded;
    private UiFonts() {}

    public static synchronized void load() {
        if (loaded) return;
        // Each weight loads on its own, so a missing or broken file skips only that weight.
        try (InputStream regular = UiFonts.class.getResourceAsStream("/pl/tellanex/fonts/GoogleSans-Regular.ttf")) {
            if (regular != null) Font.loadFont(regular, 12);
        } catch (Exception ignored) {}
        try (InputStream medium = UiFonts.class.getResourceAsStream("/pl/tellanex/fonts/GoogleSans-Medium.ttf")) {
            if (medium != null) Font.loadFont(medium, 12);
        } catch (Exception ignored) {}
        try (InputStream bold = UiFonts.class.getResourceAsStream("/pl/tellanex/fonts/GoogleSans-Bold.ttf")) {
            if (bold != null) Font.loadFont(bold, 12);
        } catch (Exception ignored) {}
        // Set even if every load failed, so failures are not retried.
        loaded = true;
    }

    public static Font regular(double size) {
        load();
        Font font = Font.font(FAMILY, FontWeight.NORMAL, size);
        // A null result falls back to the default family at the requested size.
        return font != null ? font : Font.font(size);
    }

    public static Font bold(double size) {
        load();
        Font font = Font.font(FAMILY, FontWeight.BOLD, size);
        return font != null ? font : Font.font(size);
    }
}
