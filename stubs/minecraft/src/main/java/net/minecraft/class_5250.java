// Stand-in for MutableText (class_5250): a literal string.
package net.minecraft;

public record class_5250(String getString) implements class_2561 { }
