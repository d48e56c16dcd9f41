/*
 * Draws a fixed 168×130 isometric grass block on a canvas, with square particles drifting upward
 * behind it. A static routine paints a flat-coloured block of the same shape at any size. The
 * constructor seeds 24 particles, paints once and starts an AnimationTimer that moves the
 * particles and repaints at most every 35 ms. Each repaint clears the canvas, then draws
 * particles, a shadow and the left, right and top faces; fixed Random seeds keep the face tiles
 * identical between frames. A scene listener stops the timer when the view leaves a scene and
 * restarts it on return.
 */
package pl.tellanex.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;

/**
 * GrassBlockView — ikona trawy w stylu Minecraft.
 * Widok izometryczny 2:1 z unoszącymi się cząsteczkami w tle.
 */
public class GrassBlockView extends StackPane {

    /**
     * This canvas is the view's only child, and draw always paints into it.
     */
    private final Canvas canvas;
    /**
     * The timer is started in the constructor and toggled by the scene listener. The same instance
     * is reused across restarts.
     */
    private AnimationTimer timer;

    // ── Statyczna, uproszczona ikona bloku trawy ──────────────
    public static Canvas createMiniIcon(double size) {
        // Returns a new canvas on each call; nothing is cached or animated. With size=100: cx=50,
        // cy=38, rx=44, ry=22 and bh=44, so the top diamond has corners (50,16), (94,38), (50,60)
        // and (6,38).
        Canvas c = new Canvas(size, size);
        GraphicsContext g = c.getGraphicsContext2D();
        // Izometryczny kształt: góra, lewa i prawa ściana
        double cx = size / 2.0, cy = size * 0.38;
        double rx = size * 0.44, ry = size * 0.22;
        double bh = size * 0.44;
        // Top face
        g.setFill(Color.web("#5b8731"));
        g.fillPolygon(new double[]{cx, cx+rx, cx, cx-rx},
                      new double[]{cy-ry, cy, cy+ry, cy}, 4);
        // Left face
        g.setFill(Color.web("#694d30"));
        g.fillPolygon(new double[]{cx-rx, cx, cx, cx-rx},
                      new double[]{cy, cy+ry, cy+ry+bh, cy+bh}, 4);
        // Reuses the left-face outline with its height cut to bh*0.28 (12.32 px at size 100). It
        // is painted after the full face so it covers the face's upper part.
        g.setFill(Color.web("#4c6f28")); // grass strip
        g.fillPolygon(new double[]{cx-rx, cx, cx, cx-rx},
                      new double[]{cy, cy+ry, cy+ry+bh*0.28, cy+bh*0.28}, 4);
        // Right face
        g.setFill(Color.web("#86653e"));
        g.fillPolygon(new double[]{cx, cx+rx, cx+rx, cx},
                      new double[]{cy+ry, cy, cy+bh, cy+ry+bh}, 4);
        g.setFill(Color.web("#5b8731")); // grass strip
        g.fillPolygon(new double[]{cx, cx+rx, cx+rx, cx},
                      new double[]{cy+ry, cy, cy+bh*0.28, cy+ry+bh*0.28}, 4);
        return c;
    }

    // ── Cząsteczki trawy unoszące się w górę ──────────────────────────
    private static class Particle {
        /**
         * x, y and size are in canvas pixels. vy is the upward move per update tick, alpha is the
         * current opacity and maxAlpha is the level it fades up to.
         */
        double x, y, size, vy, alpha, maxAlpha;
        Color color;
        Particle(double x, double y, double size, double vy, double maxAlpha, Color color) {
            this.x=x; this.y=y; this.size=size; this.vy=vy;
            // A new particle starts at a fifth of its target opacity and fades in from there.
            this.maxAlpha=maxAlpha; this.alpha=maxAlpha*0.2; this.color=color;
        }
    }
    /**
     * Holds 24 entries after initParticles. updateParticles recycles them in place and never adds
     * or removes any.
     */
    private final List<Particle> particles = new ArrayList<>();
    /**
     * Used only for particle setup and respawn; each face builds its own seeded Random so its
     * texture stays fixed.
     */
    private final Random rng = new Random();

