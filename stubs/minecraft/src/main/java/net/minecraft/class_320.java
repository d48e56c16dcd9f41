// Stand-in for Session (class_320): the username from --username.
package net.minecraft;

public record class_320(String method_1676) { }
