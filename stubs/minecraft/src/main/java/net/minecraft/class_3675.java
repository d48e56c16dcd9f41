// Stand-in for InputUtil (class_3675) and its Key (class_306): a GLFW key code; a letter key from its translation key.
package net.minecraft;

public class class_3675 {
    public record class_306(int method_1444) { }

    public static class_306 method_15981(String translationKey) {
        return new class_306(Character.toUpperCase(translationKey.charAt(translationKey.length() - 1)));
    }
}
