/*
 * Keeps a Discord rich presence status updated from a background daemon thread, speaking the local
 * IPC protocol with only the JDK. start() runs loop, which on Windows opens a named pipe and
 * elsewhere a Unix domain socket, trying slots 0 to 9. Each transport wraps its stream in a Sender
 * and a Receiver lambda and passes them to doSession. doSession does the handshake, then resends
 * the activity every 15 seconds while running holds. setPresence may be called from any thread,
 * and its values go out with the next update.
 */
package pl.tellanex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Discord Rich Presence bez zewnętrznych zależności — czysta implementacja
 * IPC (named pipe Windows / Unix domain socket).
 * Nie wymaga discord-rpc-client ani żadnego innego JAR-a.
 */
public class DiscordRPC {

    // ⚠️ ZAMIEŃ na ID swojej aplikacji z discord.com/developers/applications
    private static final String APP_ID  = "YOUR_DISCORD_APP_ID";

    /**
     * volatile so that stop() on the caller's thread is seen by loop, by the slot scans and by
     * doSession's while condition without locking.
     */
    private volatile boolean running   = false;
    private volatile String  details   = "W menu głównym";
    private volatile String  state     = "LumaClient";
    /**
     * Taken once per instance in epoch seconds, so the elapsed timer shown stays the same across
     * reconnects.
     */
    private final long       startTime = System.currentTimeMillis() / 1000;
    private Thread rpcThread;

    public void start() {
        if (running) return;
        running   = true;
        rpcThread = new Thread(this::loop, "Discord-RPC");
        // A daemon thread does not keep the JVM alive after the rest of the program exits.
        rpcThread.setDaemon(true);
        rpcThread.start();
    }

    public void stop() {
        running = false;
        // The interrupt wakes any of the 15-second sleeps, so the thread ends without waiting out
        // the delay.
        if (rpcThread != null) rpcThread.interrupt();
    }

    public void setPresence(String details, String state) {
        // These are two separate volatile writes, so an update built between them may pair the new
        // details with the old state until the next 15-second cycle.
        this.details = details;
        this.state   = state;
    }

    // ── Główna pętla reconnect ────────────────────────────────────

    private void loop() {
        while (running) {
            try {
                if (isWindows()) connectWindows();
                else connectUnix();
            } catch (InterruptedException ignored) {
                // An interrupt here comes from stop(), and breaking ends the thread.
                break;
            } catch (Exception ignored) {
                // Any other failure, such as a closed pipe or a read error, waits 15 seconds
                // before the next connection attempt.
                try { Thread.sleep(15_000); } catch (InterruptedException e) { break; }
            }
        }
    }

    // ── Windows: named pipes ──────────────────────────────────────

    private void connectWindows() throws Exception {
        // Szukaj discord-ipc-0 .. discord-ipc-9
        for (int i = 0; i <= 9 && running; i++) {
            String pipeName = "\\\\.\\pipe\\discord-ipc-" + i;
            // Opening a slot that no client serves throws FileNotFoundException, which moves the
            // scan to the next number.
            try (RandomAccessFile pipe = new RandomAccessFile(pipeName, "rw")) {
                doSession(
                    data -> {
                        // Ramka jest już zakodowana bajt-w-znak (ISO-8859-1)
                        byte[] b = data.getBytes(StandardCharsets.ISO_8859_1);
                        pipe.write(b);
                    },
                    () -> {
                        byte[] hdr = new byte[8];
                        pipe.readFully(hdr);
                        // The 8-byte header holds the opcode and then the body length, both
                        // little-endian. The opcode is ignored and the length sizes the body read.
                        int len = ByteBuffer.wrap(hdr, 4, 4)
                                .order(ByteOrder.LITTLE_ENDIAN).getInt();
                        byte[] body = new byte[len];
                        pipe.readFully(body);
                        return new String(body, StandardCharsets.UTF_8);
                    }
                );
                // Returning after a finished session lets loop recheck running. Errors inside the
                // session are not caught here and reach loop's retry wait.
                return; // sesja zakończona normalnie
            } catch (FileNotFoundException ignored) {
                // pipe nie istnieje — sprawdź kolejny numer
            }
        }
        // No slot answered, so wait before loop tries again.
        Thread.sleep(15_000);
    }

    // ── Unix: socket pliku w XDG_RUNTIME_DIR lub /tmp ────────────

    private void connectUnix() throws Exception {
        String tmpDir = System.getenv("XDG_RUNTIME_DIR");
        if (tmpDir == null || tmpDir.isBlank()) {
            tmpDir = System.getProperty("java.io.tmpdir", "/tmp");
        }
        for (int i = 0; i <= 9 && running; i++) {
            File socketFile = new File(tmpDir, "discord-ipc-" + i);
            if (!socketFile.exists()) continue;
            // Użyj java.net.UnixDomainSocketAddress (Java 16+)
            try {
                // If the UNIX-family classes are absent at runtime, Class.forName fails and the
                // catch below moves on to the next slot.
                connectUnixDirect(socketFile.getAbsolutePath());
                return;
            } catch (InterruptedException e) {
                throw e; // stop() przerwał sesję — nie próbuj kolejnych gniazd
            } catch (Exception ignored) {}
        }
        Thread.sleep(15_000);
    }

