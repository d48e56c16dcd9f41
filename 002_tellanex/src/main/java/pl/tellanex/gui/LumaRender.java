/*
 * Draws a fixed list of line icons once with Java2D into a 512x512 ARGB image, copies it pixel by
 * pixel into a class_1011 and registers it through
 * class_310.method_1551().method_1531().method_4616 under an id built from "luma" and
 * "textures/icon_atlas". After that, callers draw tinted 64x64 cells of it by name. iconCoords and
 * iconAtlasId are filled by that bake, and the initialized flag guards it. drawIcon starts the
 * bake lazily on first use, so callers need no set-up call. The rest builds rounded rectangles,
 * borders, dots and a toggle switch out of many axis-aligned method_25294 spans.
 */
package pl.tellanex.gui;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * All members are static, so there is one atlas and one coordinate map per loaded class, shared by
 * every caller.
 */
public class LumaRender {

    // Rozmiar atlasu ikon
    public static final int ICON_ATLAS_SIZE = 512;
    public static final int ICON_CELL = 64; // Każda ikona zajmuje 64x64px w atlasie
    /**
     * Stays null until bakeIconAtlas reaches the id step. drawIcon checks it before sampling.
     */
    private static class_2960 iconAtlasId = null;
    /**
     * Maps each icon id to the top-left pixel of its cell. An id with no entry makes drawIcon draw
     * nothing.
     */
    private static final Map<String, Point> iconCoords = new HashMap<>();
    /**
     * Set only after bakeIconAtlas returns without throwing.
     */
    private static boolean initialized = false;

