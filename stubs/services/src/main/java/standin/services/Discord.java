// Stand-in for the Discord client's Rich Presence IPC: a listener on the Unix socket discord-ipc-0 in $XDG_RUNTIME_DIR,
// else java.io.tmpdir (where DiscordRPC looks; -Dstandin.discordDir overrides), speaking its frames (op, length as
// little-endian ints, JSON): the handshake (op 0) gets a READY dispatch, each SET_ACTIVITY a reply echoing it; every
// activity is printed and the last one kept for lastActivity().
package standin.services;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

public final class Discord {

    private static volatile Map<?, ?> last = Map.of();
    private static Path socket;

    private Discord() {}

    /** The activity of the last SET_ACTIVITY received (details, state, timestamps, assets), empty before one. */
    public static Map<?, ?> lastActivity() { return last; }

    public static Path socket() {
        String env = System.getenv("XDG_RUNTIME_DIR");
        return Path.of(System.getProperty("standin.discordDir", env != null && !env.isBlank() ? env : System.getProperty("java.io.tmpdir", "/tmp")), "discord-ipc-0");
    }

    /** Listens once per JVM, replacing a stale socket file; a failure is printed, not thrown. */
    public static synchronized void start() {
        if (socket != null) return;
        Path p = socket();
        try {
            Files.deleteIfExists(p);
            ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(UnixDomainSocketAddress.of(p));
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxrwxrwx"));
            p.toFile().deleteOnExit();
            socket = p;
            daemon(() -> { while (true) { SocketChannel c = server.accept(); daemon(() -> session(c)); } });
            if (StandIns.verbose) System.out.println("Discord IPC stand-in listening on " + p);
        } catch (IOException e) {
            System.out.println("Discord IPC stand-in not started on " + p + ": " + e);
        }
    }

    interface Job { void run() throws Exception; }

    private static void daemon(Job j) {
        Thread t = new Thread(() -> { try { j.run(); } catch (Exception ignored) {} }, "standin-discord");
        t.setDaemon(true);
        t.start();
    }

    private static void session(SocketChannel c) throws Exception {
        try (c) {
            for (ByteBuffer h; (h = read(c, 8)) != null; ) {
                int op = h.getInt(), len = h.getInt();
                ByteBuffer body = len >= 0 && len < 1 << 20 ? read(c, len) : null;
                if (body == null) return;
                Object m = Json.parse(StandardCharsets.UTF_8.decode(body).toString());
                String nonce = Json.str(m, "nonce");
                if (op == 0) {
                    if (Json.str(m, "client_id") == null) { write(c, 2, Service.obj("code", 4000, "message", "Invalid Client ID")); return; }
                    System.out.println("discord: handshake v" + Json.at(m, "v") + " client_id " + Json.str(m, "client_id"));
                    write(c, 1, Service.obj("cmd", "DISPATCH", "evt", "READY", "nonce", null, "data", Service.obj("v", 1,
                            "config", Service.obj("environment", "production"), "user", Service.obj("id", SignIn.uhs(), "username", SignIn.PROFILE[0]))));
                } else if (op == 1 && "SET_ACTIVITY".equals(Json.str(m, "cmd"))) {
                    Object a = Json.at(m, "args", "activity");
                    last = a instanceof Map<?, ?> am ? am : Map.of();
                    System.out.println("discord: activity details=\"" + Json.str(a, "details") + "\" state=\"" + Json.str(a, "state")
                            + "\" pid " + Json.at(m, "args", "pid"));
                    write(c, 1, Service.obj("cmd", "SET_ACTIVITY", "evt", null, "nonce", nonce, "data", a));
                } else if (op == 1)
                    write(c, 1, Service.obj("cmd", Json.str(m, "cmd"), "evt", "ERROR", "nonce", nonce, "data", Service.obj("code", 1000, "message", "Unknown command")));
                else if (op == 3) write(c, 4, m);
                else return;
            }
        }
    }

    private static ByteBuffer read(SocketChannel c, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) if (c.read(b) < 0) return null;
        return b.flip();
    }

    /** One frame in one write: DiscordRPC reads a frame's header and body with one read each. */
    private static void write(SocketChannel c, int op, Object json) throws IOException {
        byte[] d = Service.json(json).getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + d.length).order(ByteOrder.LITTLE_ENDIAN).putInt(op).putInt(d.length).put(d).flip();
        while (b.hasRemaining()) c.write(b);
    }
}
