/*
 * DLNA renderer stand-in: a plain TV on the test network. It answers SSDP searches for a media
 * renderer from its own site-local address, serves its device description (AVTransport and
 * ConnectionManager) and answers SetAVTransportURI, Play, GetTransportInfo, GetMediaInfo, Stop and
 * GetProtocolInfo. A URI whose protocolInfo is not in its sink list is refused with UPnP error
 * 714. On Play it fetches the URI as a TV does: a playlist again and again with each new segment,
 * anything else as one stream read to its end; PLAYING once data comes. It prints one line when
 * listening, then one line for each action and fetch.
 * Run: DlnaTv NAME [SINK]. "DlnaTv browse PAGE_URL" is instead a web browser on that host opening
 * the player page: the page, its script, then the playlist that the page loads, and its segments;
 * it prints one line as it starts, then one for each fetch.
 */
package local.quest.tvcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a DLNA TV for tests, answering SSDP searches, serving a device description and handling
 * AVTransport and ConnectionManager SOAP actions on one shared transport. Unlike a UPnP device, it
 * never sends the NOTIFY alive or byebye announcements, so a control point that only listens for
 * them will not find it.
 */
public final class DlnaTv {
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    static String name, sink, uri = "", state = "NO_MEDIA_PRESENT", status = "OK";
    static Thread player;

