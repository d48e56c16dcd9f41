/*
 * Downloads an image with redirects followed, decodes it with ImageIO and re-encodes it as PNG
 * bytes so JavaFX can show it. Returns null for any non-200 response.
 */
package pl.tellanex.ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import javax.imageio.ImageIO;

/** Pobiera ikonę moda i zwraca ją jako PNG (Modrinth często podaje WebP, którego JavaFX nie czyta). */
public class ModImageLoader {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public static byte[] downloadAsPng(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "LumaDev/LumaClient/5.0.0 (https://updates.example)")
                .GET().build();
        HttpResponse<byte[]> res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() != 200) return null;
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(res.body()));
        // ImageIO.read returns null when no installed reader accepts the bytes, and this becomes a
        // null result rather than an exception.
        if (img == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
