// Stand-in for ClientWorld (class_638): one player with armor and effects, a zombie three blocks ahead, plains; ticks move the player by the movement keys.
package net.minecraft;

public class class_638 implements class_1922 {
    public final class_746 player = new class_746(class_310.method_1551().method_1548().method_1676(), 8.5, 64, 8.5);
    final class_1297 target = new class_1297("zombie", 8.5, 64, 11.5, 0.6f, 1.95f, 1.74f);
    private final class_6880<String> biome = new class_6880.class_6883<>("minecraft", "plains", "plains");

    class_638() {
        player.armor.put(class_1304.field_6169, new class_1799("diamond_helmet", 363, 40));
        player.armor.put(class_1304.field_6174, new class_1799("iron_chestplate", 240, 200));
        player.armor.put(class_1304.field_6166, new class_1799("golden_boots", 91, 30));
        player.effects.add(new class_1293(new class_6880.class_6883<>("minecraft", "speed", new class_1291("Speed", true)), 1800, 1));
        player.effects.add(new class_1293(new class_6880.class_6883<>("minecraft", "poison", new class_1291("Poison", false)), 6000, 0));
    }

    /**
     * Every position gives plains; Minecraft's world returns the biome stored at that position.
     */
    public class_6880<String> method_23753(class_2338 pos) { return biome; }

    void tick(class_310 mc) {
        class_315 o = mc.field_1690;
        int f = (o.field_1894.pressed ? 1 : 0) - (o.field_1881.pressed ? 1 : 0), s = (o.field_1913.pressed ? 1 : 0) - (o.field_1849.pressed ? 1 : 0);
        if (f <= 0) player.sprinting = false;
        double speed = (player.sneaking ? 0.03 : player.sprinting ? 0.13 : 0.1) / Math.max(1, Math.hypot(f, s)), r = Math.toRadians(player.yaw);
        double vx = (s * Math.cos(r) - f * Math.sin(r)) * speed, vz = (f * Math.cos(r) + s * Math.sin(r)) * speed;
        player.velocity = new class_243(vx, 0, vz);
        player.x += vx;
        player.z += vz;
        player.effects.removeIf(e -> --e.duration <= 0);
    }
}
