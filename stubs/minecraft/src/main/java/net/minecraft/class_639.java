// Stand-in for ServerAddress (class_639): host and port parsed from "host[:port]".
package net.minecraft;

public record class_639(String host, int port) {
    public static class_639 method_2950(String s) {
        int i = s.lastIndexOf(':');
        return i < 0 ? new class_639(s, 25565) : new class_639(s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
    }

    @Override public String toString() { return host + ":" + port; }
}
