/*
 * Finds DLNA media renderers on the local network and drives their playback over UPnP SOAP.
 * discover() multicasts SSDP searches, collects replies for about 2.5 seconds, and turns each
 * private IPv4 sender into a renderer through readDescription, which reads the device XML for its
 * AVTransport and optional ConnectionManager control URLs. A caller then uses setStream followed
 * by play, polls transportState, and ends with stop or stopIfCurrent. Every action passes through
 * soap and then request, which share the timeouts, the response size cap and the error text
 * extraction. advertisesHevc and localAddress are separate queries against the same device.
 */
package local.quest.tvcast;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

final class DlnaRenderer {
    static final String MIME_TYPE = "video/mpeg";
    static final String HLS_TYPE = "application/vnd.apple.mpegurl";
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String TRANSPORT_PREFIX = "urn:schemas-upnp-org:service:AVTransport:";
    /**
     * Used as the tail of the fourth protocolInfo field; liveFeatures may put a DLNA.ORG_PN
     * profile in front of it.
     */
    private static final String LIVE_FEATURES =
            "DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=8D500000000000000000000000000000";
    /**
     * Case-insensitive and multi-line, so it matches a LOCATION header at the start of any reply
     * line and captures up to the first whitespace, which means the trailing CR is never part of
     * the URL.
     */
    private static final Pattern LOCATION = Pattern.compile("(?im)^location:\\s*(\\S+)");

    final String name;
    final String model;
    final URL control;
    final String serviceType;
    /**
     * Set only when the description lists a ConnectionManager on the same host; while this is
     * null, advertisesHevc returns false without sending any request.
     */
    URL connectionManager;
    String connectionType;

    DlnaRenderer(String name, String model, URL control, String serviceType) {
        this.name = name;
        this.model = model;
        this.control = control;
        this.serviceType = serviceType;
    }

