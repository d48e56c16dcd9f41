/*
 * Builds six fixed 64×64 character skin textures in memory and hands them out as JavaFX images.
 * Each getter looks up its key in one shared map and runs the matching generator only when that
 * key has no entry. Every generator paints rectangles through fill and single pixels through
 * setPix onto a fresh ARGB image, then passes it to toFxImage, which round-trips it through PNG
 * bytes. toPngBytes goes the other way and turns any JavaFX image back into PNG bytes.
 */
package pl.tellanex.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

import javax.imageio.ImageIO;

/**
 * Generuje domyślne skiny Minecraft (64×64 px)
 * wyłącznie za pomocą AWT — żadnych plików zewnętrznych.
 */
public final class DefaultSkins {

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private DefaultSkins() {}

    /**
     * Maps each fixed key to its generated image. computeIfAbsent stores nothing when the
     * generator returns null, so a failed PNG conversion is not cached and the next getter call
     * generates again. A successful result is reused, so every caller gets the same Image
     * instance.
     */
    private static final Map<String, Image> CACHE = new HashMap<>();

    /** Zwracają skiny z cache, generując je przy pierwszym użyciu */
    public static Image getSteve()   { return CACHE.computeIfAbsent("steve",   k -> generateSteveSkin()); }
    public static Image getAlex()    { return CACHE.computeIfAbsent("alex",    k -> generateAlexSkin()); }
    public static Image getKnight()  { return CACHE.computeIfAbsent("knight",  k -> generateKnightSkin()); }
    /**
     * The key strings only have to differ from one another, because the map is private and they
     * never leave this class.
     */
    public static Image getDarkPvp() { return CACHE.computeIfAbsent("dark_pvp",k -> generateDarkPvpSkin()); }
    public static Image getCyber()   { return CACHE.computeIfAbsent("cyber",   k -> generateCyberSkin()); }
    public static Image getHoodie()  { return CACHE.computeIfAbsent("hoodie",  k -> generateHoodieSkin()); }

    // ─── Generatory ─────────────────────────────────────────────────────────

    public static Image generateSteveSkin() {
        // A new TYPE_INT_ARGB image starts with every pixel at zero, which is fully transparent,
        // so any region left unpainted stays see-through in the texture.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // The Graphics2D fills and the direct setPix writes go into the same raster, so the result
        // depends only on call order: a later opaque fill covers whatever was there before it.
        Graphics2D g = img.createGraphics();

        // ====== GŁOWA ======
        int headBase = 0xFF583A22;
        int skin   = 0xFFC78B60; // ciepła skóra
        int hair   = 0xFF4A301A; // ciemnobrązowe włosy
        int eye_w  = 0xFFFFFFFF;
        int eye_p  = 0xFF2C488F; // niebieskie oczy Steve
        int mouth  = 0xFFB3734C; // usta

        // Tło obszaru głowy
        fill(g, 0, 0, 32, 16, headBase);
        // Twarz
        fill(g, 8, 8, 8, 8, skin);
        // Oczy: x=9-10 i 13-14, y=12
        setPix(img, 9,  12, eye_w);
        // The eye pixels are written after the 8×8 face fill at (8,8). Swapping that order would
        // let the face colour cover them.
        setPix(img, 10, 12, eye_p);
        setPix(img, 13, 12, eye_p);
        setPix(img, 14, 12, eye_w);
        // Usta
        fill(g, 10, 13, 4, 1, mouth);
        // broda
        fill(g, 10, 14, 4, 1, headBase);
        // Włosy: górna linia + boki
        fill(g, 8, 8, 8, 2, hair);   // top
        // The hair fill covers rows 8–9 of the face (x 8–15). These two pixels extend it one row
        // down at the outer columns x=8 and x=15.
        setPix(img, 8, 10, hair);    // left edge
        setPix(img,15, 10, hair);    // right edge

        // ====== KORPUS ======
        int torso = 0xFF009EA8; // turkusowa koszulka Steve
        int sleeve = 0xFF00AAB5;
        // Paints the whole 24×16 block at (16,16). The opaque fills after it overwrite parts of
        // it, so these calls must keep their order.
        fill(g, 16, 16, 24, 16, torso); // całe ciało (uproszczone)
        // Detale koszulki
        fill(g, 20, 20, 8, 12, sleeve);
        fill(g, 22, 20, 4, 2, skin); // dekolt

        // ====== PRAWE RAMIĘ ======
        fill(g, 40, 16, 16, 16, skin);       // skóra ręki
        // Only the top 4 rows of the 16×16 arm region get the sleeve colour. It is drawn after the
        // skin fill so it overwrites those rows.
        fill(g, 40, 16, 16, 4,  sleeve);     // rękaw (góra)
        // Lewe ramię
        fill(g, 32, 48, 16, 16, skin);
        fill(g, 32, 48, 16, 4,  sleeve);

        // ====== PRAWA NOGA =====
        fill(g, 0, 16, 16, 16, 0xFF2B3A7A);  // spodnie ciemne
        // Covers rows 28–31 of the leg region, painted over the trouser colour.
        fill(g, 0, 28, 16, 4,  0xFF555555);  // pas/cholewka
        // Lewa noga
        fill(g, 16, 48, 16, 16, 0xFF2B3A7A);
        fill(g, 16, 60, 16, 4,  0xFF555555);

        // All painting is done at this point, so the Graphics2D is released before the image is
        // encoded.
        g.dispose();
        // Can return null if PNG encoding or decoding throws. In that case the getter leaves the
        // cache entry empty.
        return toFxImage(img);
    }