    /**
     * Synchronized with a recheck so that concurrent first calls bake only once. A failure prints
     * the stack trace and leaves the flag false, so the next drawIcon tries again, overwriting the
     * same keys in iconCoords.
     */
    public static synchronized void init() {
        if (initialized) return;
        try {
            bakeIconAtlas();
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void bakeIconAtlas() {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(ICON_ATLAS_SIZE, ICON_ATLAS_SIZE, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_STROKE_CONTROL, java.awt.RenderingHints.VALUE_STROKE_PURE);

        // Every shape is white, with only antialiasing varying alpha, so the shader colour set in
        // drawIcon can tint an icon to any colour.
        g.setColor(java.awt.Color.WHITE);

        String[] icons = {
                "chat", "shield", "anim", "heart", "sprint", "clock", "rain", "hitbox", "keystrokes", "fps",
                "coords", "armor", "zoom", "freelook", "combo", "crosshair", "potion", "edithud",
                "search", "mods", "profiles", "keybinds", "themes", "cosmetics", "preferences", "changelog", "feedback", "bell", "arrow_left", "close"
        };

        // Cells fill left to right, 8 per row because 512 / 64 = 8. For example "fps", at index 9,
        // gets col 1 and row 1, so its origin is (64,64) and its centre (96,96). The 30 ids use
        // rows 0 to 3, and the last row holds 6 of them.
        int col = 0, row = 0;
        for (String id : icons) {
            // Shapes are drawn relative to this centre. They must stay within 32 px of it, less
            // half the stroke width, or they spill into a neighbouring cell and show when that
            // cell is sampled.
            int cx = col * ICON_CELL + ICON_CELL / 2;
            int cy = row * ICON_CELL + ICON_CELL / 2;
            // The stored point is the cell's corner, not its centre, because drawIcon passes it
            // straight in as the texture source origin.
            iconCoords.put(id, new Point(col * ICON_CELL, row * ICON_CELL));
            drawVectorToGraphics(g, id, cx, cy);

            col++;
            // The wrap test fires when col reaches 8, which keeps every cell inside the 512 px
            // width.
            if (col * ICON_CELL >= ICON_ATLAS_SIZE) { col = 0; row++; }
        }
        g.dispose();

        class_1011 nativeImage = new class_1011(class_1011.class_1012.field_4997, ICON_ATLAS_SIZE, ICON_ATLAS_SIZE, false);
        for (int y = 0; y < ICON_ATLAS_SIZE; y++) {
            for (int x = 0; x < ICON_ATLAS_SIZE; x++) {
                // TYPE_INT_ARGB gives a packed ARGB int. The channels are split and repacked in
                // the same A, R, G, B bit positions before being written to the same x,y.
                int argb = img.getRGB(x, y);
                int a = (argb >> 24) & 0xFF;
                int r = (argb >> 16) & 0xFF;
                int green = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                nativeImage.method_61941(x, y, (a << 24) | (r << 16) | (green << 8) | b);
            }
        }

        iconAtlasId = class_2960.method_60655("luma", "textures/icon_atlas");
        // Runs only after every pixel is copied, so the registered texture holds the whole atlas.
        // If this call throws, iconAtlasId is already set but initialized stays false.
        class_310.method_1551().method_1531().method_4616(iconAtlasId, new class_1043(nativeImage));
    }

    /**
     * Draws one icon around cx,cy on the Graphics2D that bakeIconAtlas shares across all icons.
     */
    private static void drawVectorToGraphics(java.awt.Graphics2D g, String id, int cx, int cy) {
        // The stroke is reset on every call because some cases narrow it (2.5 for chat, 3 for
        // shield). Without the reset, that width would carry over to the next icon in the loop.
        g.setStroke(new java.awt.BasicStroke(3.5f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));

        switch (id) {
            case "chat":
                java.awt.geom.RoundRectangle2D bubble = new java.awt.geom.RoundRectangle2D.Float(cx - 20, cy - 16, 40, 26, 12, 12);
                g.draw(bubble);
                java.awt.geom.Path2D tail = new java.awt.geom.Path2D.Float();
                tail.moveTo(cx - 10, cy + 10); tail.lineTo(cx - 16, cy + 18); tail.lineTo(cx - 2, cy + 10);
                g.fill(tail);
                // A thinner stroke for the two text lines, so they read as lighter than the bubble
                // outline.
                g.setStroke(new java.awt.BasicStroke(2.5f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
                g.drawLine(cx - 12, cy - 7, cx + 12, cy - 7);
                g.drawLine(cx - 12, cy + 1, cx + 6, cy + 1);
                break;
            case "shield":
                java.awt.geom.Path2D shield = new java.awt.geom.Path2D.Float();
                shield.moveTo(cx, cy - 20); shield.lineTo(cx + 18, cy - 14); shield.lineTo(cx + 16, cy + 6);
                shield.quadTo(cx + 12, cy + 18, cx, cy + 22);
                shield.quadTo(cx - 12, cy + 18, cx - 16, cy + 6);
                shield.lineTo(cx - 18, cy - 14);
                shield.closePath();
                g.draw(shield);
                g.setStroke(new java.awt.BasicStroke(3f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
                g.drawLine(cx, cy - 10, cx, cy + 2);
                g.fillOval(cx - 2, cy + 6, 4, 4);
                break;
            case "anim":
                // An open arc starting at 40 degrees and sweeping 240 degrees. The filled triangle
                // sits near its free end as an arrowhead.
                java.awt.geom.Arc2D arc = new java.awt.geom.Arc2D.Float(cx - 16, cy - 16, 32, 32, 40, 240, java.awt.geom.Arc2D.OPEN);
                g.draw(arc);
                java.awt.geom.Path2D arrow = new java.awt.geom.Path2D.Float();
                arrow.moveTo(cx + 14, cy - 6); arrow.lineTo(cx + 18, cy + 6); arrow.lineTo(cx + 6, cy + 6);
                arrow.closePath();
                g.fill(arrow);
                break;
            case "heart":
                java.awt.geom.Path2D heart = new java.awt.geom.Path2D.Float();
                heart.moveTo(cx, cy + 16);
                // Two cubic curves meet at the bottom tip (cx, cy+16) and at the top notch (cx,
                // cy-6). closePath joins them into one outline.
                heart.curveTo(cx - 22, cy + 4, cx - 20, cy - 18, cx, cy - 6);
                heart.curveTo(cx + 20, cy - 18, cx + 22, cy + 4, cx, cy + 16);
                heart.closePath();
                g.draw(heart);
                g.fillOval(cx + 4, cy - 14, 5, 5);
                break;

            // Ikona: biegnąca postać
            case "sprint":
                // Głowa
                g.fillOval(cx - 4, cy - 20, 8, 8);

                // Tułów (biegnący do przodu)
                g.drawLine(cx - 1, cy - 12, cx + 2, cy + 2); // Tułów

                // Nogi w powietrzu
                g.drawLine(cx + 2, cy + 2, cx + 14, cy + 12); // Noga 1 (Z przodu w powietrzu)
                g.drawLine(cx + 14, cy + 12, cx + 16, cy + 20); // Stopa

                g.drawLine(cx + 2, cy + 2, cx - 10, cy + 10); // Noga 2 (Z tyłu w powietrzu)
                g.drawLine(cx - 10, cy + 10, cx - 14, cy + 18); // Stopa

                // Ręce
                g.drawLine(cx - 1, cy - 8, cx - 12, cy - 2); // Ręka 1
                g.drawLine(cx - 1, cy - 8, cx + 10, cy - 2); // Ręka 2
                break;

            case "clock":
                g.drawOval(cx - 18, cy - 18, 36, 36);
                g.drawLine(cx, cy, cx, cy - 10);
                g.drawLine(cx, cy, cx + 8, cy);
                g.fillOval(cx - 3, cy - 3, 6, 6);
                break;
            case "rain":
                java.awt.geom.RoundRectangle2D cloud = new java.awt.geom.RoundRectangle2D.Float(cx - 18, cy - 14, 36, 20, 14, 14);
                g.draw(cloud);
                g.drawLine(cx - 10, cy + 10, cx - 14, cy + 20);
                g.drawLine(cx, cy + 10, cx - 4, cy + 20);
                g.drawLine(cx + 10, cy + 10, cx + 6, cy + 20);
                break;
            case "hitbox":
                java.awt.geom.Path2D cube = new java.awt.geom.Path2D.Float();
                cube.moveTo(cx, cy - 18); cube.lineTo(cx + 16, cy - 8); cube.lineTo(cx + 16, cy + 10);
                cube.lineTo(cx, cy + 18); cube.lineTo(cx - 16, cy + 10); cube.lineTo(cx - 16, cy - 8);
                cube.closePath();
                g.draw(cube);
                g.drawLine(cx, cy - 18, cx, cy + 18);
                g.drawLine(cx, cy, cx + 16, cy - 8); g.drawLine(cx, cy, cx - 16, cy - 8);
                break;
            case "keystrokes":
                g.drawRoundRect(cx - 8, cy - 18, 16, 14, 4, 4);
                g.drawRoundRect(cx - 22, cy - 1, 14, 14, 4, 4);
                g.drawRoundRect(cx - 6, cy - 1, 14, 14, 4, 4);
                g.drawRoundRect(cx + 10, cy - 1, 14, 14, 4, 4);
                g.drawRoundRect(cx - 18, cy + 16, 36, 8, 4, 4);
                break;
            case "fps":
                g.drawRoundRect(cx - 20, cy - 16, 40, 32, 10, 10);
                // The font stays set on the Graphics2D after this case, and this is the only case
                // that draws text.
                g.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 14));
                java.awt.FontMetrics fm = g.getFontMetrics();
                String text = "FPS";
                // Half the string width centres the text horizontally. The baseline sits at cy +
                // ascent/2 - 2, so with an ascent of 14 it lands at cy + 5, roughly centring the
                // capitals.
                g.drawString(text, cx - (fm.stringWidth(text) / 2), cy + (fm.getAscent() / 2) - 2);
                break;
            case "coords":
                g.drawOval(cx - 18, cy - 18, 36, 36);
                g.drawLine(cx, cy - 22, cx, cy + 22);
                g.drawLine(cx - 22, cy, cx + 22, cy);
                g.drawOval(cx - 8, cy - 8, 16, 16);
                break;
            case "armor":
                java.awt.geom.Path2D chest = new java.awt.geom.Path2D.Float();
                chest.moveTo(cx - 16, cy - 14); chest.lineTo(cx - 8, cy - 18); chest.lineTo(cx + 8, cy - 18);
                chest.lineTo(cx + 16, cy - 14); chest.lineTo(cx + 14, cy + 16); chest.lineTo(cx - 14, cy + 16);
                chest.closePath();
                g.draw(chest);
                g.drawLine(cx, cy - 14, cx, cy + 14);
                break;
            case "zoom":
                g.drawOval(cx - 12, cy - 14, 22, 22);
                g.drawLine(cx + 5, cy + 3, cx + 16, cy + 14);
                g.drawLine(cx - 1, cy - 8, cx - 1, cy - 2);
                g.drawLine(cx - 4, cy - 5, cx + 2, cy - 5);
                break;
            case "freelook":
                g.drawOval(cx - 18, cy - 18, 36, 36);
                g.drawOval(cx - 8, cy - 8, 16, 16);
                g.fillOval(cx - 3, cy - 3, 6, 6);
                g.drawLine(cx, cy - 18, cx - 4, cy - 13); g.drawLine(cx, cy - 18, cx + 4, cy - 13);
                break;
            case "combo":
                java.awt.geom.Path2D fist = new java.awt.geom.Path2D.Float();
                fist.moveTo(cx - 14, cy - 8); fist.lineTo(cx + 10, cy - 8); fist.lineTo(cx + 16, cy); fist.lineTo(cx + 14, cy + 14); fist.lineTo(cx - 12, cy + 14);
                fist.closePath();
                g.draw(fist);
                g.drawLine(cx - 6, cy - 8, cx - 6, cy + 6);
                g.drawLine(cx, cy - 8, cx, cy + 6);
                g.drawLine(cx + 6, cy - 8, cx + 6, cy + 6);
                break;
            case "crosshair":
                g.drawLine(cx, cy - 16, cx, cy - 4); g.drawLine(cx, cy + 4, cx, cy + 16);
                g.drawLine(cx - 16, cy, cx - 4, cy); g.drawLine(cx + 4, cy, cx + 16, cy);
                g.fillOval(cx - 2, cy - 2, 4, 4);
                break;
            case "potion":
                java.awt.geom.Path2D pot = new java.awt.geom.Path2D.Float();
                pot.moveTo(cx - 4, cy - 18); pot.lineTo(cx + 4, cy - 18); pot.lineTo(cx + 4, cy - 10);
                pot.lineTo(cx + 16, cy + 12); pot.quadTo(cx, cy + 20, cx - 16, cy + 12);
                pot.lineTo(cx - 4, cy - 10);
                pot.closePath();
                g.draw(pot);
                g.drawLine(cx - 8, cy + 4, cx + 8, cy + 4);
                break;
            case "edithud":
                g.drawRoundRect(cx - 16, cy - 16, 14, 14, 3, 3);
                g.drawRoundRect(cx + 2, cy - 16, 14, 14, 3, 3);
                g.drawRoundRect(cx - 16, cy + 2, 14, 14, 3, 3);
                g.drawRoundRect(cx + 2, cy + 2, 14, 14, 3, 3);
                break;
            case "search":
                g.drawOval(cx - 14, cy - 14, 20, 20);
                g.drawLine(cx + 2, cy + 2, cx + 14, cy + 14);
                break;
            case "mods":
            case "preferences":
                g.drawOval(cx - 10, cy - 10, 20, 20);
                // Six spokes 60 degrees apart run from radius 10 to 16, with int casts truncating.
                // For i = 1 the angle is PI/3, so the spoke goes from (cx+5, cy+8) to (cx+8,
                // cy+13).
                for (int i = 0; i < 6; i++) {
                    double ang = i * Math.PI / 3.0;
                    int x1 = (int)(cx + Math.cos(ang) * 10);
                    int y1 = (int)(cy + Math.sin(ang) * 10);
                    int x2 = (int)(cx + Math.cos(ang) * 16);
                    int y2 = (int)(cy + Math.sin(ang) * 16);
                    g.drawLine(x1, y1, x2, y2);
                }
                break;
            case "profiles":
                g.drawOval(cx - 7, cy - 16, 14, 14);
                java.awt.geom.Path2D shoulders = new java.awt.geom.Path2D.Float();
                shoulders.moveTo(cx - 16, cy + 16);
                shoulders.quadTo(cx, cy + 2, cx + 16, cy + 16);
                g.draw(shoulders);
                break;
            case "keybinds":
                java.awt.geom.RoundRectangle2D kb = new java.awt.geom.RoundRectangle2D.Float(cx - 18, cy - 12, 36, 24, 6, 6);
                g.draw(kb);
                g.drawLine(cx - 12, cy - 4, cx - 8, cy - 4);
                g.drawLine(cx - 4, cy - 4, cx, cy - 4);
                g.drawLine(cx + 4, cy - 4, cx + 8, cy - 4);
                g.drawLine(cx - 8, cy + 4, cx + 8, cy + 4);
                break;
            case "themes":
                g.drawOval(cx - 16, cy - 16, 32, 28);
                g.fillOval(cx - 10, cy - 8, 4, 4); g.fillOval(cx - 2, cy - 12, 4, 4); g.fillOval(cx + 6, cy - 8, 4, 4);
                break;
            case "cosmetics":
                java.awt.geom.Path2D star = new java.awt.geom.Path2D.Float();
                star.moveTo(cx, cy - 18); star.lineTo(cx + 4, cy - 4); star.lineTo(cx + 18, cy);
                star.lineTo(cx + 4, cy + 4); star.lineTo(cx, cy + 18); star.lineTo(cx - 4, cy + 4);
                star.lineTo(cx - 18, cy); star.lineTo(cx - 4, cy - 4); star.closePath();
                g.draw(star);
                break;
            case "changelog":
                // Two open 150-degree arcs starting at 30 and 210 degrees leave a 30-degree gap on
                // each side. The short lines below add a tick at each arc end.
                java.awt.geom.Arc2D arc1 = new java.awt.geom.Arc2D.Float(cx - 14, cy - 14, 28, 28, 30, 150, java.awt.geom.Arc2D.OPEN);
                java.awt.geom.Arc2D arc2 = new java.awt.geom.Arc2D.Float(cx - 14, cy - 14, 28, 28, 210, 150, java.awt.geom.Arc2D.OPEN);
                g.draw(arc1); g.draw(arc2);
                g.drawLine(cx + 12, cy - 2, cx + 14, cy - 8);
                g.drawLine(cx - 12, cy + 2, cx - 14, cy + 8);
                break;
            case "feedback":
                java.awt.geom.RoundRectangle2D b = new java.awt.geom.RoundRectangle2D.Float(cx - 16, cy - 14, 32, 22, 8, 8);
                g.draw(b);
                g.drawLine(cx - 6, cy + 8, cx - 12, cy + 14);
                g.drawLine(cx - 12, cy + 14, cx - 2, cy + 8);
                break;
            case "bell":
                java.awt.geom.Path2D bell = new java.awt.geom.Path2D.Float();
                bell.moveTo(cx - 12, cy + 10);
                bell.lineTo(cx + 12, cy + 10);
                bell.quadTo(cx + 8, cy - 4, cx + 2, cy - 12);
                bell.lineTo(cx - 2, cy - 12);
                bell.quadTo(cx - 8, cy - 4, cx - 12, cy + 10);
                bell.closePath();
                g.draw(bell);
                g.fillOval(cx - 3, cy + 12, 6, 4);
                break;
            case "arrow_left":
                g.drawLine(cx + 12, cy, cx - 12, cy);
                g.drawLine(cx - 4, cy - 8, cx - 12, cy);
                g.drawLine(cx - 4, cy + 8, cx - 12, cy);
                break;
            case "close":
                g.drawLine(cx - 12, cy - 12, cx + 12, cy + 12);
                g.drawLine(cx + 12, cy - 12, cx - 12, cy + 12);
                break;
            // Fallback square for an id without its own case. Every id in the bakeIconAtlas list
            // has one.
            default:
                g.drawRoundRect(cx - 14, cy - 14, 28, 28, 6, 6);
                break;
        }
    }

    /**
     * Samples the 64x64 cell of id and scales it to a targetSize square centred on cx,cy, tinted
     * by the ARGB color.
     */
    public static void drawIcon(class_332 ctx, String id, float cx, float cy, float targetSize, int color) {
        if (!initialized) init();

        Point p = iconCoords.get(id);
        // Draws nothing, without an error, for an unknown id or while the atlas id is unset.
        if (p != null && iconAtlasId != null) {
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();

            // Rozkładamy kolor na wymagane przez shader float canale
            float a = ((color >> 24) & 0xFF) / 255f;
            // For example, 0xFF2563EB gives a = 1, r ≈ 0.145, g ≈ 0.388 and b ≈ 0.922.
            float r = ((color >> 16) & 0xFF) / 255f;
            float g = ((color >> 8) & 0xFF) / 255f;
            float b = (color & 0xFF) / 255f;
            // An alpha byte of 0, as in a colour written 0xFFFFFF, is drawn fully opaque, so a
            // fully transparent icon cannot be requested.
            if (a <= 0) a = 1.0f; // Bezpiecznik jeśli stracimy A

            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(r, g, b, a);

            // The source rectangle is p.x,p.y with a size of 64x64 in a 512x512 texture, stretched
            // to targetSize. The int casts truncate, so cx = 100 with a size of 15 gives x = 92
            // (from 92.5) and a width of 15.
            ctx.method_25302(class_1921::method_62277, iconAtlasId,
                    (int)(cx - targetSize / 2), (int)(cy - targetSize / 2),
                    p.x, p.y,
                    (int)targetSize, (int)targetSize,
                    ICON_CELL, ICON_CELL,
                    ICON_ATLAS_SIZE, ICON_ATLAS_SIZE);

            // Resets the colour to white so that later draws that use the shader colour are not
            // tinted.
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Draws exactly as drawIcon does; there is no separate path.
     */
    public static void drawSmoothIcon(class_332 ctx, String id, float cx, float cy, float targetSize, int color) {
        drawIcon(ctx, id, cx, cy, targetSize, color);
    }

    /**
     * Fills a rectangle with rounded corners. Zero or negative sizes draw nothing.
     */
    public static void drawSmoothRect(class_332 ctx, float x, float y, float w, float h, float radius, int color) {
        if (w <= 0 || h <= 0) return;
        // The radius is clamped to half the smaller side and then truncated. For example, w = 30,
        // h = 10 and radius 8 give r = 5.
        int r = (int) Math.min(radius, Math.min(w / 2f, h / 2f));
        int ix = (int) x, iy = (int) y, iw = (int) w, ih = (int) h;
        // With no radius a single span covers the whole rectangle.
        if (r <= 0) { ctx.method_25294(ix, iy, ix + iw, iy + ih, color); return; }

        // The full-width middle band covers the rows between the top and bottom corner regions.
        ctx.method_25294(ix, iy + r, ix + iw, iy + ih - r, color);
        // Each top row dy is inset by dx = round(r - sqrt(r² - (r-dy)²)). For r = 4, rows 0 to 3
        // get insets 4, 1, 1 and 0.
        for (int dy = 0; dy < r; dy++) {
            double inner = r - dy;
            int dx = (int) Math.round(r - Math.sqrt(Math.max(0, r * r - inner * inner)));
            ctx.method_25294(ix + dx, iy + dy, ix + iw - dx, iy + dy + 1, color);
            // Mirrors the same inset on row dy counted up from the bottom edge.
            ctx.method_25294(ix + dx, iy + ih - dy - 1, ix + iw - dx, iy + ih - dy, color);
        }
    }

    /**
     * Outlines a one-pixel rounded rectangle. Unlike drawSmoothRect, the radius here is not
     * clamped to the size.
     */
    public static void drawSmoothBorder(class_332 ctx, float x, float y, float w, float h, float radius, int color) {
        int r = (int) radius;
        int ix = (int) x, iy = (int) y, iw = (int) w, ih = (int) h;
        // With no radius the four one-pixel sides are drawn, overlapping at the corners.
        if (r <= 0) {
            ctx.method_25294(ix, iy, ix + iw, iy + 1, color);
            ctx.method_25294(ix, iy + ih - 1, ix + iw, iy + ih, color);
            ctx.method_25294(ix, iy, ix + 1, iy + ih, color);
            ctx.method_25294(ix + iw - 1, iy, ix + iw, iy + ih, color);
            return;
        }
        // The straight edges stop r pixels short of each corner, leaving the corners to the loop
        // below.
        ctx.method_25294(ix + r, iy, ix + iw - r, iy + 1, color);
        ctx.method_25294(ix + r, iy + ih - 1, ix + iw - r, iy + ih, color);
        ctx.method_25294(ix, iy + r, ix + 1, iy + ih - r, color);
        ctx.method_25294(ix + iw - 1, iy + r, ix + iw, iy + ih - r, color);
        // Each corner gets one pixel per row at the same inset drawSmoothRect uses, mirrored to
        // all four corners.
        for (int dy = 0; dy < r; dy++) {
            double inner = r - dy;
            int dx = (int) Math.round(r - Math.sqrt(Math.max(0, r * r - inner * inner)));
            ctx.method_25294(ix + dx, iy + dy, ix + dx + 1, iy + dy + 1, color);
            ctx.method_25294(ix + iw - dx - 1, iy + dy, ix + iw - dx, iy + dy + 1, color);
            ctx.method_25294(ix + dx, iy + ih - dy - 1, ix + dx + 1, iy + ih - dy, color);
            ctx.method_25294(ix + iw - dx - 1, iy + ih - dy - 1, ix + iw - dx, iy + ih - dy, color);
        }
    }

    /**
     * Fills a circle row by row, over 2r+1 rows, with the radius truncated to an int.
     */
    public static void drawSmoothDot(class_332 ctx, float cx, float cy, float radius, int color) {
        int r = (int) radius; int icx = (int) cx, icy = (int) cy;
        for (int dy = -r; dy <= r; dy++) {
            // The half-width is floored. For r = 3, rows -3 to 3 get dx = 0, 2, 2, 3, 2, 2, 0, so
            // the end rows have zero width.
            int dx = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
            ctx.method_25294(icx - dx, icy + dy, icx + dx, icy + dy + 1, color);
        }
    }

    /**
     * Draws a pill-shaped toggle background with a round knob that sits at the right end when on
     * and at the left end when off.
     */
    public static void drawSmoothSwitch(class_332 ctx, float x, float y, float w, float h, boolean on) {
        int bgColor = on ? 0xFF2563EB : 0xFF1E283D;
        // A radius of h/2 makes the ends fully round. drawSmoothRect clamps it further if w is
        // smaller than h.
        float r = h / 2f;
        drawSmoothRect(ctx, x, y, w, h, r, bgColor);
        float knobSize = h - 4f;
        // The knob is inset 2 px on every side. With w = 30 and h = 16 it is 12 px, at x + 16 when
        // on and x + 2 when off.
        float knobX = on ? x + w - knobSize - 2f : x + 2f;
        drawSmoothRect(ctx, knobX, y + 2f, knobSize, knobSize, knobSize / 2f, 0xFFFFFFFF);
    }
}
