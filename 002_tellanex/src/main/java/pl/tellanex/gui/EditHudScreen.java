/*
 * Full-screen editor in which the position-tracked HUD modules are dragged with the left mouse
 * button. On init each module gets a HudModule holding a copy of its position in a mutable array,
 * with -1 auto positions turned into concrete screen coordinates, and a fixed or queried size.
 * Dragging clamps and snaps the box to the screen edges and centre, then to the other boxes, and
 * sync copies it into LumaClientMod's static fields on each move. Releasing the mouse saves that
 * module, and Escape runs every module's save and opens ClickGui.
 */
package pl.tellanex.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import pl.tellanex.LumaClientMod;
import pl.tellanex.hud.ArmorHud;
import pl.tellanex.hud.KeystrokesHud;

/**
 * Edit HUD – przeciągaj dowolny moduł myszą i umieszczaj go gdzie chcesz.
 * Snap do krawędzi i środka ekranu ułatwia precyzyjne ustawienie.
 */
public class EditHudScreen extends class_437 {

    /**
     * Fixed accent colour for borders, left accent bars and the dragged module's label.
     */
    private static final int AC   = 0xFFBB86FC;
    /**
     * Distance in pixels within which an edge or centre snaps.
     */
    private static final int SNAP = 8;

    /**
     * The record's fields are final, so the position lives in a two-element array that x(v) and
     * y(v) overwrite in place; the name also selects the target fields in sync.
     */
    record HudModule(String name, float[] pos, int[] size, Runnable save) {
        float x() { return pos[0]; } float y() { return pos[1]; }
        void x(float v) { pos[0]=v; } void y(float v) { pos[1]=v; }
        int w() { return size[0]; } int h() { return size[1]; }
    }

    private final List<HudModule> mods = new ArrayList<>();
    private HudModule dragged; private int offX, offY;

    public EditHudScreen() { super(class_2561.method_43470("Edit HUD")); }