    private void connectUnixDirect(String socketPath) throws Exception {
        // Połączenie z gniazdem Unix przez refleksję
        Class<?> addrClass   = Class.forName("java.net.UnixDomainSocketAddress");
        Object address        = addrClass.getMethod("of", String.class).invoke(null, socketPath);
        Class<?> scClass     = Class.forName("java.nio.channels.SocketChannel");
        Object sc             = scClass.getMethod("open", Class.forName("java.net.ProtocolFamily"))
                .invoke(null, Enum.valueOf(
                    (Class<Enum>) Class.forName("java.net.StandardProtocolFamily"), "UNIX"));
        // The channel is opened reflectively, so it is closed through AutoCloseable after each
        // session, including a failed one.
        try (AutoCloseable channel = (AutoCloseable) sc) { // gniazdo zamykane po każdej sesji, także po błędzie
            scClass.getMethod("connect", SocketAddress.class).invoke(sc, address);

            doSession(
                data -> {
                    try {
                        byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                        ByteBuffer buf = ByteBuffer.wrap(bytes);
                        scClass.getMethod("write", ByteBuffer.class).invoke(sc, buf);
                    } catch (Exception e) { throw new RuntimeException(e); }
                },
                () -> {
                    try {
                        ByteBuffer hdr = ByteBuffer.allocate(8);
                        // The 4-byte opcode is read and dropped after flip, and only the length is
                        // kept to size the body buffer.
                        scClass.getMethod("read", ByteBuffer.class).invoke(sc, hdr);
                        hdr.flip();
                        hdr.order(ByteOrder.LITTLE_ENDIAN);
                        hdr.getInt(); // op
                        int len = hdr.getInt();
                        ByteBuffer body = ByteBuffer.allocate(len);
                        scClass.getMethod("read", ByteBuffer.class).invoke(sc, body);
                        return new String(body.array(), StandardCharsets.UTF_8);
                    } catch (Exception e) { throw new RuntimeException(e); }
                }
            );
        }
    }

    // ── Sesja IPC ─────────────────────────────────────────────────

    @FunctionalInterface interface Sender   { void   send(String data) throws Exception; }
    /**
     * Sender and Receiver let doSession run unchanged over both the pipe and the socket.
     */
    @FunctionalInterface interface Receiver { String recv()           throws Exception; }

    private void doSession(Sender sender, Receiver receiver) throws Exception {
        // Handshake (op 0)
        sendFrame(sender, 0,
                "{\"v\":1,\"client_id\":\"" + APP_ID + "\"}");
        // The reply content is ignored. Reading it only consumes the frame so that the next read
        // starts at a header.
        receiver.recv();

        while (running) {
            sendFrame(sender, 1, buildPresenceJson());
            receiver.recv();
            // An interrupt during this sleep leaves doSession as InterruptedException and stops
            // the thread.
            Thread.sleep(15_000);
        }
    }

    /**
     * A frame is an 8-byte header plus the UTF-8 payload. For example, a 20-byte JSON body with op
     * 0 gives 28 bytes: 00 00 00 00, then 14 00 00 00, then the body. ISO-8859-1 maps each byte to
     * one char, so senders get the exact bytes back.
     */
    private void sendFrame(Sender sender, int op, String json) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + data.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op);
        buf.putInt(data.length);
        buf.put(data);
        sender.send(new String(buf.array(), StandardCharsets.ISO_8859_1));
    }

    /**
     * The JSON is built by hand with this JVM's pid and a fresh random nonce on every call. Only
     * details and state are escaped.
     */
    private String buildPresenceJson() {
        return "{\"cmd\":\"SET_ACTIVITY\",\"args\":{"
                + "\"pid\":" + ProcessHandle.current().pid() + ","
                + "\"activity\":{"
                + "\"details\":\"" + esc(details) + "\","
                + "\"state\":\"" + esc(state) + "\","
                + "\"timestamps\":{\"start\":" + startTime + "},"
                + "\"assets\":{"
                + "\"large_image\":\"luma_logo\","
                + "\"large_text\":\"LumaClient v5.0.0\","
                + "\"small_image\":\"mc_logo\","
                + "\"small_text\":\"Minecraft\""
                + "}"
                + "}"
                + "},\"nonce\":\"" + UUID.randomUUID() + "\"}";
    }

    // ── Utility ───────────────────────────────────────────────────

    private boolean isWindows() {
        // Matches "win" anywhere in os.name, ignoring case. A missing property gives "" and falls
        // through to the Unix path.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * null becomes an empty string. Backslashes are doubled first so that the backslashes added
     * for quotes and newlines are not doubled again; for example a"b becomes a\"b.
     */
    private String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
