/*
 * Supplies two image assets for the JavaFX UI: a 64×64 default head drawn pixel by pixel from a
 * letter grid, and window icons loaded from one bundled logo. steveAvatar is synchronized, so
 * concurrent first calls paint only once and every caller gets the same cached Image.
 */
package pl.tellanex.ui;

import java.io.InputStream;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public final class UiAssets {
    private static final String APP_ICON = "/pl/tellanex/logo.png";
    /**
     * The default player head, painted at runtime and cached after the first call.
     */
    private static Image steveAvatar;

    private UiAssets() {}

    public static synchronized Image steveAvatar() {
        if (steveAvatar != null) return steveAvatar;
        // 8×8 pixel-art head, each cell scaled up to 8×8 pixels; letters select the colors below.
        final String[] grid = {
                "HHHHHHHH","HSSSSSSH","HSSSSSSH","SWWSSWWS",
                "SBBSSBBS","SSSTTSSS","SSTTTTSS","SSSSSSSS"};
        WritableImage img = new WritableImage(64, 64);
        PixelWriter pw = img.getPixelWriter();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                Color c = switch (grid[y].charAt(x)) {
                    case 'H' -> Color.web("#2b1b13");
                    case 'S' -> Color.web("#b97850");
                    case 'W' -> Color.web("#f5f5f5");
                    case 'B' -> Color.web("#3b6ea8");
                    case 'T' -> Color.web("#8d4f3f");
                    // Any letter outside the five above falls back to the skin color.
                    default -> Color.web("#b97850");
                };
                // Fills the cell's block, e.g. cell x=2, y=3 covers columns 16–23 and rows 24–31.
                for (int dy = 0; dy < 8; dy++)
                    for (int dx = 0; dx < 8; dx++) pw.setColor(x * 8 + dx, y * 8 + dy, c);
            }
        }
        steveAvatar = img;
        return steveAvatar;
    }

    public static void applyApplicationIcons(Stage stage) {
        // Clearing first makes repeated calls replace the icon list rather than append to it.
        stage.getIcons().clear();
        for (int size : new int[]{16, 24, 32, 48, 64, 128, 256}) {
            // Each size opens a fresh stream because the try block closes it after one Image is
            // read. A missing resource or any failure skips only that size, so the list can end up
            // with fewer than seven icons, or none.
            try (InputStream icon = UiAssets.class.getResourceAsStream(APP_ICON)) {
                if (icon != null) stage.getIcons().add(new Image(icon, size, size, true, true));
            } catch (Exception ignored) {
            }
        }
    }
}
