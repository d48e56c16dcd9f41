package pl.tellanex.ui;

import java.io.InputStream;
import java.util.Random;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

/**
 * Hero splash backdrop. Canvas-based so it redraws on resize. Uses the bundled
 * photo (/pl/tellanex/hero_bg.jpg) when present, cropping to cover; otherwise it
 * draws a blocky "sunset" fallback (deep violet top → mauve → orange → gold)
 * with a sun bloom, a stepped mountain skyline, a sun reflection on the water,
 * a bank with a small cabin, seven little trees and a dark foreground block.
 */
public class HeroScene extends Canvas {

    /**
     * Loaded once for the class; stays null when the resource is absent or fails to load, and null
     * selects the drawn fallback.
     */
    private static final Image BG_IMAGE = loadBg();

    private static Image loadBg() {
        try (InputStream in = HeroScene.class.getResourceAsStream("/pl/tellanex/hero_bg.jpg")) {
            if (in != null) return new Image(in);
        } catch (Exception ignored) { /* fall back to drawn scene */ }
        return null;
    }

    public HeroScene() {
        // A Canvas does not repaint itself, so every width or height change redraws the whole
        // scene; nothing is drawn before the first size change.
        widthProperty().addListener(o -> draw());
        heightProperty().addListener(o -> draw());
    }

    private static Color c(String hex) { return Color.web(hex); }

    private void draw() {
        double w = getWidth(), h = getHeight();
        // Skips empty or tiny sizes, such as the initial 0 x 0.
        if (w < 2 || h < 2) return;
        GraphicsContext g = getGraphicsContext2D();
        g.clearRect(0, 0, w, h);

        // PREFERRED: real photo, cover-cropped (anchored to the right), with a
        // bottom tint so UI text stays legible.
        if (BG_IMAGE != null) {
            double iw = BG_IMAGE.getWidth(), ih = BG_IMAGE.getHeight();
            // Cover scale: the larger ratio makes the image fill both axes. A 1600x900 photo on an
            // 800x600 canvas gives scale 0.667 and a 1200x900 source region.
            double scale = Math.max(w / iw, h / ih);
            double sw = w / scale, sh = h / scale;
            // The crop is anchored to the right edge and centred vertically. In the example above,
            // sx0 = 400 and sy0 = 0.
            double sx0 = iw - sw, sy0 = (ih - sh) / 2.0;
            g.drawImage(BG_IMAGE, sx0, sy0, sw, sh, 0, 0, w, h);
            // darken toward the bottom for text legibility
            LinearGradient fade = new LinearGradient(
                0, h * 0.30, 0, h, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.TRANSPARENT),
                new Stop(0.45, Color.color(0.04, 0.04, 0.06, 0.40)),
                new Stop(0.75, Color.color(0.04, 0.04, 0.06, 0.85)),
                new Stop(1.0, Color.color(0.04, 0.04, 0.06, 1.0)));
            g.setFill(fade);
            // The gradient uses absolute coordinates, so its stops span h*0.30 to h, which is
            // exactly the filled rectangle.
            g.fillRect(0, h * 0.30, w, h * 0.70);
            // The photo path draws nothing else.
            return;
        }

        // FALLBACK: 4-stop sunset sky: deep violet → mauve → salmon → butter
        LinearGradient sky = new LinearGradient(
            0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
            new Stop(0.00, c("#25234a")), new Stop(0.40, c("#8f4f72")),
            new Stop(0.70, c("#ee955c")), new Stop(1.00, c("#f8c071")));
        // The proportional gradient stretches over whatever rectangle is filled, here the whole
        // canvas.
        g.setFill(sky);
        g.fillRect(0, 0, w, h);

        // Horizon at 62% of the height; the sun, ridges, water and bank are placed relative to it.
        double hor = h * 0.62;
        // sun bloom + flat square sun disc
        double ss = Math.max(14, h * 0.10);
        double sx = w * 0.56, sy = hor - h * 0.06;
        g.setFill(Color.rgb(255, 235, 160, 0.22));
        // The bloom is 3.4 times the disc size and centred on the same point.
        g.fillRect(sx - ss * 1.7, sy - ss * 1.7, ss * 3.4, ss * 3.4);
        g.setFill(c("#fff1b0"));
        g.fillRect(sx - ss / 2, sy - ss / 2, ss, ss);

