// Stand-in for RegistryEntry (class_6880) and RegistryEntry.Reference (class_6883): a value with its registry key.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        class_6883(String namespace, String path, T value) {
            key = new class_5321<>(class_2960.method_60655(namespace, path));
            this.value = value;
        }

        @Override public T comp_349() { return value; }

        @Override public Optional<class_5321<T>> method_40230() { return Optional.of(key); }

        /**
         * Gives only the key's identifier, unlike vanilla's Reference{key=value} form.
         */
        @Override public String toString() { return key.method_29177().toString(); }
    }
}