    public static Image generateAlexSkin() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        int skin  = 0xFFE0A780;
        int hair  = 0xFFC95B20; // rude włosy Alex
        int eye_w = 0xFFFFFFFF;
        int eye_p = 0xFF2F7D40;
        int torso = 0xFF5A7942; // zielona koszulka

        // Głowa
        fill(g, 0, 0, 32, 16, 0xFFBD541D);
        fill(g, 8, 8, 8, 8, skin);
        setPix(img, 9,  12, eye_w); setPix(img, 10, 12, eye_p);
        setPix(img, 13, 12, eye_p); setPix(img, 14, 12, eye_w);
        // The mouth is 2×1 pixels at x 11–12 on row 14, inside the face square.
        fill(g, 11, 14, 2, 1, 0xFFB86B52); // usta
        // Włosy
        fill(g, 40, 8, 8, 3, hair);
        // The hair band covers x 40–47 on rows 8–10. These two pixels on row 11 extend its outer
        // columns one row lower.
        setPix(img, 40, 11, hair); setPix(img, 47, 11, hair);

        // Korpus
        fill(g, 16, 16, 24, 16, torso);
        fill(g, 20, 20, 8, 12, 0xFF628448);
        fill(g, 22, 20, 4, 2, skin); // dekolt
        // Two-row band on rows 29–30 inside the 8×12 block at (20,20). It is drawn last so it
        // stays on top.
        fill(g, 20, 29, 8, 2, 0xFF4A3423); // pasek

        // Prawe ramię
        fill(g, 40, 16, 16, 16, skin);
        fill(g, 40, 16, 16, 4, torso);
        // Lewe ramię
        fill(g, 32, 48, 16, 16, skin);
        fill(g, 32, 48, 16, 4, torso);

        // Prawa noga
        fill(g, 0, 16, 16, 16, 0xFF5A4432);
        // Covers the bottom 6 rows (26–31) of the leg region, painted over the leg colour.
        fill(g, 0, 26, 16, 6, 0xFF36281E); // pasek
        // Lewa noga
        fill(g, 16, 48, 16, 16, 0xFF5A4432);
        fill(g, 16, 58, 16, 6, 0xFF36281E);