        // far mountain ridges, two silhouette layers, rising toward the right
        int cols = 52; double step = w / cols;
        // Fixed seed, so every redraw yields the same skyline. The trees later draw from the same
        // generator after the ridges' 104 draws, so changing cols or the layer count changes the
        // tree heights.
        Random r = new Random(7);
        String[] mc = { "#5d4a72", "#43385a" };
        for (int layer = 0; layer < 2; layer++) {
            g.setFill(c(mc[layer]));
            for (int i = 0; i < cols; i++) {
                double t = (double) i / cols;
                // Zero over the left 42%, rising linearly to 1 at the right edge; t = 0.71 gives
                // 0.5.
                double bump = Math.max(0, (t - 0.42) / 0.58);
                // Layer 1 is drawn over layer 0 with 0.6 of its rise, so the darker front ridge
                // stays lower.
                double mh = h * (0.07 + 0.36 * bump * (layer == 0 ? 1.0 : 0.6)) + r.nextDouble() * h * 0.05;
                // snap to a coarse stair so it reads blocky
                double q = Math.max(4, h * 0.03);
                // Rounds to a multiple of q (at least 4 px). With h = 600, q = 18, so 100 becomes
                // 108.
                mh = Math.round(mh / q) * q;
                // The +1 on width and height overlaps neighbours and hides seams from a fractional
                // step.
                g.fillRect(i * step, hor - mh, step + 1, mh + 1);
            }
        }

        // lower band: warm honey horizon → cool navy
        LinearGradient band = new LinearGradient(
            0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
            new Stop(0.0, c("#e9a46b")), new Stop(1.0, c("#2b3452")));
        g.setFill(band);
        g.fillRect(0, hor, w, h - hor);

        // sun reflection as horizontal stripes narrowing toward the bottom
        g.setFill(Color.rgb(255, 241, 176, 0.55));
        // Stripes start 3 px below the horizon, at least 6 px apart.
        for (double y = hor + 3; y < h; y += Math.max(6, h * 0.045)) {
            // Width shrinks linearly from ss at the horizon to ss/2 at the bottom.
            double rw = ss * (1.0 - (y - hor) / (h - hor) * 0.5);
            g.fillRect(sx - rw / 2, y, rw, Math.max(2, h * 0.012));
        }

        // green bank on the right, slightly staggered
        g.setFill(c("#2e5a2b"));
        double bankY = hor + h * 0.08;
        // Fourteen columns across the right 30%. The offset cycles 0, 1.2%, 2.4% of h; the
        // overflow below the canvas is clipped.
        for (int i = 0; i < 14; i++) {
            double bx = w * 0.70 + i * (w * 0.30 / 14);
            double off = (i % 3) * h * 0.012;
            g.fillRect(bx, bankY + off, w * 0.30 / 14 + 1, h - bankY);
        }

        // small cabin on the bank
        double hx = w * 0.82, hy = bankY - h * 0.075;
        // Pixel minimums keep the cabin readable on small canvases.
        double hw = Math.max(40, w * 0.07), hh = Math.max(22, h * 0.07);
        g.setFill(c("#6e4a2d"));
        g.fillRect(hx, hy, hw, hh);                               // body
        g.setFill(c("#35261a"));
        // The roof overhangs 8% of the body width on each side and overlaps the top 5% of the
        // body.
        g.fillRect(hx - hw * 0.08, hy - hh * 0.4, hw * 1.16, hh * 0.45);  // roof
        g.setFill(c("#ffd27a"));
        g.fillRect(hx + hw * 0.15, hy + hh * 0.25, hw * 0.18, hh * 0.35); // window
        g.fillRect(hx + hw * 0.62, hy + hh * 0.25, hw * 0.18, hh * 0.35);

        // little trees: a trunk plus two stacked foliage blocks each
        double[] tx = { 0.02, 0.08, 0.14, 0.62, 0.68, 0.93, 0.97 };
        for (double tr : tx) {
            double x = w * tr;
            double th = h * (0.14 + r.nextDouble() * 0.10);
            double cw = Math.max(16, h * 0.10);
            // All trees share one base 12% below the horizon; each trunk reaches 5% of h below it.
            double base = hor + h * 0.12;
            g.setFill(c("#3a2a1c"));
            g.fillRect(x + cw * 0.38, base - th * 0.5, cw * 0.24, th * 0.5 + h * 0.05); // trunk
            g.setFill(c("#1e3d20"));
            g.fillRect(x, base - th, cw, th * 0.55); // foliage block 1
            g.setFill(c("#2a5a2c"));
            g.fillRect(x + cw * 0.15, base - th * 1.2, cw * 0.7, th * 0.35); // foliage block 2
        }

        // dark foreground block at the bottom left
        g.setFill(c("#183019"));
        double fx = 0, fy = h - h * 0.10;
        g.fillRect(fx, fy, w * 0.22, h * 0.10);
    }
}
