/*
 * Draws a blocky character figure on a JavaFX Canvas by reading the texels of a skin texture and
 * painting each one as a scaled rectangle, or draws the whole texture flat. renderToCanvas works
 * out a layout from the canvas size, the view angle and the arm width, then calls drawPart once
 * per body region and once per overlay region. drawPart does the per-texel copy. extractHeadAvatar
 * builds a separate 64x64 image from the two head regions. A missing or failed texture is swapped
 * for a default from DefaultSkins, and the class keeps no state between calls.
 */
package pl.tellanex.ui;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Renderer skinów 2D.
 * Rysuje model postaci bezpośrednio z pikseli skina.
 */
public final class SkinRenderer2D {

    public enum ViewAngle { FRONT, BACK, FLAT }
    public enum ModelType { CLASSIC, SLIM }

    private SkinRenderer2D() {}

    /**
     * Rysuje model postaci (przód/tył) albo płaską teksturę na podanym Canvasie.
     */
    public static void renderToCanvas(Canvas canvas, Image skinTexture, ViewAngle viewAngle, ModelType modelType, boolean showLayers) {
        // With no canvas there is nothing to draw on, so the call ends silently.
        if (canvas == null) return;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        // The whole canvas is cleared first because the parts below paint only opaque texels and
        // would otherwise leave the previous figure showing through.
        gc.clearRect(0, 0, w, h);

        // A null texture, one that failed to load, or one narrower than a pixel is replaced with
        // the default matching the model type: slim gets one default and classic the other.
        if (skinTexture == null || skinTexture.isError() || skinTexture.getWidth() < 1) {
            skinTexture = (modelType == ModelType.SLIM) ? DefaultSkins.getAlex() : DefaultSkins.getSteve();
        }

        // The flat view shows the whole texture and returns before the shadow and the body layout
        // are computed.
        if (viewAngle == ViewAngle.FLAT) {
            renderFlatTexture(gc, skinTexture, w, h);
            return;
        }

        boolean slim = (modelType == ModelType.SLIM);
        boolean back = (viewAngle == ViewAngle.BACK);

        // The shadow is an oval 110 wide and 16 tall, centred horizontally, with its top 24 pixels
        // above the bottom edge.
        double shadowY = h - 24;
        gc.setFill(Color.rgb(0, 0, 0, 0.45));
        gc.fillOval(w / 2 - 55, shadowY, 110, 16);

        // The figure is 16 texels wide for classic (4 arm + 8 body + 4 arm) or 14 for slim (3 + 8
        // + 3), and 32 tall (8 head + 12 body + 12 legs).
        double totalCharWidth = slim ? 14.0 : 16.0;
        // The scale is the smaller of the two fits, leaving 30 px of horizontal and 40 px of
        // vertical margin; a 300x400 classic canvas gives min(270/16, 360/32) = min(16.875, 11.25)
        // = 11.25, so the figure is 180 wide and startX is 60.
        double scale = Math.min((w - 30.0) / totalCharWidth, (h - 40.0) / 32.0);
        double startX = (w - (totalCharWidth * scale)) / 2.0;
        double startY = 12.0;

        PixelReader pr = skinTexture.getPixelReader();
        if (pr == null) return;
        int imgW = (int) skinTexture.getWidth();
        int imgH = (int) skinTexture.getHeight();
        // A texture at least 64 tall is treated as having its own left-limb and overlay regions; a
        // shorter one reuses the right-limb regions mirrored and gets only the head overlay.
        boolean is64x64 = (imgH >= 64);

        // Rozmiary w pikselach przeliczone ze skali
        int armWidth = slim ? 3 : 4;
        double armWPix = armWidth * scale;
        double bodyWPix = 8.0 * scale;
        double headWPix = 8.0 * scale;
        double headHPix = 8.0 * scale;
        double bodyHPix = 12.0 * scale;
        double legWPix = 4.0 * scale;
        double legHPix = 12.0 * scale;

        // The head and body start one arm width in from startX, which leaves room for an arm on
        // each side.
        double headX = startX + armWPix;
        double headY = startY;
        double bodyX = startX + armWPix;
        double bodyY = startY + headHPix;

        // Rozmieszczenie rąk i nóg na podstawie kąta widoku
        double rightArmX = back ? startX + armWPix + bodyWPix : startX;
        double leftArmX = back ? startX : startX + armWPix + bodyWPix;
        double armY = bodyY;

        // The legs swap sides the same way, each 4 texels wide under the 8-texel body.
        double rightLegX = back ? startX + armWPix + legWPix : startX + armWPix;
        double leftLegX = back ? startX + armWPix : startX + armWPix + legWPix;
        double legY = bodyY + bodyHPix;

        // Any exception while drawing is only printed to stderr, so whatever was painted before it
        // stays on the canvas.
        try {
            // 1. Nogi (Legs / Trousers)
            if (is64x64) {
                // The left leg has its own region at y 52 in tall textures.
                drawPart(gc, pr, imgW, imgH, back ? 28 : 20, 52, 4, 12, leftLegX, legY, legWPix, legHPix, false);
            } else {
                // Short textures have no left-leg region, so the right-leg region is drawn
                // mirrored instead.
                drawPart(gc, pr, imgW, imgH, back ? 12 : 4, 20, 4, 12, leftLegX, legY, legWPix, legHPix, true);
            }
            // The right leg region is the same in both texture heights.
            drawPart(gc, pr, imgW, imgH, back ? 12 : 4, 20, 4, 12, rightLegX, legY, legWPix, legHPix, false);

            // 2. Tułów (Body)
            drawPart(gc, pr, imgW, imgH, back ? 32 : 20, 20, 8, 12, bodyX, bodyY, bodyWPix, bodyHPix, false);

            // 3. Ramiona (Arms)
            if (is64x64) {
                // The back face starts at the front x plus the arm width plus 4: 36 + 3 + 4 = 43
                // for slim and 36 + 4 + 4 = 44 for classic. Arms use the leg height because both
                // are 12 texels tall.
                drawPart(gc, pr, imgW, imgH, back ? (slim ? 43 : 44) : 36, 52, armWidth, 12, leftArmX, armY, armWPix, legHPix, false);
            } else {
                // Short textures reuse the right-arm region mirrored, reading 4 source columns
                // into the arm's drawn width.
                drawPart(gc, pr, imgW, imgH, back ? 52 : 44, 20, 4, 12, leftArmX, armY, armWPix, legHPix, true);
            }
            // The right arm's back face is derived the same way: 44 + 3 + 4 = 51 for slim and 44 +
            // 4 + 4 = 52 for classic.
            drawPart(gc, pr, imgW, imgH, back ? (slim ? 51 : 52) : 44, 20, armWidth, 12, rightArmX, armY, armWPix, legHPix, false);

            // 4. Głowa (Head)
            drawPart(gc, pr, imgW, imgH, back ? 24 : 8, 8, 8, 8, headX, headY, headWPix, headHPix, false);

            // 5. Nakładki 2nd Layer (Kapelusze, bluzy, szaliki)
            if (showLayers) {
                // Each overlay is grown by 0.4 texel on every side so it sits just outside the
                // base part it covers; drawn after all base parts, it paints over them.
                double expand = scale * 0.4; // lekkie wystawanie warstwy zewnętrznej

                // Nakładki na nogi
                if (is64x64) {
                    // The leg overlays sit at y 52 (left) and y 36 (right), and exist only in tall
                    // textures.
                    drawPart(gc, pr, imgW, imgH, back ? 12 : 4, 52, 4, 12, leftLegX - expand, legY - expand, legWPix + expand * 2, legHPix + expand * 2, false);
                    drawPart(gc, pr, imgW, imgH, back ? 12 : 4, 36, 4, 12, rightLegX - expand, legY - expand, legWPix + expand * 2, legHPix + expand * 2, false);
                }
                // Nakładka na tułów (Bluzy w grze)
                if (is64x64) {
                    drawPart(gc, pr, imgW, imgH, back ? 32 : 20, 36, 8, 12, bodyX - expand, bodyY - expand, bodyWPix + expand * 2, bodyHPix + expand * 2, false);
                }
                // Nakładki na ręce
                if (is64x64) {
                    // The arm overlays use the same back-face arithmetic as the base arms: 52 + 3
                    // + 4 = 59 for slim and 52 + 4 + 4 = 60 for classic.
                    drawPart(gc, pr, imgW, imgH, back ? (slim ? 59 : 60) : 52, 52, armWidth, 12, leftArmX - expand, armY - expand, armWPix + expand * 2, legHPix + expand * 2, false);
                    drawPart(gc, pr, imgW, imgH, back ? (slim ? 51 : 52) : 44, 36, armWidth, 12, rightArmX - expand, armY - expand, armWPix + expand * 2, legHPix + expand * 2, false);
                }
                // Nakładka na głowę (Hełm/Hat)
                double headExpand = scale * 0.5;
                // The head overlay is drawn for every texture height, grown by half a texel on
                // each side and painted last so it covers the head.
                drawPart(gc, pr, imgW, imgH, back ? 56 : 40, 8, 8, 8, headX - headExpand, headY - headExpand, headWPix + headExpand * 2, headHPix + headExpand * 2, false);
            }

        } catch (Exception ex) {
            System.err.println("Błąd renderowania skina: " + ex.getMessage());
        }
    }

