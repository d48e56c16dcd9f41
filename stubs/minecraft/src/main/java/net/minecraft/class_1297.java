// Stand-in for Entity (class_1297): position, rotation, velocity, bounding box, sneaking and sprinting.
package net.minecraft;

public class class_1297 {
    final String name;
    public double x, y, z;
    float yaw, pitch;
    public float field_5982, field_6004;
    public boolean field_5976;
    boolean sneaking, sprinting;
    class_243 velocity = new class_243(0, 0, 0);
    private final float width, height, eye;

    class_1297(String name, double x, double y, double z, float width, float height, float eye) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.eye = eye;
    }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    /**
     * Any float is stored, NaN and infinity included; Minecraft's Entity discards a non-finite yaw
     * and keeps the old one, and does the same for pitch.
     */
    public void method_36456(float v) { yaw = v; }

    public void method_36457(float v) { pitch = v; }

    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public class_2350 method_5735() { return class_2350.values()[Math.floorMod(Math.round(yaw / 90f), 4)]; }

    public class_243 method_18798() { return velocity; }

    public boolean method_5715() { return sneaking; }

    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }

    public class_243 method_33571() { return new class_243(x, y + eye, z); }

    public class_238 method_5829() { return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }

    class_243 look() {
        double r = Math.toRadians(yaw), q = Math.toRadians(pitch);
        return new class_243(-Math.sin(r) * Math.cos(q), -Math.sin(q), Math.cos(r) * Math.cos(q));
    }

    void turn(double dx, double dy) {
        yaw += dx * 0.15;
        pitch = (float) Math.max(-90, Math.min(90, pitch + dy * 0.15));
        field_5982 = yaw;
        field_6004 = pitch;
    }
}
