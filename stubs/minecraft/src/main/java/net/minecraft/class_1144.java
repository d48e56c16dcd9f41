// Stand-in for SoundManager (class_1144): accepts a sound and prints it.
package net.minecraft;

public class class_1144 {
    public void method_4873(class_1113 sound) { System.out.println("[Minecraft] sound " + sound); }
}
