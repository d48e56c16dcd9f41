// Stand-in for Minecraft's client Main: parses and prints the launch arguments, then runs the stand-in client's frame loop.
package net.minecraft.client.main;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_310;

public class Main {
    public static void main(String[] a) {
        Map<String, String> args = new LinkedHashMap<>();
        for (int i = 0; i < a.length; i++)
            if (a[i].startsWith("--")) args.put(a[i].substring(2), i + 1 < a.length && !a[i + 1].startsWith("--") ? a[++i] : "");
        System.out.println("[Minecraft] stand-in client " + args.getOrDefault("version", "?") + ", launch arguments:");
        // Unlike the real client, which does not echo its arguments, each is printed, the access
        // token only as its length.
        args.forEach((k, v) -> System.out.println("  --" + k + " " + (k.equals("accessToken") ? "(" + v.length() + " chars)" : v)));
        System.out.println("[Minecraft] JVM arguments: " + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("[Minecraft] Setting user: " + args.getOrDefault("username", "Player"));
        new class_310(args).run(Integer.getInteger("standin.frames", -1));
    }
}