    @Override
    protected void method_25426() {
        // Rebuilt from the static fields each time the screen initialises, so -1 defaults are
        // resolved against the current screen size.
        mods.clear();
        int sw = field_22789, sh = field_22790;
        mods.add(new HudModule("FPS",         new float[]{LumaClientMod.hudX,         LumaClientMod.hudY},         new int[]{72,16},                          LumaClientMod::saveHudPos));
        float kx = LumaClientMod.keystrokesX < 0 ? 10f : LumaClientMod.keystrokesX;
        // A negative stored coordinate means automatic placement; e.g. keystrokes Y = -1 on a
        // 240-high screen puts the box at 240 - height - 6.
        float ky = LumaClientMod.keystrokesY < 0 ? sh - KeystrokesHud.getHeight() - 6 : LumaClientMod.keystrokesY;
        mods.add(new HudModule("Keystrokes",  new float[]{kx,ky},                          new int[]{KeystrokesHud.getWidth(),KeystrokesHud.getHeight()},LumaClientMod::saveKsPos));
        // Armor auto placement keeps a 4 px margin from the right edge and sits 72 px above the
        // bottom.
        float ax = LumaClientMod.armorHudX<0? sw-ArmorHud.getWidth()-4:LumaClientMod.armorHudX;
        float ay = LumaClientMod.armorHudY<0? sh-72:LumaClientMod.armorHudY;
        mods.add(new HudModule("Armor",       new float[]{ax,ay},                          new int[]{ArmorHud.getWidth(),ArmorHud.getHeight()},          LumaClientMod::saveArmorPos));
        float px = LumaClientMod.potionHudX<0? sw-120:LumaClientMod.potionHudX;
        float py = LumaClientMod.potionHudY<0? 4:LumaClientMod.potionHudY;
        mods.add(new HudModule("Potions",     new float[]{px,py},                          new int[]{110,20},                                            LumaClientMod::savePotionPos));
        float cx = LumaClientMod.coordsX<0?6:LumaClientMod.coordsX;
        float cy = LumaClientMod.coordsY<0?30:LumaClientMod.coordsY;
        mods.add(new HudModule("Coords",      new float[]{cx,cy},                          new int[]{130,44},                                             LumaClientMod::saveCoordsPos));
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Dim backdrop, a faint 32-pixel grid, 2-pixel centre lines and a 1-pixel frame, all drawn
        // before the modules so they stay underneath.
        ctx.method_25294(0,0,field_22789,field_22790,0xCC050508);
        for (int x=0;x<field_22789;x+=32) ctx.method_25294(x,0,x+1,field_22790,0x0CFFFFFF);
        for (int y=0;y<field_22790;y+=32) ctx.method_25294(0,y,field_22789,y+1,0x0CFFFFFF);
        ctx.method_25294(field_22789/2-1,0,field_22789/2+1,field_22790,0x22FFFFFF);
        ctx.method_25294(0,field_22790/2-1,field_22789,field_22790/2+1,0x22FFFFFF);
        ctx.method_25294(0,0,1,field_22790,0x33FFFFFF); ctx.method_25294(field_22789-1,0,field_22789,field_22790,0x33FFFFFF);
        ctx.method_25294(0,0,field_22789,1,0x33FFFFFF); ctx.method_25294(0,field_22790-1,field_22789,field_22790,0x33FFFFFF);

        for (HudModule m: mods) {
            int x=(int)m.x(),y=(int)m.y(),w=m.w(),h=m.h();
            // The hover test is inclusive on both sides, matching the hit test in the click
            // handler, so the box drawn highlighted is the one a click picks up.
            boolean hov=mx>=x&&mx<=x+w&&my>=y&&my<=y+h, dr=m==dragged;
            // Shadow offset by 3 px, then a fill whose colour marks the dragged, hovered or idle
            // state.
            ctx.method_25294(x+3,y+3,x+w+3,y+h+3,0x44000000);
            ctx.method_25294(x,y,x+w,y+h,dr?0xDD1A1A2E:hov?0xBB111122:0x990D0D18);
            int bd=dr||hov?AC:0x66BB86FC;
            ctx.method_25294(x,y,x+w,y+1,bd); ctx.method_25294(x,y+h-1,x+w,y+h,bd);
            ctx.method_25294(x,y,x+1,y+h,bd); ctx.method_25294(x+w-1,y,x+w,y+h,bd);
            ctx.method_25294(x,y+1,x+3,y+h-1,AC); // akcent po lewej
            // The name is centred assuming 8-pixel-high text, and the current integer position is
            // printed in the bottom-left corner.
            int tw=field_22793.method_1727(m.name), tx=x+(w-tw)/2, ty=y+(h-8)/2;
            ctx.method_51433(field_22793,m.name,tx,ty,dr?AC:0xDDFFFFFF,false);
            ctx.method_51433(field_22793,(int)m.x()+","+(int)m.y(),x+4,y+h-9,0x44FFFFFF,false);
            if(hov&&!dr){String hint="Przeciągnij";int hw=field_22793.method_1727(hint);ctx.method_25294(x+(w-hw)/2-2,y+h/2+3,x+(w+hw)/2+2,y+h/2+14,0xBB000000);ctx.method_51433(field_22793,hint,x+(w-hw)/2,y+h/2+4,0x88BB86FC,false);}
        }
        // The header bar is drawn after the modules, so a box dragged to the top stays beneath it.
        ctx.method_25294(0,0,field_22789,24,0xDD0A0A10); ctx.method_25294(0,23,field_22789,24,0x66BB86FC);
        ctx.method_51433(field_22793,"✦ Edit HUD — przeciągnij, ESC zapisuje",8,8,AC,false);
        super.method_25394(ctx,mx,my,delta);
    }

    @Override public boolean method_25402(double mx,double my,int btn) {
        if(btn!=0) return super.method_25402(mx,my,btn);
        // Scans from the end of the list, the topmost drawn box, so overlapping boxes pick the
        // visible one. The grab offset keeps the cursor at the same spot within the box, and
        // moving the module to the list end draws it on top from then on.
        for(int i=mods.size()-1;i>=0;i--){HudModule m=mods.get(i);if(mx>=m.x()&&mx<=m.x()+m.w()&&my>=m.y()&&my<=m.y()+m.h()){dragged=m;offX=(int)(mx-m.x());offY=(int)(my-m.y());mods.remove(i);mods.add(m);return true;}}
        return super.method_25402(mx,my,btn);
    }

