// Stand-in for the outside services Luma Client calls: one program answering on 127.0.0.1 (HTTPS :443, HTTP :80)
// for their hosts, dispatching on the Host header to one Service per family (see shared/STANDINS.md).
// The launcher's JVM reaches it with -Djdk.net.hosts.file=stubs/hosts and this program's keystore as trust store.
package standin.services;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;

public final class StandIns {

    /** host → its stand-in. A new host: one line here, and the host in stubs/hosts. */
    static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<>();
    static {
        on(new Mojang(), "launchermeta.mojang.com", "piston-meta.mojang.com", "piston-data.mojang.com",
                "libraries.minecraft.net", "resources.download.minecraft.net");
        on(new Fabric(), "meta.fabricmc.net", "maven.fabricmc.net");
        on(new Modrinth(), "api.modrinth.com", "cdn.modrinth.com");
        on(new Forge(), "files.minecraftforge.net", "maven.minecraftforge.net", "maven.neoforged.net");
        on(new Adoptium(), "api.adoptium.net");
        on(new SignIn(), "login.live.com", "user.auth.xboxlive.com", "xsts.auth.xboxlive.com", "api.minecraftservices.com");
        on(new Skins(), "minotar.net", "mc-heads.net", "crafatar.com");
        on(new PaperPurpur(), "api.purpurmc.org", "fill.papermc.io", "fill-data.papermc.io");
        on(new GitHub(), "api.github.com", "github.com", "objects.githubusercontent.com");
        on(new OpenAi(), "api.openai.com");
    }

    static void on(HttpHandler h, String... hosts) { for (String n : hosts) HOSTS.put(n, h); }

    public static final String PASSWORD = "standin";
    static volatile boolean verbose;
    private static boolean started;

    private StandIns() {}

    public static void main(String[] args) throws Exception {
        verbose = true;
        start();
        String a = System.getProperty("standin.address", "127.0.0.1");
        System.out.println("Stand-ins listening on https://" + a + ":443 and http://" + a + ":80 for " + HOSTS.size()
                + " hosts; trust store " + keystore() + " (PKCS12, password " + PASSWORD + ")");
    }

    /** Starts both listeners once per JVM; returns when they listen. Port 443 and 80 need root. */
    public static synchronized void start() throws Exception {
        if (started) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore())) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpHandler dispatch = x -> {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            HttpHandler h = HOSTS.get(host);
            if (h != null) h.handle(x);
            else {
                if (verbose) System.out.println("404 no stand-in for host " + host + x.getRequestURI());
                Service.send(x, 404, "text/plain", ("no stand-in for host " + host).getBytes(StandardCharsets.UTF_8));
            }
        };
        var pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
        InetAddress lo = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")); // another loopback address for a second instance
        HttpsServer https;
        HttpServer http;
        try {
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
            http = HttpServer.create(new InetSocketAddress(lo, 80), 64);
        } catch (IOException e) {
            throw new IOException("cannot listen on 127.0.0.1:443/:80 (needs root; are the stand-ins already running?): " + e, e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(https, http)) { s.createContext("/", dispatch); s.setExecutor(pool); s.start(); }
        started = true;
        Discord.start();
    }

    // ── where things are ──

    /** The project's root: the folder holding stubs/hosts, above the working folder or above this code. */
    static Path root() {
        String p = System.getProperty("standin.root");
        if (p != null) return Path.of(p);
        List<Path> from = new ArrayList<>(List.of(Path.of("").toAbsolutePath()));
        try { from.add(Path.of(StandIns.class.getProtectionDomain().getCodeSource().getLocation().toURI())); }
        catch (Exception ignored) {}
        for (Path d : from)
            for (; d != null; d = d.getParent())
                if (Files.isRegularFile(d.resolve("stubs/hosts"))) return d;
        return null;
    }

    private static Path under(String prop, String rel) {
        String p = System.getProperty(prop);
        if (p != null) return Path.of(p);
        Path r = root();
        return r == null ? null : r.resolve(rel);
    }

    static Path minecraftJar() { return under("standin.minecraftJar", "stubs/minecraft/target/minecraft-standin.jar"); }

    static Path serverJar() { return under("standin.serverJar", "stubs/server/target/server-standin.jar"); }

    static Path mavenRepo() {
        String p = System.getProperty("standin.m2", System.getProperty("maven.repo.local"));
        if (p != null) return Path.of(p).toAbsolutePath();
        String home = System.getenv("HOME") != null ? System.getenv("HOME") : System.getProperty("user.home");
        return Path.of(home, ".m2", "repository");
    }

    /**
     * The PKCS12 key (password "standin") the HTTPS side serves and clients trust: standin.keystore, else the
     * javax.net.ssl.trustStore of this JVM, else stubs/services/target/standin-tls.p12. Made with keytool when
     * missing or older than stubs/hosts; its SAN lists every host registered and every host in stubs/hosts.
     */
    public static synchronized Path keystore() throws IOException, InterruptedException {
        String p = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore"));
        Path r = root(), ks = p != null ? Path.of(p)
                : r != null ? r.resolve("stubs/services/target/standin-tls.p12")
                : Path.of(System.getProperty("java.io.tmpdir"), "standin-tls.p12");
        Path hosts = under("standin.hosts", "stubs/hosts");
        boolean hasHosts = hosts != null && Files.isRegularFile(hosts);
        if (Files.isRegularFile(ks) && (!hasHosts || Files.getLastModifiedTime(ks).compareTo(Files.getLastModifiedTime(hosts)) >= 0))
            return ks;
        Set<String> names = new TreeSet<>(HOSTS.keySet());
        if (hasHosts)
            for (String l : Files.readAllLines(hosts)) {
                String[] t = l.replaceFirst("#.*", "").trim().split("\\s+");
                for (int i = 1; i < t.length; i++) names.add(t[i]);
            }
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String n : names) san.append(",dns:").append(n);
        Files.createDirectories(ks.toAbsolutePath().getParent());
        Path tmp = ks.resolveSibling(ks.getFileName() + ".tmp");
        Files.deleteIfExists(tmp);
        // keytool makes a self-signed certificate, unlike the public hosts, whose certificates
        // chain to authorities in the JDK's default trust store. So a client JVM accepts these
        // replies only when this keystore is its trust store, and any host missing from the SAN
        // fails the TLS name check.
        Process k = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", tmp.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-keypass", PASSWORD, "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Luma Client stand-ins", "-ext", san.toString()).redirectErrorStream(true).start();
        String out = new String(k.getInputStream().readAllBytes());
        if (k.waitFor() != 0) throw new IOException("keytool failed: " + out);
        Files.move(tmp, ks, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return ks;
    }
}
