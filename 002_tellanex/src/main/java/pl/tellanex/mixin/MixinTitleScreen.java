/*
 * While customTitleScreenEnabled is set, replaces the title screen's content. init calls
 * method_37067 and then adds five rows of buttons. render cancels the original drawing and paints
 * a dark background, an accent-coloured glow, drifting stars, the title and badge text, a framed
 * panel behind the buttons and a footer, then calls the superclass method_25394. Star positions
 * are fractions of the screen size, held in parallel arrays that are created on the first enabled
 * init and kept by later ones. Both hooks read the flag on every call.
 */
package pl.tellanex.mixin;

import java.util.Random;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_4185;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.tellanex.LumaClientMod;
import pl.tellanex.gui.ClickGui;

@Mixin(class_442.class)
public abstract class MixinTitleScreen extends class_437 {

    /**
     * All four star arrays have this length, and every star loop runs to it.
     */
    private static final int STAR_COUNT = 90;
    /**
     * Parallel star arrays: x and y are fractions of screen width and height, speed is the upward
     * move per update in height fractions, and alpha is an opacity factor. They stay null until an
     * enabled init, and render checks for that before using them.
     */
    private float[] starX;
    private float[] starY;
    private float[] starSpeed;
    private float[] starAlpha;
    /**
     * Time in milliseconds of the last star move; because it starts at 0, the first render always
     * moves the stars.
     */
    private long lastStarTick;

    /**
     * Needed only so this class compiles as a subclass of class_437, whose fields and methods the
     * hooks use.
     */
    protected MixinTitleScreen(class_2561 title) { super(title); }

