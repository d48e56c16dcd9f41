// Stand-in for AbstractTexture (class_1044): a texture's size.
package net.minecraft;

public abstract class class_1044 {
    int w, h;
}
