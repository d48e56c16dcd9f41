// Stand-in for ServerInfo (class_642): accepted as ConnectScreen's argument.
package net.minecraft;

public class class_642 {
    public class_642(String name, String address, class_8678 type) { }

    public enum class_8678 { field_45611 }
}
