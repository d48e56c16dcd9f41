// Stand-in for SoundEvents (class_3417): the button click.
package net.minecraft;

public final class class_3417 {
    public static final class_6880.class_6883<String> field_15015 = new class_6880.class_6883<>("minecraft", "ui.button.click", "ui.button.click");
}