    public GrassBlockView() {
        // Mały stały widok — tylko blok, bez kontenera.
        setPrefSize(168, 130);
        setMinSize(168, 130);
        setMaxSize(168, 130);

        canvas = new Canvas(168, 130);
        getChildren().add(canvas);

        // Particles must exist before the first draw, because draw iterates over them.
        initParticles();
        draw();

        timer = new AnimationTimer() {
            // Starts at 0 so the first pulse always passes the check and updates at once.
            private long last = 0;
            @Override public void handle(long now) {
                // now is in nanoseconds, and 35 000 000 ns is 35 ms. This caps updates at about 28
                // per second whatever the pulse rate.
                if (now - last > 35_000_000) {
                    last = now;
                    updateParticles();
                    draw();
                }
            }
        };
        // The timer runs even before the view is in a scene. The listener then stops it when scene
        // becomes null and starts it again when a scene is set.
        timer.start();
        // animacja tylko, gdy widok jest na scenie (po ponownym dodaniu rusza znowu)
        sceneProperty().addListener((o, old, scene) -> { if (scene == null) timer.stop(); else timer.start(); });
    }

    private void initParticles() {
        Color[] pColors = {
            Color.web("#38a169"), Color.web("#48bb78"),
            Color.web("#2f855a"), Color.web("#68d391"),
            Color.web("#22543d")
        };
        for (int i = 0; i < 24; i++) {
            // Ranges: x 10–158, y 10–120, size 3–8 px, speed 0.25–0.8 px per tick and maxAlpha
            // 0.25–0.7. The colour is picked uniformly from the five entries.
            double px = 10 + rng.nextDouble() * 148;
            double py = 10 + rng.nextDouble() * 110;
            double sz = 3 + rng.nextDouble() * 5;
            double vy = 0.25 + rng.nextDouble() * 0.55;
            double ma = 0.25 + rng.nextDouble() * 0.45;
            Color col = pColors[rng.nextInt(pColors.length)];
            particles.add(new Particle(px, py, sz, vy, ma, col));
        }
    }

    private void updateParticles() {
        for (Particle p : particles) {
            // Canvas y grows downward, so subtracting vy moves the particle up.
            p.y -= p.vy;
            // opacja stopniowo rośnie do maxAlpha
            if (p.alpha < p.maxAlpha) p.alpha = Math.min(p.maxAlpha, p.alpha + 0.02);
            // gdy wypłynie poza górę — recykl
            if (p.y < 5) {
                // Respawns at y 120–128 and x 12–156 with alpha reset to 0.05, then fades in again
                // at 0.02 per tick. Reaching the highest maxAlpha of 0.7 takes 33 ticks, at least
                // about 1.2 s.
                p.y = 120 + rng.nextDouble() * 8;
                p.x = 12 + rng.nextDouble() * 144;
                p.alpha = 0.05;
            }
        }
    }

    /** Rysuj scenę */
    private void draw() {
        GraphicsContext g = canvas.getGraphicsContext2D();
        // The canvas is cleared in full because every frame is repainted from scratch; without it,
        // moved particles would leave trails.
        double w = canvas.getWidth(), h = canvas.getHeight();
        // tło transparentne
        g.clearRect(0, 0, w, h);
        // Cząsteczki pod blokiem
        for (Particle p : particles) {
            // Rebuilds the colour with the particle's own alpha in place of the palette colour's
            // opacity.
            g.setFill(Color.color(p.color.getRed(), p.color.getGreen(),
                                  p.color.getBlue(), p.alpha));
            // Position and size are rounded to whole pixels so the squares stay crisp.
            g.fillRect(Math.round(p.x), Math.round(p.y),
                       Math.round(p.size), Math.round(p.size));
        }

        // Cień pod blokiem
        double cx = w / 2.0, cy = 48;
        // With w=168 the centre is cx=84. The top diamond spans y 26–70, and the sides reach down
        // to cy+ry+depth = 112.
        double rx = 44, ry = 22;  // ry = rx/2 → 2:1 ISO
        double depth = 42;
        // The gradient centre sits 4 px below the front-bottom corner, at y=116, with radius 58
        // (rx+14). The oval it fills starts at (26,104) and is 116×26, ending at the canvas bottom
        // of 130.
        RadialGradient shadow = new RadialGradient(0, 0, cx, cy + ry + depth + 4, rx + 14, false,
                CycleMethod.NO_CYCLE,
                new Stop(0.0, Color.rgb(0,0,0,0.65)),
                new Stop(0.6, Color.rgb(20,60,20,0.25)),
                new Stop(1.0, Color.TRANSPARENT));
        g.setFill(shadow);
        g.fillOval(cx - rx - 14, cy + ry + depth - 8, (rx + 14) * 2, 26);

        // The sides go first and the top last, so the top outline is drawn over the sides' upper
        // edges.
        drawLeftFace(g, cx, cy, rx, ry, depth);
        drawRightFace(g, cx, cy, rx, ry, depth);
        drawTopFace(g, cx, cy, rx, ry);
    }

