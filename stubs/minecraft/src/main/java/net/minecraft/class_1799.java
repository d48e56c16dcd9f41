// Stand-in for ItemStack (class_1799): an item name with durability.
package net.minecraft;

public class class_1799 {
    public static final class_1799 EMPTY = new class_1799("air", 0, 0);
    final String name;
    private final int maxDamage, damage;

    class_1799(String name, int maxDamage, int damage) {
        this.name = name;
        this.maxDamage = maxDamage;
        this.damage = damage;
    }

    /**
     * Only the EMPTY instance is empty here; Minecraft also treats air or a zero count as empty.
     */
    public boolean method_7960() { return this == EMPTY; }

    public int method_7936() { return maxDamage; }

    public int method_7919() { return damage; }
}
