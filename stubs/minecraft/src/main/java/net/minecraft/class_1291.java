// Stand-in for StatusEffect (class_1291): a name and whether it is beneficial.
package net.minecraft;

public record class_1291(String name, boolean method_5573) {
    public class_2561 method_5560() { return class_2561.method_43470(name); }
}
