/*
 * Stand-in for the Deckhand monitor, the dashboard on another computer of the LAN that the home
 * screen pairs with; that program can't be had here. It serves GET /home/glance.json on
 * 127.0.0.1:<port>, the glance file's current content with 200 to a caller whose X-Deckhand-Key
 * header is the key and 403 to any other, and every 5 s sends the signed beacon to 127.0.0.1:5320
 * only. Run: java stubs/Monitor.java <hex-key> <glance-file> <port>
 */
import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Monitor {
    public static void main(String[] args) throws Exception {
        String key = args[0].toLowerCase();
        Path glance = Path.of(args[1]);
        int port = Integer.parseInt(args[2]);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String base = "http://127.0.0.1:" + port;

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/home/glance.json", ex -> {
            boolean ok = key.equals(ex.getRequestHeaders().getFirst("X-Deckhand-Key"));
            byte[] body = ok ? Files.readAllBytes(glance) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(ok ? 200 : 403, ok ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
            System.out.println("GET /home/glance.json " + (ok ? 200 : 403));
        });
        http.start();
        System.out.println("Monitor at " + base + ", beacon to 127.0.0.1:5320 every 5 s");

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(key), "HmacSHA256"));
        try (DatagramSocket udp = new DatagramSocket()) {
            InetSocketAddress home = new InetSocketAddress(loopback, 5320);
            while (true) {
                long ts = System.currentTimeMillis() / 1000;
                String msg = "deckhand-beacon|" + base + "|" + ts;
                String sig = HexFormat.of().formatHex(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
                byte[] beacon = String.format("{\"deckhand\":\"monitor\",\"base\":\"%s\",\"ts\":%d,\"sig\":\"%s\"}",
                    base, ts, sig).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(beacon, beacon.length, home));
                Thread.sleep(5000);
            }
        }
    }
}