        g.dispose();
        return toFxImage(img);
    }

    public static Image generateDarkPvpSkin() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        int skin   = 0xFFD8B48A;
        int dark   = 0xFF18181B; // czarna zbroja
        int trim   = 0xFF27272A;
        int accent = 0xFFA855F7;

        // Głowa
        fill(g, 0, 0, 32, 16, dark);
        fill(g, 8, 8, 8, 8, skin);
        setPix(img, 9,  12, 0xFFEF4444);
        setPix(img, 10, 12, 0xFFDC2626);
        setPix(img, 13, 12, 0xFFDC2626);
        setPix(img, 14, 12, 0xFFEF4444);
        // Three rows (13–15) across x 40–47, painted in the trim colour.
        fill(g, 40, 13, 8, 3, trim);

        // Czarna zbroja korpus
        fill(g, 16, 16, 24, 16, dark);
        fill(g, 20, 20, 8, 12, trim);
        fill(g, 23, 23, 2, 6, accent);
        // Alpha 0xAA is below full, so under the default source-over rule this blends with what is
        // already there. Nothing has been painted at rows 36–47 yet, so the area stays partly
        // transparent instead of turning opaque.
        fill(g, 20, 36, 8, 12, 0xAA18181B); // spódnica

        // Ramiona zbroji
        fill(g, 40, 16, 16, 16, dark);
        // Rows 26–29 of the arm region are repainted with skin after the dark fill.
        fill(g, 40, 26, 16, 4, skin);

        fill(g, 32, 48, 16, 16, dark);
        fill(g, 32, 58, 16, 4, skin);

        // Nogi (spodnie/buty)
        fill(g, 0, 16, 16, 16, 0xFF09090B);
        fill(g, 16,48, 16, 16, 0xFF09090B);

        g.dispose();
        return toFxImage(img);
    }

    public static Image generateKnightSkin() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        int steel  = 0xFF71717A;
        int darkS  = 0xFF52525B;
        int visor  = 0xFF06B6D4;
        int gold   = 0xFFF59E0B;

        // Hełm
        fill(g, 0, 0, 32, 16, steel);
        fill(g, 8, 8, 8, 8, darkS);
        // The 6×2 visor band at (9,11) sits inside the darker face. The two lighter pixels on row
        // 11 are written after it so they stay visible.
        fill(g, 9, 11, 6, 2, visor);
        setPix(img,10,11,0xFFE0F2FE); setPix(img,13,11,0xFFE0F2FE);
        // Półprzezroczysta nakładka hełmu
        fill(g, 40, 8, 8, 8, 0x883F3F46);

        // Zbroja
        fill(g, 16,16, 24,16, darkS);
        fill(g, 20,20, 8, 12, steel);
        fill(g, 22,22, 4, 4, gold);   // kryza

        fill(g, 40,16, 16,16, steel);
        fill(g, 32,48, 16,16, steel);

        // Nogi
        fill(g, 0, 16, 16,16, 0xFF3F3F46);
        fill(g,16, 48, 16,16, 0xFF3F3F46);

        g.dispose();
        return toFxImage(img);
    }

    public static Image generateCyberSkin() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        int body  = 0xFF0F172A;
        int trim  = 0xFF3B82F6;
        int neon  = 0xFF60A5FA;

        // Głowa + neon visor
        fill(g, 0, 0, 32, 16, body);
        fill(g, 8, 8, 8, 8, 0xFF1E293B);
        // This band fills rows 11–12 across the whole face. The two 2×2 neon squares at x=9 and
        // x=13 must follow it to sit on top.
        fill(g, 8, 11, 8, 2, trim);
        fill(g, 9, 11, 2, 2, neon);
        fill(g,13, 11, 2, 2, neon);

        // Korpus
        fill(g,16,16, 24,16, body);
        fill(g,20,20, 8,12, 0xFF1E293B);
        fill(g,21,22, 6,2, 0xFF10B981);
        fill(g,40,16, 16,16, 0xFF1E293B);
        fill(g,32,48, 16,16, 0xFF1E293B);

        // Legs
        fill(g, 0, 16, 16,16, body);
        fill(g,16, 48, 16,16, body);

        g.dispose();
        return toFxImage(img);
    }

    public static Image generateHoodieSkin() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        int hood  = 0xFFDC2626;
        int inner = 0xFFFED7AA;
        int eye_p = 0xFF3B82F6;

        // Głowa (widoczna twarz)
        fill(g, 0, 0, 32, 16, 0xFF451A03);
        fill(g, 8, 8, 8, 8, inner);
        setPix(img, 9,  12, 0xFFFFFFFF); setPix(img, 10, 12, eye_p);
        setPix(img, 13, 12, eye_p);      setPix(img, 14, 12, 0xFFFFFFFF);
        // Bluza z kapturem
        fill(g, 16,16, 24,16, hood);
        fill(g, 20,20, 8, 12, 0xFFEF4444);
        fill(g, 22,20, 4, 2, inner); // inside hood
        // The 2×4 strip at (23,24) is drawn after the 8×12 panel so it stays on top.
        fill(g, 23,24, 2, 4, 0xFFFFFFFF); // sznurek

        fill(g,40,16, 16,16, hood);
        fill(g,40,27, 16,3, inner);
        fill(g,32,48, 16,16, hood);
        fill(g,32,59, 16,3, inner);

        fill(g, 0,16, 16,16, 0xFF18181B);
        // Rows 29–31 of the leg area get the light colour. The copy at (16,61) keeps the same
        // offset of 13 rows inside the region that starts at y=48.
        fill(g, 0,29, 16,3, 0xFFF4F4F5);
        fill(g,16,48, 16,16, 0xFF18181B);
        fill(g,16,61, 16,3, 0xFFF4F4F5);

        g.dispose();
        return toFxImage(img);
    }

    // ─── Helpers ───────────────────────────────────────────────────────────

    private static void fill(Graphics2D g, int x, int y, int w, int h, int argb) {
        // The true flag makes Color keep the top byte as alpha. Without it, every colour would be
        // painted fully opaque.
        g.setColor(new Color(argb, true));
        // fillRect uses the context's current composite, which is source-over by default, so
        // translucent colours mix with the pixels already present.
        g.fillRect(x, y, w, h);
    }

    private static void setPix(BufferedImage img, int x, int y, int argb) {
        // Coordinates outside the image are dropped silently instead of reaching setRGB, which may
        // throw on them. setRGB writes the value as it is, with no blending.
        if (x >= 0 && x < img.getWidth() && y >= 0 && y < img.getHeight()) {
            img.setRGB(x, y, argb);
        }
    }

    /** Konwertuje BufferedImage do JavaFX Image przez PNG bytes */
    private static Image toFxImage(BufferedImage bi) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is encoded to PNG in memory and then decoded by JavaFX's Image constructor
            // from the resulting bytes.
            ImageIO.write(bi, "png", baos);
            return new Image(new ByteArrayInputStream(baos.toByteArray()));
        } catch (Exception e) {
            // Any exception here yields null instead of propagating, so callers must handle a null
            // image.
            return null;
        }
    }

    /** Konwertuje JavaFX Image do PNG bytes */
    public static byte[] toPngBytes(Image img) {
        // A null input gives a null output.
        if (img == null) return null;
        // Width and height are cast to int, which drops any fractional part of the JavaFX size.
        int w = (int) img.getWidth();
        int h = (int) img.getHeight();
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        PixelReader pr = img.getPixelReader();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                javafx.scene.paint.Color c = pr.getColor(x, y);
                // Each channel runs from 0.0 to 1.0 and is scaled by 255 and truncated: opacity
                // 0.5 becomes 127 and 1.0 becomes 255. The four bytes are then packed as alpha,
                // red, green, blue.
                int argb = ((int)(c.getOpacity() * 255) << 24) |
                           ((int)(c.getRed()    * 255) << 16) |
                           ((int)(c.getGreen()  * 255) << 8)  |
                            (int)(c.getBlue()   * 255);
                bi.setRGB(x, y, argb);
            }
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            // An encoding failure returns null, the same result as a null input.
            return null;
        }
    }
}