    /** Top face — grass texture on a 12×12 grid */
    private void drawTopFace(GraphicsContext g, double cx, double cy, double rx, double ry) {
        Color[] grass = {
            Color.web("#5caa36"), Color.web("#68ba3c"), Color.web("#4e962b"),
            Color.web("#78c944"), Color.web("#428323")
        };
        // Diamond corners in order: top, right, bottom, left.
        double[] xPts = {cx, cx + rx, cx, cx - rx};
        double[] yPts = {cy - ry, cy, cy + ry, cy};

        // save comes before clip so the later restore removes the clip. Without it, every later
        // drawing, including the next frame's particles, would stay confined to this diamond.
        g.save();
        g.beginPath();
        g.moveTo(xPts[0], yPts[0]);
        for (int i = 1; i < 4; i++) g.lineTo(xPts[i], yPts[i]);
        g.closePath();
        g.clip();

        int n = 12;
        // With a fixed seed, the 144 colour picks come out in the same order on every call, so the
        // texture does not flicker between frames.
        Random gridRng = new Random(1337);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double u0 = (double) i / n, u1 = (double)(i+1)/n;
                double v0 = (double) j / n, v1 = (double)(j+1)/n;
                // Cell corner for u and v in 0–1: start at the top vertex (cx, cy−ry) and move by
                // u toward the right vertex and by v toward the left one. u=1, v=0 gives (cx+rx,
                // cy), and u=v=1 gives the bottom vertex (cx, cy+ry).
                double px0 = cx + (u0 - v0) * rx;
                double py0 = cy - ry + (u0 + v0) * ry;
                double px1 = cx + (u1 - v0) * rx;
                double py1 = cy - ry + (u1 + v0) * ry;
                double px2 = cx + (u1 - v1) * rx;
                double py2 = cy - ry + (u1 + v1) * ry;
                double px3 = cx + (u0 - v1) * rx;
                double py3 = cy - ry + (u0 + v1) * ry;
                g.setFill(grass[gridRng.nextInt(grass.length)]);
                g.fillPolygon(new double[]{px0,px1,px2,px3}, new double[]{py0,py1,py2,py3}, 4);
            }
        }
        // The clip is restored before stroking so the outline is not clipped and its outer half
        // stays visible.
        g.restore();

        // Obwódka krawędzi
        g.setStroke(Color.rgb(255,255,255,0.22));
        g.setLineWidth(1.0);
        g.strokePolygon(xPts, yPts, 4);
    }

    /** Left face — dirt with grass drips on top */
    private void drawLeftFace(GraphicsContext g, double cx, double cy,
                              double rx, double ry, double depth) {
        Color[] dirt = {
            Color.web("#866043"), Color.web("#755237"), Color.web("#66462d"),
            Color.web("#966c4c"), Color.web("#583b24")
        };
        Color[] grassSide = {
            Color.web("#4d8f28"), Color.web("#57a22e"), Color.web("#3f781f"),
            Color.web("#62b535")
        };
        // Corners in order: left vertex, front-top corner, front-bottom corner, bottom-left.
        double[] xPts = {cx - rx, cx, cx, cx - rx};
        double[] yPts = {cy, cy + ry, cy + ry + depth, cy + depth};

        g.save();
        g.beginPath();
        g.moveTo(xPts[0], yPts[0]);
        for (int i = 1; i < 4; i++) g.lineTo(xPts[i], yPts[i]);
        g.closePath();
        g.clip();

        int cols = 12, rows = 12;
        Random gridRng = new Random(4242);
        // Grass drip heights per column (0–rows)
        int[] grassDrips = {3, 4, 3, 5, 4, 3, 4, 5, 3, 4, 3, 4};

        // Column i reads grassDrips[i], so that array needs at least cols entries. Rows with j
        // below the value are grass: a value of 5 colours the top 5 of 12 rows, about 17.5 px of
        // the 42 px depth.
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                double u0 = (double) i / cols,     u1 = (double)(i+1)/cols;
                double v0 = (double) j / rows,     v1 = (double)(j+1)/rows;
                // u runs along the top edge from (cx−rx, cy) to (cx, cy+ry), and v goes straight
                // down by depth, so each cell is a parallelogram with vertical sides.
                double px0 = cx - rx + u0 * rx,   py0 = cy + u0 * ry + v0 * depth;
                double px1 = cx - rx + u1 * rx,   py1 = cy + u1 * ry + v0 * depth;
                double px2 = cx - rx + u1 * rx,   py2 = cy + u1 * ry + v1 * depth;
                double px3 = cx - rx + u0 * rx,   py3 = cy + u0 * ry + v1 * depth;
                boolean isGrass = j < grassDrips[i];
                // Both branches draw exactly one number from gridRng for each cell, so the colour
                // sequence stays fixed for a given seed.
                if (isGrass) {
                    g.setFill(grassSide[gridRng.nextInt(grassSide.length)]);
                } else {
                    g.setFill(dirt[gridRng.nextInt(dirt.length)]);
                }
                g.fillPolygon(new double[]{px0,px1,px2,px3}, new double[]{py0,py1,py2,py3}, 4);
            }
        }
        g.restore();

        // Obwódka krawędzi
        g.setStroke(Color.rgb(0,0,0,0.35));
        g.setLineWidth(1.0);
        // The same outline as the top face but dark and translucent, drawn after restore so it is
        // not clipped.
        g.strokePolygon(xPts, yPts, 4);
    }

    /** Right face — darker dirt */
    private void drawRightFace(GraphicsContext g, double cx, double cy,
                               double rx, double ry, double depth) {
        Color[] dirtDark = {
            Color.web("#583d28"), Color.web("#4b3320"), Color.web("#3f2a18"),
            Color.web("#64452e"), Color.web("#352213")
        };
        Color[] grassSideDark = {
            Color.web("#38681d"), Color.web("#417a22"), Color.web("#2f5516"),
            Color.web("#4a8c27")
        };
        // Corners in order: front-top corner, right vertex, the point below it, front-bottom
        // corner.
        double[] xPts = {cx, cx + rx, cx + rx, cx};
        double[] yPts = {cy + ry, cy, cy + depth, cy + ry + depth};

        g.save();
        g.beginPath();
        g.moveTo(xPts[0], yPts[0]);
        for (int i = 1; i < 4; i++) g.lineTo(xPts[i], yPts[i]);
        g.closePath();
        g.clip();

        int cols = 12, rows = 12;
        // This face uses a different seed and drip table from the left face, so the two sides show
        // different patterns.
        Random gridRng = new Random(777);
        int[] grassDrips = {4, 3, 5, 3, 4, 3, 5, 4, 3, 4, 3, 4};

        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                double u0 = (double) i / cols,   u1 = (double)(i+1)/cols;
                double v0 = (double) j / rows,   v1 = (double)(j+1)/rows;
                // Mirrors the left face: u moves from (cx, cy+ry) up to (cx+rx, cy), so y falls by
                // u*ry while v adds depth downward.
                double px0 = cx + u0 * rx,         py0 = cy + ry - u0 * ry + v0 * depth;
                double px1 = cx + u1 * rx,         py1 = cy + ry - u1 * ry + v0 * depth;
                double px2 = cx + u1 * rx,         py2 = cy + ry - u1 * ry + v1 * depth;
                double px3 = cx + u0 * rx,         py3 = cy + ry - u0 * ry + v1 * depth;
                boolean isGrass = j < grassDrips[i];
                if (isGrass) {
                    g.setFill(grassSideDark[gridRng.nextInt(grassSideDark.length)]);
                } else {
                    g.setFill(dirtDark[gridRng.nextInt(dirtDark.length)]);
                }
                g.fillPolygon(new double[]{px0,px1,px2,px3}, new double[]{py0,py1,py2,py3}, 4);
            }
        }
        g.restore();

        // The outline alpha of 0.45 is stronger than the left face's 0.35.
        g.setStroke(Color.rgb(0,0,0,0.45));
        g.setLineWidth(1.0);
        g.strokePolygon(xPts, yPts, 4);
    }
}
