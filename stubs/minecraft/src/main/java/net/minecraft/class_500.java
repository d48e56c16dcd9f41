// Stand-in for MultiplayerScreen (class_500): a plain screen with Back.
package net.minecraft;

public class class_500 extends class_437 {
    public class_500(class_437 parent) {
        super(class_2561.method_43470("Play Multiplayer"));
        this.parent = parent;
        heading = true;
    }

    @Override protected void method_25426() { button("Back", 4, this::method_25419); }
}
