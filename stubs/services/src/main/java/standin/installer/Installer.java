// Stand-in for the Forge / NeoForge installer jar (served by the stand-in services, see standin.services.Forge).
// Run as `java -jar installer.jar --installClient DIR`, as the launcher runs the real one: it checks that the vanilla
// version is in DIR/versions, copies its own jar into DIR/libraries as the loader library (it holds the stand-in
// boot launcher) and writes the loader's version profile DIR/versions/<id>/<id>.json.
package standin.installer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

public class Installer {
    public static void main(String[] args) throws Exception {
        // Without --installClient DIR it installs into the working directory, where the real
        // installer opens its window instead.
        Path dir = Path.of(args.length > 1 && args[0].equals("--installClient") ? args[1] : ".").toAbsolutePath();
        Properties p = new Properties();
        p.load(Installer.class.getResourceAsStream("/install.properties"));
        String kind = p.getProperty("kind"), mc = p.getProperty("minecraft"), ver = p.getProperty("version");
        boolean neo = kind.equals("neoforge");
        System.out.println("Stand-in " + kind + " installer " + ver + " for Minecraft " + mc + " into " + dir);
        Path vanilla = dir.resolve("versions").resolve(mc);
        // A missing vanilla version exits with status 1, where the real installer downloads the
        // vanilla client itself.
        if (!Files.isRegularFile(vanilla.resolve(mc + ".json")) || !Files.isRegularFile(vanilla.resolve(mc + ".jar"))) {
            System.out.println("Minecraft " + mc + " is not installed in " + vanilla + ": run it once first.");
            System.exit(1);
        }
        String id = neo ? "neoforge-" + ver : mc + "-forge-" + ver;
        String name = neo ? "net.neoforged:neoforge:" + ver : "net.minecraftforge:forge:" + mc + "-" + ver;
        String[] c = name.split(":");
        String path = c[0].replace('.', '/') + "/" + c[1] + "/" + c[2] + "/" + c[1] + "-" + c[2] + ".jar";
        Path lib = dir.resolve("libraries").resolve(path);
        Files.createDirectories(lib.getParent());
        // Its own jar becomes the only loader library, where the real installer downloads Forge's
        // libraries and runs its processors.
        Files.copy(Path.of(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI()), lib, StandardCopyOption.REPLACE_EXISTING);
        byte[] b = Files.readAllBytes(lib);
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
        System.out.println("Library " + name + " -> " + lib);
        String json = "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                + "\"mainClass\":\"cpw.mods.bootstraplauncher.BootstrapLauncher\",\"arguments\":{\"game\":[\"--launchTarget\",\""
                + (neo ? "neoforgeclient\",\"--fml.neoForgeVersion\",\"" : "forgeclient\",\"--fml.forgeVersion\",\"") + ver
                + "\",\"--fml.mcVersion\",\"" + mc + "\"],\"jvm\":[\"-DlibraryDirectory=${library_directory}\","
                + "\"--add-opens\",\"java.base/java.util.jar=ALL-UNNAMED\",\"--add-opens\",\"java.base/java.lang.invoke=ALL-UNNAMED\"]},"
                + "\"libraries\":[{\"name\":\"" + name + "\",\"downloads\":{\"artifact\":{\"path\":\"" + path
                + "\",\"url\":\"\",\"sha1\":\"" + sha1 + "\",\"size\":" + b.length + "}}}]}";
        Path out = dir.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, json);
        System.out.println("Profile " + out);
        System.out.println("Installed " + id);
    }
}