    @Inject(method = "init", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        if (!LumaClientMod.customTitleScreenEnabled) return;
        // Stars are created once per screen instance, so a later init keeps their positions.
        if (starX == null) {
            starX = new float[STAR_COUNT]; starY = new float[STAR_COUNT];
            starSpeed = new float[STAR_COUNT]; starAlpha = new float[STAR_COUNT];
            Random r = new Random();
            for (int i = 0; i < STAR_COUNT; i++) {
                starX[i] = r.nextFloat(); starY[i] = r.nextFloat();
                // Speed ranges from 0.0001 to 0.0004 of the screen height per update, so a star
                // needs 2,500 to 10,000 updates to cross the screen.
                starSpeed[i] = 0.0001f + r.nextFloat() * 0.0003f;
                // The alpha factor is 0.15 to 0.8 and is later multiplied by 200, giving an alpha
                // byte of 30 to 160.
                starAlpha[i] = 0.15f + r.nextFloat() * 0.65f;
            }
        }
        this.method_37067();

        // Layout: buttons are 200 by 24 with 6-pixel gaps, and the first row starts 20 pixels
        // above the vertical centre, so row n sits at startY + 30n.
        final int cx = field_22789 / 2;
        final int cy = field_22790 / 2;
        final int btnW = 200;
        final int btnH = 24;
        final int gap = 6;
        final int startY = cy - 20;

        // 1. JEDNOOSOBOWY
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("\u25b6  Tryb jednoosobowy"),
            b -> { if (field_22787 != null) field_22787.method_1507(new class_526(this)); })
            .method_46434(cx - btnW / 2, startY, btnW, btnH).method_46431());

        // 2. WIELOOSOBOWY
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("\uD83C\uDF10  Tryb wieloosobowy"),
            b -> { if (field_22787 != null) field_22787.method_1507(new class_500(this)); })
            .method_46434(cx - btnW / 2, startY + (btnH + gap), btnW, btnH).method_46431());

        // 3. MÓJ SERWER — połącz natychmiast
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("\u26a1  M\u00f3j serwer (Localhost)"),
            b -> {
                if (field_22787 == null) return;
                // Connects immediately instead of opening a server list, using the same address
                // string for the entry and for the parsed address, with this screen as the parent.
                class_642 srv = new class_642("M\u00f3j serwer", "localhost:25565", class_642.class_8678.field_45611);
                // method_36877 na class_412; static(parent, mc, address, info, unk, data)
                class_412.method_36877(this, field_22787,
                    class_639.method_2950("localhost:25565"), srv, false, null);
            })
            .method_46434(cx - btnW / 2, startY + (btnH + gap) * 2, btnW, btnH).method_46431());

        // 4. LUMACLIENT + OPCJE — 2 przyciski obok siebie
        int halfW = (btnW - 6) / 2;
        // Two half-width buttons share row 3. Each is (200 - 6) / 2 = 97 wide, and the second
        // starts 103 pixels right of the first, so together they span the full 200.
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("\u2726  LumaMod"),
            b -> { if (field_22787 != null) field_22787.method_1507(new ClickGui()); })
            .method_46434(cx - btnW / 2, startY + (btnH + gap) * 3, halfW, btnH).method_46431());

        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("\u2699  Opcje"),
            b -> { if (field_22787 != null) field_22787.method_1507(new class_429(this, field_22787.field_1690)); })
            .method_46434(cx - btnW / 2 + halfW + 6, startY + (btnH + gap) * 3, halfW, btnH).method_46431());

        // 5. WYJDŹ Z GRY
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("\u2715  Wyjd\u017a z gry"),
            b -> { if (field_22787 != null) field_22787.method_1592(); })
            .method_46434(cx - btnW / 2, startY + (btnH + gap) * 4, btnW, btnH).method_46431());
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void onRender(class_332 ctx, int mx, int my, float delta, CallbackInfo ci) {
        if (!LumaClientMod.customTitleScreenEnabled) return;
        // Cancelled at the head, so the original drawing never runs; only this code and the
        // superclass method_25394 call below draw.
        ci.cancel();
        long now = System.currentTimeMillis();
        // Stars move only when more than 16 ms have passed since the last move, whatever the frame
        // rate. A star that passes the top wraps to the bottom at a new random x.
        if (now - lastStarTick > 16 && starX != null) {
            for (int i = 0; i < STAR_COUNT; i++) {
                starY[i] -= starSpeed[i];
                if (starY[i] < 0) { starY[i] = 1f; starX[i] = (float) Math.random(); }
            }
            lastStarTick = now;
        }
        int w = field_22789, h = field_22790;
        int cx = w / 2, cy = h / 2;
        int ac = LumaClientMod.getAccentColor();

        // A solid fill goes down first, then method_25296 over the whole screen with two colours.
        ctx.method_25294(0, 0, w, h, 0xFF080811);
        ctx.method_25296(0, 0, w, h, 0xFF0A0914, 0xFF141224);

        // The accent colour is split into channels so each layer can combine it with its own
        // alpha.
        int acR=(ac>>16)&0xFF, acG=(ac>>8)&0xFF, acB=ac&0xFF;
        // Glow: 8 squares centred 80 pixels above the centre, with half-sizes from 160 down to 20
        // in steps of 20. Alpha is 7*(160-r)/160, so r = 160 gives 0, 80 gives 3 and 20 gives 6,
        // and overlapping squares brighten towards the middle.
        for (int r = 160; r > 0; r -= 20) {
            int alpha = (int)(7 * (160-r)/160.0f);
            ctx.method_25294(cx-r, cy-80-r, cx+r, cy-80+r, (alpha<<24)|(acR<<16)|(acG<<8)|acB);
        }
        if (starX != null) {
            for (int i = 0; i < STAR_COUNT; i++) {
                // Fractions are scaled to the current size, so stars keep their relative places at
                // any size; each star is a 2 by 2 square.
                int sx=(int)(starX[i]*w), sy=(int)(starY[i]*h);
                int a=(int)(starAlpha[i]*200);
                ctx.method_25294(sx,sy,sx+2,sy+2,(a<<24)|(acR<<16)|(acG<<8)|acB);
            }
        }
        String title = "L U M A   C L I E N T";
        int titleW = field_22793.method_1727(title);
        // A shadow copy offset by one pixel in translucent black is drawn before the
        // accent-coloured title.
        ctx.method_51433(field_22793, title, cx-titleW/2+1, cy-80+1, 0x44000000, false);
        ctx.method_51433(field_22793, title, cx-titleW/2, cy-80, ac, false);

        String badge = "v4.0.0 \u2022 Fabric 1.21.4 \u2022 ORBIT EDITION";
        int badgeW = field_22793.method_1727(badge);
        ctx.method_51433(field_22793, badge, cx-badgeW/2, cy-64, 0xFF7E789A, false);

        // The panel is 224 by 176 and starts 28 above the centre, 8 pixels above the first button
        // and 12 wider on each side. The last row ends at cy + 124, inside the panel's bottom at
        // cy + 148. The top edge gets a stronger alpha than the other three.
        int boxW=224, boxH=176, boxX=cx-boxW/2, boxY=cy-28;
        ctx.method_25294(boxX, boxY, boxX+boxW, boxY+boxH, 0x550A0A14);
        ctx.method_25294(boxX, boxY, boxX+boxW, boxY+1, 0x44000000|(ac&0xFFFFFF));
        ctx.method_25294(boxX, boxY+boxH-1, boxX+boxW, boxY+boxH, 0x22000000|(ac&0xFFFFFF));
        ctx.method_25294(boxX, boxY, boxX+1, boxY+boxH, 0x22000000|(ac&0xFFFFFF));
        ctx.method_25294(boxX+boxW-1, boxY, boxX+boxW, boxY+boxH, 0x22000000|(ac&0xFFFFFF));

        // Called after the background and panel so whatever the superclass draws lands on top of
        // them.
        super.method_25394(ctx, mx, my, delta);

        // Falls back to a fixed name when field_22787 or its method_1548 result is null.
        String user = field_22787 != null && field_22787.method_1548() != null
            ? field_22787.method_1548().method_1676() : "Gracz";
        ctx.method_51433(field_22793, "\u2726 Witaj ponownie, \u00a7f"+user, 14, h-20, 0xFF8882A0, false);
        ctx.method_51433(field_22793, "LumaClient \u2022 Lunar Style", w-150, h-20, 0xFF585270, false);
    }
}
