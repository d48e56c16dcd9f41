// Stand-in for RenderTickCounter (class_9779): passed through to render calls.
package net.minecraft;

/**
 * Declares none of RenderTickCounter's methods.
 */
public interface class_9779 { }