    @Override public boolean method_25403(double mx,double my,int b,double dx,double dy) {
        if(dragged==null) return super.method_25403(mx,my,b,dx,dy);
        // Screen snapping runs first; then each other module, in list order, may override nx and
        // ny, so the last module within reach wins and can replace a screen snap.
        float nx=snapX((float)(mx-offX),dragged.w()), ny=snapY((float)(my-offY),dragged.h());
        // snap do krawędzi innych modułów
        for(HudModule other:mods){
            if(other==dragged) continue;
            nx=snapToOther(nx,ny,dragged,other,true);
            ny=snapToOther(nx,ny,dragged,other,false);
        }
        dragged.x(nx); dragged.y(ny); sync(dragged); return true;
    }

    /**
     * Tests, in priority order, edge-to-edge contact with a 2-pixel gap, then left or top
     * alignment; e.g. other at x=100 with w=72 and nx=175 gives 174. Each call handles one axis
     * and ignores the other coordinate.
     */
    private float snapToOther(float nx,float ny,HudModule drag,HudModule o,boolean isX){
        if(isX){
            // lewa krawędź drag do prawej o
            if(Math.abs(nx-(o.x()+o.w()))<SNAP) return o.x()+o.w()+2;
            // prawa krawędź drag do lewej o
            if(Math.abs(nx+drag.w()-o.x())<SNAP) return o.x()-drag.w()-2;
            // wyrównaj lewe krawędzie
            if(Math.abs(nx-o.x())<SNAP) return o.x();
        } else {
            if(Math.abs(ny-(o.y()+o.h()))<SNAP) return o.y()+o.h()+2;
            if(Math.abs(ny+drag.h()-o.y())<SNAP) return o.y()-drag.h()-2;
            if(Math.abs(ny-o.y())<SNAP) return o.y();
        }
        return isX?nx:ny;
    }

    @Override public boolean method_25406(double mx, double my, int b) {
        // sync repeats the last drag update, so the static fields are current before save writes
        // them to preferences.
        if(dragged != null) {
            sync(dragged); // zapewnij synchronizację pozycji z właściwym modułem
            dragged.save.run();
            dragged = null;
        }
        return super.method_25406(mx, my, b);
    }

    /**
     * Copies a module's position into the matching LumaClientMod fields by name; an unknown name
     * changes nothing.
     */
    private void sync(HudModule m){switch(m.name()){
        case "FPS"->{LumaClientMod.hudX=m.x();LumaClientMod.hudY=m.y();}
        case "Keystrokes"->{LumaClientMod.keystrokesX=m.x();LumaClientMod.keystrokesY=m.y();}
        case "Armor"->{LumaClientMod.armorHudX=m.x();LumaClientMod.armorHudY=m.y();}
        case "Potions"->{LumaClientMod.potionHudX=m.x();LumaClientMod.potionHudY=m.y();}
        case "Coords"->{LumaClientMod.coordsX=m.x();LumaClientMod.coordsY=m.y();}
        default->{}
    }}
    /**
     * Clamps x into 0..width-w, then snaps to the left edge, right edge or horizontal centre. With
     * width 320 and w 72, x=3 gives 0, x=245 gives 248, and x=122 (centre 158, 2 px off 160) gives
     * 124. snapY does the same vertically.
     */
    private float snapX(float x,int w){x=Math.max(0,Math.min(x,field_22789-w));if(x<SNAP)return 0;if(x+w>field_22789-SNAP)return field_22789-w;if(Math.abs(x+w/2f-field_22789/2f)<SNAP)return field_22789/2f-w/2f;return x;}
    private float snapY(float y,int h){y=Math.max(0,Math.min(y,field_22790-h));if(y<SNAP)return 0;if(y+h>field_22790-SNAP)return field_22790-h;if(Math.abs(y+h/2f-field_22790/2f)<SNAP)return field_22790/2f-h/2f;return y;}

    /**
     * Escape runs every module's save, which writes the static fields; modules never dragged were
     * not synced, so their stored -1 auto positions stay -1. It then opens ClickGui instead of
     * passing Escape on.
     */
    @Override public boolean method_25404(int k,int s,int m){if(k==GLFW.GLFW_KEY_ESCAPE){mods.forEach(hm->hm.save.run());field_22787.method_1507(new ClickGui());return true;}return super.method_25404(k,s,m);}
    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override public boolean method_25421(){return false;}
}
