// Stand-in for TextRenderer (class_327): 6 pixels a character; a § formatting code takes no room.
package net.minecraft;

public class class_327 {
    public int method_1727(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '§') i++; else w += 6;
        return w;
    }
}
