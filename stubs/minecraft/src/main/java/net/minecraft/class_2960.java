// Stand-in for Identifier (class_2960): namespace:path.
package net.minecraft;

public record class_2960(String namespace, String method_12832) {
    /**
     * Neither part is checked; Minecraft's Identifier throws on invalid characters.
     */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    @Override public String toString() { return namespace + ":" + method_12832; }
}
