// Stand-in for MinecraftClient (class_310): window and input, screens, one play world, and the frame loop that prints each changed draw list.
package net.minecraft;

import static org.lwjgl.glfw.GLFW.*;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

public class class_310 {
    private static class_310 instance;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_312 field_1729 = new class_312(this);
    final class_757 renderer = new class_757(this);
    final class_329 hud = new class_329();
    public final class_340 debug = new class_340();
    final class_636 interactions = new class_636();
    final class_1144 sounds = new class_1144();
    final class_1060 textures = new class_1060();
    private final class_9779 counter = new class_9779() { };
    private final class_320 session;
    public final class_1041 window;
    public class_437 field_1755;
    public class_638 field_1687;
    public class_746 field_1724;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public boolean running = true;
    private boolean screenChanged;
    public int fps;
    private int frames;
    private long frame;
    private long second = System.currentTimeMillis(), nextTick = second, lastPrint;
    public List<class_332.D> lines = List.of();
    private List<class_332.D> printed = List.of();

    public class_310(Map<String, String> args) {
        instance = this;
        session = new class_320(args.getOrDefault("username", "Player"));
        window = new class_1041(this, Integer.parseInt(args.getOrDefault("width", "854")), Integer.parseInt(args.getOrDefault("height", "480")),
                "Minecraft " + args.getOrDefault("version", "1.21.4") + " (stand-in)");
        method_1507(null);
        if (args.containsKey("server")) {
            String a = args.get("server") + ":" + args.getOrDefault("port", "25565");
            class_412.method_36877(field_1755, this, class_639.method_2950(a), new class_642(a, a, class_642.class_8678.field_45611), false, null);
        }
    }

    public static class_310 method_1551() { return instance; }

    public int method_47599() { return fps; }

    public class_1041 method_22683() { return window; }

    /**
     * This always queues the task for the next frame, even when called on the frame thread;
     * Minecraft's client runs a task at once when it is already on its own thread.
     */
    public void execute(Runnable task) { tasks.add(task); }

    public class_340 method_53526() { return debug; }

    public class_1144 method_1483() { return sounds; }

    public class_320 method_1548() { return session; }

    public void method_1592() { running = false; }

    public class_1060 method_1531() { return textures; }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) screen = new class_442();
        // The old screen is not told it is being removed, and a dead player gets no death screen;
        // Minecraft's client does both when it switches screens.
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
        screenChanged = true;
        System.out.println("[Minecraft] screen: " + (screen == null ? "none (in game)" : screen.getClass().getName() + " \"" + screen.title.getString() + "\""));
    }

    /** Enters the play world, as Singleplayer's "Play Selected World" or a server connection does. */
    public void join(String name) {
        field_1687 = new class_638();
        field_1724 = field_1687.player;
        System.out.println("[Minecraft] joined world \"" + name + "\" as " + session.method_1676());
        method_1507(null);
    }

    public void run(int maxFrames) {
        long step = 1_000_000_000L / Integer.getInteger("standin.fps", 60), next = System.nanoTime();
        while (running && !window.closing() && (maxFrames < 0 || frame < maxFrames)) {
            frame();
            next += step;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait); else next = System.nanoTime();
        }
        System.out.println("[Minecraft] Stopping! (" + frame + " frames)");
        window.close();
    }

    /** One frame: input events, queued tasks, world ticks (20/s), then rendering into a recording DrawContext. */
    public void frame() {
        window.poll();
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        long now = System.currentTimeMillis();
        if (now - nextTick > 1000) nextTick = now;
        for (; nextTick <= now; nextTick += 50) if (field_1687 != null) field_1687.tick(this);
        renderer.method_3192(counter, true);
        frame++;
        frames++;
        if (now - second >= 1000) { fps = frames; frames = 0; second = now; }
        print(now);
    }

    /** Prints the frame's draw list when it differs from the last one printed (at most once a second, or on a screen change). */
    private void print(long now) {
        if (lines.equals(printed) || !screenChanged && now - lastPrint < Long.getLong("standin.printEvery", 1000)) return;
        printed = lines;
        lastPrint = now;
        screenChanged = false;
        String where = field_1755 != null ? field_1755.getClass().getSimpleName() : field_1687 != null ? "in game" : "-";
        StringBuilder sb = new StringBuilder("[frame " + frame + "] " + where + ", " + lines.size() + " draws, " + fps + " fps\n");
        class_332.D run = null;
        int n = 0;
        for (class_332.D d : lines) {
            if (run != null && run.mergeable(d)) { run = run.union(d); n++; continue; }
            if (run != null) sb.append("  ").append(run).append(n > 1 ? " x" + n : "").append('\n');
            run = d;
            n = 1;
        }
        if (run != null) sb.append("  ").append(run).append(n > 1 ? " x" + n : "").append('\n');
        System.out.print(sb);
    }

    public void onKey(int key, int scancode, int action, int mods) {
        if (action != GLFW_REPEAT) System.out.println("[input] key " + key + (action == GLFW_PRESS ? " pressed" : " released"));
        if (field_1755 == null || action == GLFW_RELEASE) for (class_304 k : field_1690.keys) if (k.code == key) k.pressed = action != GLFW_RELEASE;
        if (field_1724 != null && key == GLFW_KEY_LEFT_SHIFT) field_1724.sneaking = field_1755 == null && action != GLFW_RELEASE;
        if (field_1755 != null) {
            if (action != GLFW_RELEASE) field_1755.method_25404(key, scancode, mods);
        } else if (action == GLFW_PRESS && key == GLFW_KEY_F3) debug.shown = !debug.shown;
    }

    public void onChar(int codepoint) {
        if (field_1755 != null) field_1755.method_25400((char) codepoint, 0);
    }

    void resized(int w, int h) {
        window.size(w, h);
        if (field_1755 != null) field_1755.init(this, window.method_4486(), window.method_4502());
    }

    /** Left click in game: hits the entity under the crosshair within 3 blocks. */
    void attack() {
        class_1297 t = field_1687.target;
        double d = t.method_5829().ray(field_1724.method_33571(), field_1724.look());
        if (d >= 0 && d <= 3) interactions.method_2918(field_1724, t);
        else System.out.println("[Minecraft] swing: nothing in reach");
    }
}
