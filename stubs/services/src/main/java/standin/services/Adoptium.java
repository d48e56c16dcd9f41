// Stand-in for Adoptium: api.adoptium.net's /v3/assets/latest/{feature}/hotspot (the latest release's package: link,
// name, size) and /v3/binary/version/... (the package: a generated JRE zip, <dir>/bin/java.exe + <dir>/release).
// Built from adoptium.txt; the java.exe inside is a shell script running this machine's java.
package standin.services;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Adoptium extends Service {

    private static final Pattern LATEST = Pattern.compile("/v3/assets/latest/(\\d+)/hotspot");
    private static final Pattern BINARY = Pattern.compile("/v3/binary/version/([^/]+)/([^/]+)/([^/]+)/([^/]+)/hotspot/normal/eclipse");

    @Override
    Object serve(Req r) throws Exception {
        Matcher m = LATEST.matcher(r.path());
        if (m.matches()) {
            // Missing os, architecture and image_type default to linux, x64 and jdk here, while
            // the real API treats them as optional filters.
            String os = r.query().getOrDefault("os", "linux"), arch = r.query().getOrDefault("architecture", "x64"),
                    image = r.query().getOrDefault("image_type", "jdk");
            for (String[] l : table("adoptium.txt"))
                if (l[0].equals(m.group(1))) {
                    byte[] zip = jre(l[1], image);
                    return List.of(obj("release_name", l[1], "vendor", "eclipse", "binary", obj("os", os, "architecture", arch,
                            "image_type", image, "jvm_impl", "hotspot", "package", obj("name", l[1] + "-" + image + "_" + os + "_" + arch + ".zip",
                                    "link", "https://api.adoptium.net/v3/binary/version/" + l[1] + "/" + os + "/" + arch + "/" + image + "/hotspot/normal/eclipse",
                                    "size", zip.length, "checksum", hash("SHA-256", zip)))));
                }
            return List.of();
        }
        m = BINARY.matcher(r.path());
        if (m.matches())
            for (String[] l : table("adoptium.txt")) if (l[1].equals(m.group(1))) return jre(l[1], m.group(4));
        return null;
    }

    private static byte[] jre(String release, String image) throws IOException {
        String dir = release + "-" + image + "/";
        return zip(dir + "bin/java.exe", "#!/bin/sh\n# stand-in java.exe of " + release + ": runs this machine's java\nexec java \"$@\"\n",
                dir + "release", "IMPLEMENTOR=\"Eclipse Adoptium (stand-in)\"\nJAVA_RUNTIME_VERSION=\"" + release + "\"\n");
    }
}
