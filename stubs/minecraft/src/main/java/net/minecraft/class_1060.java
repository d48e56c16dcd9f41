// Stand-in for TextureManager (class_1060): keeps registered textures; loads assets/<namespace>/<path> PNGs from the game and mods on first use.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
        System.out.println("[Minecraft] texture registered " + id + " " + texture.w + "x" + texture.h);
    }

    void use(class_2960 id) {
        if (textures.containsKey(id)) return;
        URL u = class_1060.class.getClassLoader().getResource("assets/" + id.namespace() + "/" + id.method_12832());
        class_1044 t = null;
        try {
            BufferedImage img = u == null ? null : ImageIO.read(u);
            // Only the PNG's width and height are kept; its pixels are never copied, whereas
            // Minecraft loads the image data into the texture.
            if (img != null) t = new class_1043(new class_1011(class_1011.class_1012.field_4997, img.getWidth(), img.getHeight(), false));
        } catch (IOException ignored) { }
        textures.put(id, t);
        System.out.println("[Minecraft] texture " + id + (t == null ? " missing" : " loaded " + t.w + "x" + t.h + " from " + u));
    }
}
