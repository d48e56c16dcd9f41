/*
 * Draws GUI text from two texture atlases, one regular and one bold, that are built at runtime
 * from bundled TrueType fonts. init loads each font through AWT and paints characters 32 to 383 in
 * white onto a 1024x1024 image. It records each glyph's rectangle and advance in a map, then
 * copies the image into a native image handed to the client under a "luma" identifier. The draw
 * and width methods call init lazily and walk the string one glyph at a time at half scale, using
 * '?' for unknown characters. When the atlas or glyph map is missing, they fall back to the
 * client's own text calls.
 */
package pl.tellanex.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class LumaFont {

    /**
     * Side length in pixels of each square atlas; the row-wrap check in createAtlas keeps a 4
     * pixel margin inside it.
     */
    private static final int ATLAS_SIZE = 1024;
    private static final int CHAR_START = 32;
    /**
     * Exclusive bound, so 352 characters (32 through 383) are rasterized per font.
     */
    private static final int CHAR_END = 384; // Printable ASCII through Latin Extended-A

    /**
     * Rectangle of one character in atlas pixels, with x and y at its top-left corner, plus its
     * horizontal advance at atlas scale; rendering halves these values.
     */
    private static class Glyph {
        int x, y, width, height;
        int advance;
    }

    private static final Map<Character, Glyph> regularGlyphs = new HashMap<>();
    private static final Map<Character, Glyph> boldGlyphs = new HashMap<>();

    private static class_2960 regularTextureId = null;
    private static class_2960 boldTextureId = null;

    /**
     * Returned by getHeight; it stays 14 unless init finishes, which sets it to 12.
     */
    private static int fontHeight = 14;
    private static boolean initialized = false;

    /**
     * An exception leaves initialized false, so every later draw or width call tries the whole
     * build again.
     */
    public static synchronized void init() {
        if (initialized)
            return;

        try {
            Font regularAwt = loadAwtFont("/assets/luma/fonts/GoogleSans-Medium.ttf", 26f);
            Font boldAwt = loadAwtFont("/assets/luma/fonts/GoogleSans-Bold.ttf", 26f);

            regularTextureId = createAtlas(regularAwt, regularGlyphs, "google_sans_reg");
            boldTextureId = createAtlas(boldAwt, boldGlyphs, "google_sans_bold");

            fontHeight = 12;

            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the resource is absent or cannot be parsed, this returns a plain SansSerif font of the
     * requested size truncated to an int, so the atlas is still built.
     */
    private static Font loadAwtFont(String resourcePath, float size) {
        try (InputStream in = LumaFont.class.getResourceAsStream(resourcePath)) {
            if (in != null)
                return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(size);
        } catch (Exception ignored) {
        }
        return new Font("SansSerif", Font.PLAIN, (int) size);
    }

    private static class_2960 createAtlas(Font font, Map<Character, Glyph> glyphMap, String name) {
        BufferedImage img = new BufferedImage(ATLAS_SIZE, ATLAS_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();

        // drawString positions text by its baseline, so curY is a baseline that starts one ascent
        // below the 4 pixel top margin.
        int curX = 4, curY = 4 + fm.getAscent();
        int rowHeight = fm.getHeight() + 6;

        for (int i = CHAR_START; i < CHAR_END; i++) {
            char c = (char) i;
            String s = String.valueOf(c);
            int adv = fm.charWidth(c);
            // Two pixels of padding past the advance, plus the 4 pixel gap added after each glyph,
            // keep antialiased edges from touching neighbours.
            int w = adv + 2, h = fm.getHeight();

            // If the next cell would reach past ATLAS_SIZE - 4, for example curX 1000 with w 20,
            // drawing restarts at x 4 on the next row.
            if (curX + w >= ATLAS_SIZE - 4) {
                curX = 4;
                curY += rowHeight;
            }

            g.setColor(Color.WHITE);
            g.drawString(s, curX, curY);

            Glyph glyph = new Glyph();
            glyph.x = curX;
            // Converts the baseline back to the top of the cell so x, y, width and height describe
            // the painted region.
            glyph.y = curY - fm.getAscent();
            glyph.width = w;
            glyph.height = h;
            glyph.advance = adv;

            glyphMap.put(c, glyph);
            curX += w + 4;
        }
        g.dispose();

        class_1011 nativeImage = new class_1011(class_1011.class_1012.field_4997, ATLAS_SIZE, ATLAS_SIZE, false);
        for (int y = 0; y < ATLAS_SIZE; y++) {
            for (int x = 0; x < ATLAS_SIZE; x++) {
                int argb = img.getRGB(x, y);
                int a = (argb >> 24) & 0xFF, r = (argb >> 16) & 0xFF, gr = (argb >> 8) & 0xFF, b = argb & 0xFF;
                nativeImage.method_61941(x, y, (a << 24) | (r << 16) | (gr << 8) | b);
            }
        }

        // Each atlas gets a distinct path (fonts/google_sans_reg or fonts/google_sans_bold) under
        // the luma namespace.
        class_2960 id = class_2960.method_60655("luma", "fonts/" + name);
        class_1043 texture = new class_1043(nativeImage);
        class_310.method_1551().method_1531().method_4616(id, texture);
        return id;
    }

    public static void draw(class_332 ctx, String text, float x, float y, int color) {
        renderString(ctx, text, x, y, color, false);
    }

    public static void drawBold(class_332 ctx, String text, float x, float y, int color) {
        renderString(ctx, text, x, y, color, true);
    }

    /**
     * Shifts left by half the measured width, so text 40 units wide centred at 100 starts at 80.
     */
    public static void drawCentered(class_332 ctx, String text, float cx, float y, int color) {
        float w = getWidth(text);
        draw(ctx, text, cx - w / 2f, y, color);
    }

    public static void drawCenteredBold(class_332 ctx, String text, float cx, float y, int color) {
        float w = getBoldWidth(text);
        drawBold(ctx, text, cx - w / 2f, y, color);
    }

    private static void renderString(class_332 ctx, String text, float x, float y, int color, boolean bold) {
        if (!initialized)
            init();
        if (text == null || text.isEmpty())
            return;

        class_2960 texId = bold ? boldTextureId : regularTextureId;
        Map<Character, Glyph> map = bold ? boldGlyphs : regularGlyphs;

        // Reached when init failed, so drawing goes through the client's own text call at integer
        // coordinates.
        if (texId == null || map.isEmpty()) {
            ctx.method_51433(class_310.method_1551().field_1772, text, (int) x, (int) y, color, false);
            return;
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Color is packed ARGB and each channel is scaled to 0-1 for the shader tint.
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        // A zero alpha byte is treated as opaque, so an RGB-only value like 0xFFFFFF still draws
        // visibly.
        if (a <= 0)
            a = 1f;

        RenderSystem.setShaderColor(r, g, b, a);

        float curX = x;
        // The atlas is painted at 26 point, so halving brings glyphs down to GUI size; a 30x32
        // cell draws as 15x16.
        float scale = 0.5f; // Atlas glyphs are drawn at half size

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Glyph gl = map.get(c);
            if (gl == null)
                gl = map.get('?');

            if (gl != null) {
                float gw = gl.width * scale;
                float gh = gl.height * scale;

                // Render scaled glyph using drawTexture: the whole atlas region drawn at half size
                ctx.method_25302(class_1921::method_62277, texId,
                        (int) curX, (int) y,
                        gl.x, gl.y,
                        (int) gw, (int) gh,
                        gl.width, gl.height,
                        ATLAS_SIZE, ATLAS_SIZE);

                // With an advance of 14 the pen moves 7.5 units. The same formula is in
                // calculateWidth, so measured and drawn widths agree.
                curX += (gl.advance * scale) + 0.5f; // Extra spacing
            } else {
                // Only hit when neither the character nor '?' has a glyph.
                curX += 4;
            }
        }

        // Resets the tint so later rendering in the same frame is not coloured by this text.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    public static float getWidth(String text) {
        return calculateWidth(text, false);
    }

    public static float getBoldWidth(String text) {
        return calculateWidth(text, true);
    }

    private static float calculateWidth(String text, boolean bold) {
        if (text == null || text.isEmpty())
            return 0f;
        if (!initialized)
            init();

        Map<Character, Glyph> map = bold ? boldGlyphs : regularGlyphs;
        // This check runs after init, so an empty map means the build failed and the client's own
        // width is used instead.
        if (map.isEmpty())
            return class_310.method_1551().field_1772.method_1727(text);

        float w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            Glyph gl = map.get(c);
            if (gl == null)
                gl = map.get('?'); // as renderString draws it
            if (gl != null)
                w += (gl.advance * 0.5f) + 0.5f; // Scale width accordingly
            else
                w += 4;
        }
        return w;
    }

    public static int getHeight() {
        return fontHeight;
    }
}
