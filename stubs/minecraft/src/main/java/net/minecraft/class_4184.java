// Stand-in for Camera (class_4184): takes the focused entity's rotation on update.
package net.minecraft;

public class class_4184 {
    float yaw, pitch;

    public void method_19321(class_1922 area, class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta) {
        method_19325(focused.method_36454(), focused.method_36455());
    }

    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