    /**
     * Copies a srcW x srcH block of texels into the destination rectangle, each texel becoming a
     * rectangle dstW/srcW by dstH/srcH. Texels with opacity of 0.05 or less are skipped, so what
     * lies underneath shows through. Reads outside the image are skipped, so a region beyond a
     * short texture draws nothing. For example, srcW 4 and dstW 45 give pixW 11.25.
     */
    private static void drawPart(GraphicsContext gc, PixelReader pr, int imgW, int imgH,
                                 int srcX, int srcY, int srcW, int srcH,
                                 double dstX, double dstY, double dstW, double dstH, boolean mirrorX) {
        if (pr == null) return;
        double pixW = dstW / srcW;
        double pixH = dstH / srcH;

        for (int y = 0; y < srcH; y++) {
            for (int x = 0; x < srcW; x++) {
                // Mirroring reverses the columns: with srcW 4, x = 0 reads srcX + 3.
                int readX = mirrorX ? (srcX + srcW - 1 - x) : (srcX + x);
                int readY = srcY + y;

                if (readX >= 0 && readX < imgW && readY >= 0 && readY < imgH) {
                    Color color = pr.getColor(readX, readY);
                    if (color.getOpacity() > 0.05) {
                        gc.setFill(color);
                        // The extra half pixel overlaps neighbouring rectangles so fractional
                        // positions leave no visible seams between texels.
                        gc.fillRect(dstX + (x * pixW), dstY + (y * pixH), pixW + 0.5, pixH + 0.5);
                    }
                }
            }
        }
    }

