/*
 * Stand-in for the licence server and its payment service, as LicenseClient reaches them in its
 * LAN mode: HTTPS on localhost:8443 with the key of the bundled license-lan.pem (stubs/certs).
 * Each signed request is checked (signature, device code, operation). It refuses every licence
 * (/open, /renew, /activate), serves /offer, opens an order on /lava/checkout and reports it
 * unpaid on /lava/status. Only a test marks the orders paid, by writing "paid" to its standard
 * input: each order then gets a key, which /lava/status hands out and which /activate refuses like
 * any other. Prints one line once listening; exits when its standard input closes.
 */
package local.quest.tvcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class LicenceServer {
    /** Orders by device code: the key once paid, else "". */
    static final Map<String, String> orders = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        SSLContext tls = ServerKey.tls("stubs/certs/licence-server.p12", "stand-in");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", LicenceServer::handle);
        server.start();
        System.out.println("Licence server on https://localhost:8443");
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = commands.readLine()) != null; ) {
            if (line.equals("paid")) orders.replaceAll((device, key) -> key.isEmpty() ? "QTV-" + UUID.randomUUID() : key);
        }
        System.exit(0);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        int code = 200;
        try {
            if (path.equals("/offer")) {
                reply = new JSONObject().put("lava", true).put("contact", "support@vendor.example");
            } else {
                JSONObject envelope = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
                byte[] pub = Base64.getDecoder().decode(envelope.getString("pub"));
                JSONObject request = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                String device = request.getString("device");
                String key = request.optString("key");
                if (!signed(payload, pub, envelope.getString("sig")) || !path.equals(request.getString("op"))
                        || !device.endsWith("." + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pub), 0, 16))) {
                    code = 403;
                    reply = error("Некорректная подпись, код устройства или время на шлеме");
                } else if (path.equals("/lava/checkout")) {
                    String order = UUID.randomUUID().toString();
                    orders.putIfAbsent(device, "");
                    // No mail leaves this machine, so the link is never emailed.
                    reply = new JSONObject().put("url", "https://app.lava.top/pay/" + order)
                            .put("currency", request.getString("currency")).put("emailed", false);
                } else if (path.equals("/lava/status")) {
                    String paidKey = orders.getOrDefault(device, "");
                    reply = paidKey.isEmpty() ? new JSONObject().put("paid", false).put("state", "pending")
                            : new JSONObject().put("paid", true).put("key", paidKey);
                } else if (path.equals("/open") || path.equals("/renew") || path.equals("/activate")) {
                    code = 403;
                    reply = error(key.isEmpty() ? "Пробные 5 минут закончились. Активируйте лицензию" : "Ключ не подходит для этого Quest");
                } else {
                    code = 404;
                    reply = error("not found");
                }
            }
        } catch (Exception e) {
            code = 400;
            reply = error(String.valueOf(e));
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static JSONObject error(String message) {
        return new JSONObject(Map.of("error", message));
    }

    static boolean signed(byte[] payload, byte[] pub, String sig) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pub));
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(payload);
        return verifier.verify(Base64.getDecoder().decode(sig));
    }
}
