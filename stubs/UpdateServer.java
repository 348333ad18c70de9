/*
 * Stand-in for the app's update server, for runs on this machine only. It serves the version
 * document that util.UpdateManager reads, {"versionCode": N, "url": "..."}, at /version.json.
 *
 * Start: java stubs/UpdateServer.java <versionCode> <downloadUrl> [port, default 8765]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        int versionCode = Integer.parseInt(args[0]);
        String url = args[1];
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8765;
        byte[] document = ("{\"versionCode\": " + versionCode + ", \"url\": \"" + url + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version.json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, document.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(document);
            }
            System.out.println("served version " + versionCode);
        });
        server.start();
        System.out.println("update server listening on 127.0.0.1:" + port);
    }
}
