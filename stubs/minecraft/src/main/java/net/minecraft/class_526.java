// Stand-in for SelectWorldScreen (class_526): one world; playing it enters the play world as Singleplayer does.
package net.minecraft;

public class class_526 extends class_437 {
    public class_526(class_437 parent) {
        super(class_2561.method_43470("Select World"));
        this.parent = parent;
        heading = true;
    }

    @Override protected void method_25426() {
        button("Play Selected World: New World", 2, () -> field_22787.join("New World"));
        button("Cancel", 4, this::method_25419);
    }
}