    /**
     * Fits the texture into a centred square with side min(w - 30, h - 30), so a non-square
     * texture is stretched to square.
     */
    private static void renderFlatTexture(GraphicsContext gc, Image skin, double w, double h) {
        double sz = Math.min(w - 30, h - 30);
        double x = (w - sz) / 2.0;
        double y = (h - sz) / 2.0;
        // Smoothing is turned off so upscaled texels keep hard edges.
        gc.setImageSmoothing(false);
        gc.drawImage(skin, x, y, sz, sz);
        gc.setStroke(Color.rgb(255, 255, 255, 0.15));
        gc.setLineWidth(1);
        gc.strokeRect(x, y, sz, sz);
    }

    /**
     * Generuje ze skina awatar twarzy (Głowa + Nakładka) zwiększony do rozmiaru 64x64 piksele.
     */
    public static Image extractHeadAvatar(Image skin) {
        // Any unusable input falls back to the classic default texture.
        if (skin == null || skin.isError() || skin.getWidth() < 1) {
            skin = DefaultSkins.getSteve();
        }
        PixelReader pr = skin.getPixelReader();
        // Without a pixel reader the default texture itself is returned rather than a head avatar.
        if (pr == null) return DefaultSkins.getSteve();

        int imgW = (int) skin.getWidth();
        int imgH = (int) skin.getHeight();
        int size = 64;
        WritableImage out = new WritableImage(size, size);
        PixelWriter pw = out.getPixelWriter();

        // The 8x8 head is enlarged by 64 / 8 = 8, so each texel fills an 8x8 block of the output.
        int scale = size / 8; // 8x8 kwadratów z oryginalnej skórki przeskalowanych do 64x64

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // warstwa spodnia głowy (8,8)
                int sx = 8 + x, sy = 8 + y;
                // Out-of-range texels count as transparent, and transparent base texels are filled
                // with a fixed skin tone so the avatar has no holes.
                Color c = (sx < imgW && sy < imgH) ? pr.getColor(sx, sy) : Color.TRANSPARENT;
                if (c.getOpacity() <= 0.05) {
                    c = Color.web("#c78b60"); // fallback kolor skóry
                }
                // Rysowanie zwiększone
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        pw.setColor(x * scale + dx, y * scale + dy, c);
                    }
                }
            }
        }

        // The second pass paints the overlay region over the base. setColor replaces pixels rather
        // than blending them, so a semi-transparent overlay texel above 0.05 opacity fully
        // replaces the base colour under it.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // warstwa wierzchnia głowy (40,8)
                int sx = 40 + x, sy = 8 + y;
                if (sx < imgW && sy < imgH) {
                    Color c = pr.getColor(sx, sy);
                    if (c.getOpacity() > 0.05) {
                        for (int dy = 0; dy < scale; dy++) {
                            for (int dx = 0; dx < scale; dx++) {
                                pw.setColor(x * scale + dx, y * scale + dy, c);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }
}
