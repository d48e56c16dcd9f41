// Stand-in for BlockView (class_1922): what the camera is updated against.
package net.minecraft;

public interface class_1922 { }
