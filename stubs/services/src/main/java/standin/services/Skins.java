// Stand-in for the skin hosts: minotar.net and mc-heads.net (/skin/{name|uuid}, /avatar/{name|uuid}[/{size}]) and
// crafatar.com (/skins/{uuid}, /avatars/{uuid}?size=): a 64x64 skin in Minecraft's layout and a square head (the
// skin's face, scaled) generated from the player's uuid. Known players: skins.txt plus the signin.txt profile; any
// other name or uuid gets 404 (crafatar: a name, not a uuid, gets 422 as there).
package standin.services;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class Skins extends Service {

    static final List<String[]> PLAYERS = new ArrayList<>(table("skins.txt"));
    static { PLAYERS.add(SignIn.PROFILE); }

    @Override
    Object serve(Req r) throws Exception {
        String[] p = r.path().replaceFirst("\\.png$", "").split("/");
        if (p.length < 3) return null;
        boolean crafatar = r.host().equals("crafatar.com");
        String id = p[2].replace("-", "").toLowerCase();
        if (crafatar && !id.matches("[0-9a-f]{32}")) throw new Fail(422, "Invalid UserId");
        String uuid = null;
        for (String[] k : PLAYERS) if (k[0].equalsIgnoreCase(id) || k[1].equals(id)) uuid = k[1];
        if (uuid == null) return null;
        BufferedImage img;
        if (p[1].equals(crafatar ? "skins" : "skin") && p.length == 3) img = skin(uuid);
        else if (p[1].equals(crafatar ? "avatars" : "avatar") && p.length <= 4) {
            String s = crafatar ? r.query().getOrDefault("size", "160") : p.length == 4 ? p[3] : "180";
            int size = s.matches("\\d{1,3}") ? Integer.parseInt(s) : 0;
            if (size < 8 || size > 512) throw new Fail(422, "Invalid size");
            img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            BufferedImage sk = skin(uuid);
            var g = img.createGraphics();
            g.drawImage(sk.getSubimage(8, 8, 8, 8), 0, 0, size, size, null);
            // Crafatar adds the hat only with ?overlay, but here it is always drawn. The generated
            // skins leave this area clear, so the head shows the face alone.
            g.drawImage(sk.getSubimage(40, 8, 8, 8), 0, 0, size, size, null); // hat layer
            g.dispose();
        } else return null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        send(r.ex(), 200, "image/png", bo.toByteArray());
        return SENT;
    }

    interface Paint { int at(int face, int x, int y); }

    /** A 64x64 skin (1.8 layout: base boxes of head, body, both arms and legs; overlay layer left clear). */
    static BufferedImage skin(String uuid) {
        byte[] h = HexFormat.of().parseHex(hash("SHA-256", uuid.getBytes(StandardCharsets.UTF_8)));
        Random rnd = new Random(Arrays.hashCode(h));
        int[] tones = {0xF9D3B4, 0xE0AC69, 0xC68642, 0x8D5524};
        int skin = tones[h[0] & 3], hair = rgb(h, 1), shirt = rgb(h, 4), pants = rgb(h, 7), eyes = rgb(h, 10),
                shoes = (pants >> 1) & 0x7F7F7F, mouth = (skin >> 1) & 0x7F7F7F;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        box(img, rnd, 0, 0, 8, 8, 8, (f, x, y) -> f == 0 || f != 1 && y < (f == 5 ? 6 : f == 3 ? 2 : 3) ? hair
                : f == 3 && y == 4 && (x == 1 || x == 6) ? 0xFFFFFF : f == 3 && y == 4 && (x == 2 || x == 5) ? eyes
                : f == 3 && y == 6 && (x == 3 || x == 4) ? mouth : skin);
        box(img, rnd, 16, 16, 8, 12, 4, (f, x, y) -> shirt);
        for (int[] arm : new int[][]{{40, 16}, {32, 48}})
            box(img, rnd, arm[0], arm[1], 4, 12, 4, (f, x, y) -> f == 0 || f > 1 && y < 4 ? shirt : skin);
        for (int[] leg : new int[][]{{0, 16}, {16, 48}})
            box(img, rnd, leg[0], leg[1], 4, 12, 4, (f, x, y) -> f == 1 || f > 1 && y >= 10 ? shoes : pants);
        return img;
    }

    private static int rgb(byte[] h, int i) { return (h[i] & 0xFF) << 16 | (h[i + 1] & 0xFF) << 8 | h[i + 2] & 0xFF; }

    /** The six faces of a w×h×d box at (u,v) in the skin layout: top, bottom, right, front, left, back. */
    private static void box(BufferedImage img, Random rnd, int u, int v, int w, int h, int d, Paint p) {
        int[][] faces = {{u + d, v, w, d}, {u + d + w, v, w, d}, {u, v + d, d, h}, {u + d, v + d, w, h}, {u + d + w, v + d, d, h}, {u + 2 * d + w, v + d, w, h}};
        for (int i = 0; i < 6; i++)
            for (int y = 0; y < faces[i][3]; y++)
                for (int x = 0; x < faces[i][2]; x++) {
                    int c = p.at(i, x, y), n = rnd.nextInt(17) - 8, out = 0xFF000000;
                    for (int s = 0; s < 24; s += 8) out |= Math.max(0, Math.min(255, (c >> s & 0xFF) + n)) << s;
                    img.setRGB(faces[i][0] + x, faces[i][1] + y, out);
                }
    }
}
