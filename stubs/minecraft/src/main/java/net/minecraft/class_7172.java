// Stand-in for SimpleOption (class_7172): a value.
package net.minecraft;

public record class_7172<T>(T method_41753) { }
