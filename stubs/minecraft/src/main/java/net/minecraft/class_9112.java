// Stand-in for CookieStorage (class_9112): the last ConnectScreen argument.
package net.minecraft;

public interface class_9112 { }
