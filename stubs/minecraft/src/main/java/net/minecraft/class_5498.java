// Stand-in for Perspective (class_5498): first person and third person back.
package net.minecraft;

public enum class_5498 {
    field_26664("first-person"), field_26665("third-person");

    private final String label;

    class_5498(String label) { this.label = label; }

    @Override public String toString() { return label; }
}
