// Stand-in for OptionsScreen (class_429): a plain screen with Done.
package net.minecraft;

public class class_429 extends class_437 {
    public class_429(class_437 parent, class_315 options) {
        super(class_2561.method_43470("Options"));
        this.parent = parent;
        heading = true;
    }

    @Override protected void method_25426() { button("Done", 4, this::method_25419); }
}
