// Stand-in for DebugHud (class_340): whether F3 is showing.
package net.minecraft;

public class class_340 {
    public boolean shown;

    public boolean method_53536() { return shown; }
}
