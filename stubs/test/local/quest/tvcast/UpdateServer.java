/*
 * Stand-in for the update server https://vrbeam.dev/ (the test run points that name at the test
 * network's "update" host): it publishes one release, an APK file with a version name and code
 * (args: apk versionName versionCode), as release.json with the file's size and SHA-256, and
 * serves the file at the url named there. TLS uses stubs/certs/update-server.p12 (password
 * "stand-in"); only the test trust store holds its certificate.
 */
package local.quest.tvcast;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get(args[0]));
        String url = "/VRBeam-" + args[1] + ".apk";
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b));
        byte[] release = String.format("{\"version\":\"%s\",\"code\":%s,\"bytes\":%d,\"hash\":\"%s\",\"url\":\"%s\"}",
                args[1], args[2], apk.length, hash, url).getBytes(StandardCharsets.UTF_8);
        SSLContext tls = ServerKey.tls("stubs/certs/update-server.p12", "stand-in");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/release.json") ? release : path.equals(url) ? apk : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Update server on port 443, release " + args[1]);
    }
}
