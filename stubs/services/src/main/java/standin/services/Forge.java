// Stand-in for Forge's and NeoForge's hosts: files.minecraftforge.net (promotions_slim.json), maven.neoforged.net
// (the NeoForge versions list) and both mavens' installer jars: a stand-in installer (standin.installer.Installer)
// generated for the version asked, which writes the loader's version profile where the real installer would.
// Built from loaders.txt.
package standin.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

final class Forge extends Service {

    private static final Pattern FORGE = Pattern.compile("/net/minecraftforge/forge/([^/-]+)-([^/]+)/forge-\\1-\\2-installer\\.jar");
    private static final Pattern NEO = Pattern.compile("/releases/net/neoforged/neoforge/([^/]+)/neoforge-\\1-installer\\.jar");

    private static List<String[]> rows(String kind) {
        List<String[]> out = new ArrayList<>();
        for (String[] l : table("loaders.txt")) if (l[0].equals(kind)) out.add(l);
        return out;
    }

    /** The Forge version promoted for a game version: recommended, else latest. */
    static String forge(String mc) {
        String latest = null;
        for (String[] l : rows("forge"))
            if (l[1].equals(mc)) { if (l[3].equals("recommended")) return l[2]; latest = l[2]; }
        return latest;
    }

    /** The newest non-beta NeoForge version for a game version. */
    static String neoforge(String mc) {
        String v = null;
        for (String[] l : rows("neoforge")) if (l[2].equals(mc) && !l[1].contains("beta")) v = l[1];
        return v;
    }

    @Override
    Object serve(Req r) throws Exception {
        String p = r.path();
        if (p.equals("/net/minecraftforge/forge/promotions_slim.json")) {
            Map<String, Object> promos = obj();
            for (String[] l : rows("forge")) promos.put(l[1] + "-" + l[3], l[2]);
            return obj("promos", promos);
        }
        if (p.equals("/api/maven/versions/releases/net/neoforged/neoforge")) {
            List<String> vs = new ArrayList<>();
            for (String[] l : rows("neoforge")) vs.add(l[1]);
            return obj("isSnapshot", false, "versions", vs);
        }
        Matcher m = FORGE.matcher(p);
        if (r.host().equals("maven.minecraftforge.net") && m.matches())
            for (String[] l : rows("forge")) if (l[1].equals(m.group(1)) && l[2].equals(m.group(2))) return installer("forge", l[1], l[2]);
        m = NEO.matcher(p);
        if (r.host().equals("maven.neoforged.net") && m.matches())
            for (String[] l : rows("neoforge")) if (l[1].equals(m.group(1))) return installer("neoforge", l[2], l[1]);
        return null;
    }

    /** A runnable jar: the stand-in installer and boot launcher classes, and install.properties naming the version. */
    static byte[] installer(String kind, String mc, String version) throws IOException {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "standin.installer.Installer");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (JarOutputStream j = new JarOutputStream(bo, mf)) {
            for (String[] e : new String[][]{
                    {"install.properties", null},
                    {"standin/installer/Installer.class", "/standin/installer/Installer.class"},
                    {"cpw/mods/bootstraplauncher/BootstrapLauncher.class", "/cpw/mods/bootstraplauncher/BootstrapLauncher.class"}}) {
                ZipEntry z = new ZipEntry(e[0]);
                z.setTime(946684800000L);
                j.putNextEntry(z);
                j.write(e[1] != null ? resource(e[1]) : ("kind=" + kind + "\nminecraft=" + mc + "\nversion=" + version + "\n").getBytes());
            }
        }
        return bo.toByteArray();
    }
}