    public static void main(String[] args) throws Exception {
        if (args[0].equals("browse")) {
            URL page = new URL(args[1]);
            System.out.println("Browser opening " + page);
            try {
                String html = new String(fetch(page), StandardCharsets.UTF_8);
                fetch(new URL(page, find(html, "<script src=\"([^\"]+)\"")));
                play(new URL(page, find(html, "loadSource\\('([^']+)'\\)")));
            } catch (IOException e) {
                System.out.println("Failed " + page + ": " + e.getMessage());
            }
            return;
        }
        name = args[0];
        sink = args.length > 1 ? args[1] : "http-get:*:video/mpeg:*,http-get:*:video/mp2t:*,"
                + "http-get:*:application/vnd.apple.mpegurl:*";
        NetworkInterface nic = null;
        InetAddress self = null;
        for (NetworkInterface n : NetworkInterface.networkInterfaces().toList()) {
            for (InetAddress a : n.inetAddresses().toList()) {
                if (a instanceof Inet4Address && a.isSiteLocalAddress()) { nic = n; self = a; }
            }
        }
        String location = "http://" + self.getHostAddress() + ":49152/description.xml";
        HttpServer http = HttpServer.create(new InetSocketAddress(self, 49152), 8);
        http.createContext("/", DlnaTv::serve);
        http.start();
        // Searches are answered at once. The MX delay that a UPnP device spreads its replies over
        // is ignored.
        MulticastSocket ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900), nic);
        System.out.println(name + " listening at " + location);
        byte[] buffer = new byte[4096];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            ssdp.receive(packet);
            String search = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
            Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(search);
            if (!search.startsWith("M-SEARCH") || !st.find() || !(st.group(1).equals("ssdp:all")
                    || st.group(1).equals(AVT) || st.group(1).endsWith(":MediaRenderer:1"))) continue;
            // The USN is "uuid:" plus the name's hash code, not a UUID as UPnP requires, and the
            // description has no matching UDN.
            byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                    + "\r\nSERVER: Linux/6 UPnP/1.0 DlnaTv/1\r\nST: " + st.group(1) + "\r\nUSN: uuid:"
                    + name.hashCode() + "::" + st.group(1) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    /**
     * The InstanceID and any arguments besides CurrentURI and its metadata are ignored, so every
     * request acts on one static transport. Play's Speed is also ignored.
     */
    static synchronized void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replaceAll(".*#|\"", "");
        String reply = "", error = null, target = uri;
        if (exchange.getRequestURI().getPath().equals("/description.xml")) {
            // The description leaves out specVersion, UDN, serviceId, SCPDURL and eventSubURL,
            // which a UPnP device description carries. A control point that needs service
            // descriptions or event subscriptions gets neither here.
            reply = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>"
                    + name + "</friendlyName><modelName>DlnaTv</modelName><serviceList>"
                    + "<service><serviceType>" + AVT + "</serviceType><controlURL>/AVTransport/control</controlURL></service>"
                    + "<service><serviceType>" + CM + "</serviceType><controlURL>/ConnectionManager/control</controlURL></service>"
                    + "</serviceList></device></root>";
        } else if (action.equals("GetProtocolInfo")) {
            reply = "<Source></Source><Sink>" + sink + "</Sink>";
        } else if (action.equals("SetAVTransportURI")) {
            String format = find(unescape(find(body, "<CurrentURIMetaData>(.*)</CurrentURIMetaData>")),
                    "protocolInfo=\"[^:]*:[^:]*:([^:]*):").toLowerCase();
            target = unescape(find(body, "<CurrentURI>(.*)</CurrentURI>"));
            if (!sink.contains(":*:" + format + ":")) {
                error = "<errorCode>714</errorCode><errorDescription>Illegal MIME-type</errorDescription>";
            } else {
                stop();
                uri = target;
                state = "STOPPED";
            }
        } else if (action.equals("Play")) {
            if (uri.isEmpty()) {
                error = "<errorCode>701</errorCode><errorDescription>Transition not available</errorDescription>";
            } else if (player == null) {
                state = "TRANSITIONING";
                status = "OK";
                String playing = uri;
                player = new Thread(() -> {
                    try {
                        play(new URL(playing));
                    } catch (IOException e) {
                        System.out.println("Failed " + playing + ": " + e.getMessage());
                        synchronized (DlnaTv.class) {
                            if (player == Thread.currentThread()) status = "ERROR_OCCURRED";
                        }
                    }
                    synchronized (DlnaTv.class) {
                        if (player == Thread.currentThread()) { player = null; state = "STOPPED"; }
                    }
                });
                player.start();
            }
        } else if (action.equals("Stop")) {
            stop();
        } else if (action.equals("GetTransportInfo")) {
            reply = "<CurrentTransportState>" + state + "</CurrentTransportState><CurrentTransportStatus>"
                    + status + "</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
        } else if (action.equals("GetMediaInfo")) {
            reply = "<NrTracks>" + (uri.isEmpty() ? 0 : 1) + "</NrTracks><CurrentURI>" + escape(uri)
                    + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>";
        } else {
            error = "<errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription>";
        }
        if (!action.equals("null") && !action.startsWith("Get")) System.out.println(action + " " + target
                + (error != null ? " refused" : ""));
        String xml = reply.startsWith("<?xml") ? reply
                : "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + (error == null ? "<u:" + action + "Response xmlns:u=\"" + (action.equals("GetProtocolInfo") ? CM : AVT)
                + "\">" + reply + "</u:" + action + "Response>"
                : "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" + error + "</UPnPError></detail></s:Fault>")
                + "</s:Body></s:Envelope>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(error == null ? 200 : 500, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static void stop() {
        Thread playing = player;
        player = null;
        if (playing != null) playing.interrupt();
        if (!uri.isEmpty()) state = "STOPPED";
    }

    /** Plays a URI: a playlist is fetched again and again with its new segments. */
    static void play(URL url) throws IOException {
        Set<String> seen = new HashSet<>();
        while (!Thread.currentThread().isInterrupted()) {
            if (!url.getPath().endsWith(".m3u8")) {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                try (InputStream in = c.getInputStream()) {
                    System.out.println("GET " + url + " " + c.getResponseCode() + " streaming");
                    playing();
                    while (!Thread.currentThread().isInterrupted() && in.read(new byte[8192]) >= 0) { }
                }
                return;
            }
            for (String line : new String(fetch(url), StandardCharsets.US_ASCII).split("\n")) {
                if (!line.isEmpty() && !line.startsWith("#") && seen.add(line)) {
                    fetch(new URL(url, line));
                    playing();
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static synchronized void playing() {
        if (Thread.currentThread() == player) state = "PLAYING";
    }

    static byte[] fetch(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            byte[] data = in.readAllBytes();
            System.out.println("GET " + url + " " + c.getResponseCode() + " " + data.length);
            return data;
        }
    }

    static String find(String text, String regex) throws IOException {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        if (!m.find()) throw new IOException("not found: " + regex);
        return m.group(1);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
