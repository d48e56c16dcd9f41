// Stand-in for ClientPlayerInteractionManager (class_636): an attack on an entity is printed.
package net.minecraft;

public class class_636 {
    public void method_2918(class_1657 player, class_1297 target) { System.out.println("[Minecraft] " + player.name + " attacks " + target.name); }
}
