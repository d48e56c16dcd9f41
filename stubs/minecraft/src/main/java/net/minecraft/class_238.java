// Stand-in for Box (class_238): an axis-aligned box, its centre, and where a ray enters it.
package net.minecraft;

public record class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
    public class_243 method_1005() { return new class_243((x1 + x2) / 2, (y1 + y2) / 2, (z1 + z2) / 2); }

    /** Distance along the ray o + t·d to the box, or -1 when it misses. */
    double ray(class_243 o, class_243 d) {
        double[] lo = {x1, y1, z1}, hi = {x2, y2, z2}, p = {o.field_1352, o.field_1351, o.field_1350}, v = {d.field_1352, d.field_1351, d.field_1350};
        double near = 0, far = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(v[i]) < 1e-9) {
                if (p[i] < lo[i] || p[i] > hi[i]) return -1;
                continue;
            }
            double a = (lo[i] - p[i]) / v[i], b = (hi[i] - p[i]) / v[i];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
        }
        return near <= far ? near : -1;
    }
}
