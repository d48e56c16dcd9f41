// Stand-in for a Minecraft server jar (Vanilla/Paper/Purpur/Fabric): prints startup lines, listens on the
// server.properties port, takes console commands on stdin; `stop` ends it. No game is simulated.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

public class Server {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    public static void main(String[] args) throws Exception {
        long start = System.nanoTime();
        Properties props = new Properties();
        Path file = Path.of("server.properties");
        if (Files.exists(file)) try (Reader r = Files.newBufferedReader(file)) { props.load(r); }
        int port = Integer.parseInt(props.getProperty("server-port", "25565").trim());
        String motd = props.getProperty("motd", "A Minecraft Server");

        log("Starting minecraft server version " + System.getProperty("standin.version", "1.21.4"));
        Path eula = Path.of("eula.txt");
        if (!Files.exists(eula) || !Files.readString(eula).contains("eula=true")) {
            log("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
            return;
        }
        log("Loading properties");
        log("Default game type: " + props.getProperty("gamemode", "survival").toUpperCase());
        log("Starting Minecraft server on *:" + port);
        ServerSocket socket = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                // Each connection is closed right after one log line, unlike a real server, which
                // keeps it open and speaks the game protocol.
                try (Socket s = socket.accept()) {
                    log("Connection from " + s.getRemoteSocketAddress() + " (" + motd + ")");
                } catch (Exception ignored) { }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        log("Preparing level \"" + props.getProperty("level-name", "world") + "\"");
        log(String.format("Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - start) / 1e9));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String cmd = line.trim().replaceFirst("^/", "");
            if (cmd.isEmpty()) continue;
            String name = cmd.split(" ", 2)[0];
            switch (name) {
                case "help" -> log("Commands: help, list, say <message>, stop");
                // The player count is fixed at 0, unlike a real server, which reports the players
                // connected.
                case "list" -> log("There are 0 of a max of " + props.getProperty("max-players", "20") + " players online: ");
                case "say" -> log("[Server] " + (cmd.length() > 4 ? cmd.substring(4) : ""));
                case "stop" -> {
                    log("Stopping the server");
                    log("Saving worlds");
                    socket.close();
                    return;
                }
                default -> log("Unknown or incomplete command, see below for error: " + cmd + "<--[HERE]");
            }
        }
        socket.close();
    }

    private static void log(String msg) {
        System.out.println("[" + LocalTime.now().format(TIME) + " INFO]: " + msg);
        System.out.flush();
    }
}
