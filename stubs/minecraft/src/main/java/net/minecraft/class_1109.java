// Stand-in for PositionedSoundInstance (class_1109): a UI sound and its pitch.
package net.minecraft;

public record class_1109(class_6880<?> sound, float pitch) implements class_1113 {
    public static class_1109 method_47978(class_6880<?> sound, float pitch) { return new class_1109(sound, pitch); }
}
