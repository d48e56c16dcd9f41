// Stand-in for Forge / NeoForge's boot launcher, the main class of their version profiles. Shipped inside the
// stand-in installer's loader library: it prints the loader arguments it got and starts the stand-in game's
// net.minecraft.client.main.Main with the other arguments.
package cpw.mods.bootstraplauncher;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class BootstrapLauncher {
    public static void main(String[] args) throws Throwable {
        List<String> game = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ((args[i].equals("--launchTarget") || args[i].startsWith("--fml.")) && i + 1 < args.length)
                System.out.println("[BootstrapLauncher stand-in] " + args[i] + " " + args[++i]);
            else game.add(args[i]);
        }
        System.out.println("[BootstrapLauncher stand-in] libraryDirectory=" + System.getProperty("libraryDirectory"));
        try {
            Class.forName("net.minecraft.client.main.Main").getMethod("main", String[].class).invoke(null, (Object) game.toArray(new String[0]));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
