// Stand-in for RegistryKey (class_5321): an identifier.
package net.minecraft;

public record class_5321<T>(class_2960 method_29177) { }
