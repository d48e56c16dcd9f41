// Stand-in for ConnectScreen (class_412): opens a TCP connection to the address (this machine only) and enters the play world when it answers.
package net.minecraft;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class class_412 extends class_437 {
    private String status = "Connecting to the server...";

    private class_412(class_437 parent, class_639 address) {
        super(class_2561.method_43470("Connecting to " + address));
        this.parent = parent;
        heading = true;
    }

    public static void method_36877(class_437 parent, class_310 mc, class_639 address, class_642 info, boolean quickPlay, class_9112 cookies) {
        class_412 s = new class_412(parent, address);
        mc.method_1507(s);
        System.out.println("[Minecraft] Connecting to " + address.host() + ", " + address.port());
        Thread t = new Thread(() -> {
            try (Socket so = new Socket()) {
                InetAddress ip = address.host().equalsIgnoreCase("localhost") ? InetAddress.getLoopbackAddress()
                        : address.host().matches("[0-9.:]+") ? InetAddress.getByName(address.host()) : null;
                // Only loopback targets are tried, and host names other than localhost are
                // refused; Minecraft resolves any host and connects to it.
                if (ip == null || !ip.isLoopbackAddress()) throw new IOException("the stand-in client connects to this machine only");
                so.connect(new InetSocketAddress(ip, address.port()), 3000);
                // A plain TCP connect counts as joined, with no handshake or login sent, unlike
                // Minecraft.
                mc.execute(() -> mc.join(address + " (multiplayer)"));
            } catch (IOException e) {
                mc.execute(() -> {
                    s.status = "Failed to connect to the server: " + e.getMessage();
                    System.out.println("[Minecraft] " + s.status);
                    s.button("Back to title screen", 4, s::method_25419);
                });
            }
        }, "Server Connector");
        t.setDaemon(true);
        t.start();
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
        ctx.method_51433(field_22793, status, (field_22789 - field_22793.method_1727(status)) / 2, 50, 0xFFA0A0A0, true);
    }
}