    static List<DlnaRenderer> discover() throws IOException {
        Map<String, DlnaRenderer> found = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // Two search targets catch devices that answer only one of them; duplicate answers are
            // merged later by sender address.
            String[] targets = {DEVICE_TYPE, TRANSPORT_PREFIX + "1"};
            for (String target : targets) {
                byte[] query = ("M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: 239.255.255.250:1900\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: 2\r\nST: " + target + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(query, query.length,
                        InetAddress.getByName("239.255.255.250"), 1900));
            }
            // The 2.5 second deadline runs a little past the MX of 2 seconds, so late answers are
            // still collected.
            long end = System.nanoTime() + 2_500_000_000L;
            while (System.nanoTime() < end) {
                // The timeout is recomputed to the remaining milliseconds, for example
                // 1,234,567,890 ns left gives 1234 ms. It is clamped to at least 1 because a
                // timeout of 0 would block forever.
                socket.setSoTimeout(Math.max(1, (int) ((end - System.nanoTime()) / 1_000_000)));
                byte[] buffer = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try { socket.receive(packet); } catch (SocketTimeoutException stop) { break; }
                // Only private IPv4 senders are considered.
                if (!(packet.getAddress() instanceof Inet4Address) || !packet.getAddress().isSiteLocalAddress()) continue;
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                Matcher location = LOCATION.matcher(text);
                if (!location.find()) continue;
                // A malformed URL or a failing description drops only this reply. Nothing is
                // stored for that address, so a later reply from the same device is tried again.
                try {
                    URL description = new URL(location.group(1));
                    String address = packet.getAddress().getHostAddress();
                    // The description must sit on the replying address itself, so one device
                    // cannot point discovery at another host. The first successful reply per
                    // address wins.
                    if (sameHost(description, address) && !found.containsKey(address)) {
                        found.put(address, readDescription(description));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    /**
     * Compares host strings literally without DNS, so a hostname never equals a numeric address.
     * Plain http with no user info is also required.
     */
    private static boolean sameHost(URL url, String address) {
        return url.getProtocol().equals("http")
                && url.getHost().equals(address)
                && url.getUserInfo() == null;
    }

    private static DlnaRenderer readDescription(URL description) throws Exception {
        String xml = request(description, null, null);
        XmlPullParser parser = parse(xml);
        // Defaults for when the tags are absent; the empty control path is rejected after parsing.
        String friendly = "Телевизор", model = "", serviceType = "", controlPath = "";
        String connectionType = "", connectionPath = "";
        String currentService = "", currentControl = "";
        URL base = description;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The type and control URL are judged at the end of each service element. If several
            // AVTransport services appear, the last one is kept.
            if (event == XmlPullParser.END_TAG && parser.getName().equals("service")) {
                if (currentService.matches("urn:schemas-upnp-org:service:AVTransport:[0-9]+")) {
                    serviceType = currentService;
                    controlPath = currentControl;
                } else if (currentService.matches(
                        "urn:schemas-upnp-org:service:ConnectionManager:[0-9]+")) {
                    connectionType = currentService;
                    connectionPath = currentControl;
                }
                continue;
            }
            if (event != XmlPullParser.START_TAG) continue;
            switch (parser.getName()) {
                case "friendlyName": friendly = parser.nextText(); break;
                case "modelName": model = parser.nextText(); break;
                // A URLBase is resolved against the description URL and is accepted only on the
                // same host. Otherwise relative paths resolve against the description URL.
                case "URLBase":
                    URL candidate = new URL(description, parser.nextText().trim());
                    if (sameHost(candidate, description.getHost())) base = candidate;
                    break;
                case "service":
                    currentService = ""; currentControl = ""; break;
                case "serviceType":
                    currentService = parser.nextText().trim(); break;
                case "controlURL":
                    currentControl = parser.nextText().trim(); break;
            }
        }
        // An empty path would resolve to the base URL itself, which is why emptiness is checked
        // explicitly as well as the host.
        URL control = new URL(base, controlPath);
        if (controlPath.isEmpty() || !sameHost(control, description.getHost())) {
            throw new IOException("Телевизор не объявил службу AVTransport");
        }
        DlnaRenderer renderer = new DlnaRenderer(friendly, model, control, serviceType);
        // ConnectionManager is optional; a missing or foreign one leaves both fields null.
        URL connection = new URL(base, connectionPath);
        if (!connectionPath.isEmpty() && sameHost(connection, description.getHost())) {
            renderer.connectionManager = connection;
            renderer.connectionType = connectionType;
        }
        return renderer;
    }

    /**
     * Asks GetProtocolInfo and splits each Sink value on commas. An entry counts only if, after
     * lowercasing, it starts with http-get:, names hevc or h265, and carries an MPEG or
     * transport-stream marker. Any failure gives false.
     */
    boolean advertisesHevc() {
        if (connectionManager == null) return false;
        try {
            String body = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Body><u:GetProtocolInfo xmlns:u=\"" + connectionType + "\"/>"
                    + "</s:Body></s:Envelope>";
            String xml = request(connectionManager, connectionType + "#GetProtocolInfo", body);
            XmlPullParser parser = parse(xml);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !parser.getName().equals("Sink")) continue;
                for (String item : parser.nextText().toLowerCase(Locale.ROOT).split(",")) {
                    if (item.startsWith("http-get:") && (item.contains("hevc") || item.contains("h265"))
                            && (item.contains("mpeg") || item.contains("_ts_") || item.contains("mp2t"))) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Connecting a UDP socket sends nothing, but it makes the system choose the route and source
     * address toward the TV. Port 80 is used when the control URL has no explicit port.
     */
    InetAddress localAddress() throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(control.getHost()),
                    control.getPort() > 0 ? control.getPort() : 80));
            InetAddress address = socket.getLocalAddress();
            // A wildcard or IPv6 result means there is no usable IPv4 route, so the method falls
            // through to the exception.
            if (address instanceof Inet4Address && !address.isAnyLocalAddress()) return address;
        }
        throw new IOException("Нет маршрута до телевизора по Wi-Fi");
    }

    static String liveFeatures(boolean modernProfile) {
        return modernProfile
                ? "DLNA.ORG_PN=AVC_TS_MP_HD_AAC_MULT5_ISO;" + LIVE_FEATURES
                : LIVE_FEATURES;
    }

    /**
     * The profile is used only for URLs that are neither .m3u8 nor .mkv, and becomes the fourth
     * protocolInfo field, for example the value from liveFeatures. The URL is escaped inside the
     * DIDL metadata, and then the whole metadata is escaped again as argument text.
     */
    void setStream(String url, String profile) throws IOException {
        String mime = url.endsWith(".m3u8") ? HLS_TYPE + ":*"
                : url.endsWith(".mkv") ? "video/x-matroska:*"
                : MIME_TYPE + ":" + profile;
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Quest TV Cast</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + "\">" + escape(url) + "</res>"
                + "</item></DIDL-Lite>";
        soap("SetAVTransportURI",
                "<CurrentURI>" + escape(url) + "</CurrentURI>"
                        + "<CurrentURIMetaData>" + escape(meta) + "</CurrentURIMetaData>");
    }

    void play() throws IOException {
        soap("Play", "<Speed>1</Speed>");
    }

    void stop() throws IOException {
        soap("Stop", "");
    }

    /**
     * The device returns the URL as XML text, so the escaped form is compared. The TV is stopped
     * only while it still holds this URL, which leaves other content alone.
     */
    void stopIfCurrent(String url) throws IOException {
        if (soap("GetMediaInfo", "").contains("<CurrentURI>" + escape(url) + "</CurrentURI>")) stop();
    }

    String transportState() throws IOException {
        String xml = soap("GetTransportInfo", "");
        // An ERROR_OCCURRED status is turned into an exception. Otherwise the state text is
        // returned, or an empty string when the tag is missing.
        if (xml.contains("<CurrentTransportStatus>ERROR_OCCURRED</CurrentTransportStatus>")) {
            throw new IOException("Телевизор отклонил поток DLNA");
        }
        Matcher matcher = Pattern.compile("<CurrentTransportState>([^<]+)</CurrentTransportState>")
                .matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * InstanceID 0 always goes before the arguments. Failures are prefixed with the action, for
     * example "Play: HTTP 500 · ...".
     */
    private String soap(String action, String arguments) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + serviceType + "\"><InstanceID>0</InstanceID>"
                + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        try {
            return request(control, serviceType + "#" + action, body);
        } catch (IOException error) {
            throw new IOException(action + ": " + error.getMessage(), error);
        }
    }

    /**
     * A null action means a plain GET with a 2 second read timeout; SOAP posts wait 8 seconds.
     * Redirects and proxies are not followed.
     */
    private static String request(URL url, String action, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(2_000);
        connection.setReadTimeout(action != null ? 8_000 : 2_000);
        try {
            if (action != null) {
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPAction", "\"" + action + "\"");
                // A fixed length sends the body with a Content-Length header instead of chunking.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            // The error stream may be null for an empty error body, and the input null check below
            // covers that.
            try (InputStream input = success ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (input != null) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // The 128 KiB cap is checked before each write. For example, 130,000 bytes
                        // held plus a 4096 byte read exceeds 131,072 and throws.
                        if (output.size() + read > 131_072) throw new IOException("Слишком длинный ответ DLNA");
                        output.write(buffer, 0, read);
                    }
                }
                String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
                if (!success) {
                    // Only fault descriptions of 1 to 120 characters are quoted; longer ones leave
                    // just the status.
                    Matcher matcher = Pattern.compile("<errorDescription>([^<]{1,120})</errorDescription>")
                            .matcher(text);
                    throw new IOException("HTTP " + status + (matcher.find() ? " · " + matcher.group(1) : ""));
                }
                return text;
            }
        } finally {
            // Runs on success and on every throw, so the connection is not held open.
            connection.disconnect();
        }
    }

    private static XmlPullParser parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // DOCTYPE declarations are not processed, so device XML cannot pull in entity definitions.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(new StringReader(xml));
        return parser;
    }

    private static String escape(String value) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped twice. Quotes are left as they are, so the result suits element text.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
