/*
 * Talks to a DLNA renderer over HTTP and SOAP. sendAction wraps an AVTransport action in an
 * envelope and posts it through httpExchange, which also serves plain GETs and turns non-2xx
 * answers into IOExceptions. setAvTransportUri and getTransportState build on sendAction, and
 * supportsHevc queries the optional ConnectionManager. localAddress finds the local address on the
 * route to the renderer.
 */
package app.cast;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import local.quest.tvcast.pro.R;

import org.xmlpull.v1.XmlPullParser;

// A DLNA renderer: its AVTransport control endpoint and the optional ConnectionManager.
public final class DlnaDevice {

	/**
	 * Case-insensitive and multiline, so it finds a Location header line anywhere in a response
	 * and captures its value up to the first whitespace.
	 */
	public static final Pattern
		LOCATION_PATTERN = Pattern.compile("(?im)^location:\\s*(\\S+)");

	/**
	 * Ampersands are replaced first so the entities added afterwards are not escaped again; for
	 * example a<b&c becomes a&lt;b&amp;c.
	 */
	public static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A null action sends a GET with a 2 second read timeout. Otherwise body is posted as UTF-8
	 * SOAP, with the quoted action in SOAPAction and an 8 second read timeout. Redirects are not
	 * followed, and the connection is disconnected on every path.
	 */
	public static String httpExchange(URL u, String action, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection)u.openConnection(Proxy.NO_PROXY);
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(2000);
		c.setReadTimeout(action != null ? 8000 : 2000);
		try {
			if (action != null) {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
				c.setRequestProperty("SOAPAction", "\"" + action + "\"");
				c.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream o = c.getOutputStream()) {
					o.write(bytes);
				}
			}
			int k = c.getResponseCode();
			// A non-2xx answer is read from the error stream; when that is null, the body is
			// empty.
			InputStream r = k >= 200 && k < 300 ? c.getInputStream() : c.getErrorStream();
			String s;
			try (r) {
				var o = new ByteArrayOutputStream();
				if (r != null) {
					var b = new byte[4096];
					for (int n; (n = r.read(b)) != -1;) {
						// The size is checked before each write, so a body over 131072 bytes fails
						// instead of being truncated.
						if (o.size() + n > (1 << 17)) {
							throw new IOException(LocaleHelper.appResources.getString(R.string.dlna_size));
						}
						o.write(b, 0, n);
					}
				}
				s = new String(o.toByteArray(), StandardCharsets.UTF_8);
			}
			if (!(k >= 200 && k < 300)) {
				var v = Pattern.compile("<errorDescription>([^<]{1,120})</errorDescription>").matcher(s);
				// For example, a 500 whose body holds an errorDescription of 1 to 120 characters
				// becomes "HTTP 500 · " followed by that text.
				throw new IOException("HTTP " + k + (v.find() ? " · " + v.group(1) : ""));
			}
			return s;
		} finally {
			c.disconnect();
		}
	}

	// true for a plain http URL on the given host without user info
	public static boolean isPlainHttpTo(URL u, String host) {
		return u.getProtocol().equals("http") && u.getHost().equals(host) && u.getUserInfo() == null;
	}

	/**
	 * Returns false at once when there is no ConnectionManager. Otherwise each comma-separated
	 * Sink entry is lowercased and must start with http-get:, name hevc or h265, and name a
	 * transport stream; for example, http-get:*:video/mp2t:dlna.org_pn=hevc qualifies.
	 */
	public final boolean supportsHevc() {
		var c = connectionUrl;
		if (c == null) {
			return false;
		}
		try {
			var body = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body><u:GetProtocolInfo xmlns:u=\"" + connectionType + "\"/></s:Body></s:Envelope>";
			var r = httpExchange(c, connectionType + "#GetProtocolInfo", body);
			var p = Xml.newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
			p.setInput(new StringReader(r));
			for (int t = p.next(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
				if (t == XmlPullParser.START_TAG && p.getName().equals("Sink")) {
					for (var s : p.nextText().toLowerCase(Locale.ROOT).split(",")) {
						if (s.startsWith("http-get:") && (s.contains("hevc") || s.contains("h265"))
								&& (s.contains("mpeg") || s.contains("_ts_") || s.contains("mp2t"))) {
							return true;
						}
					}
				}
			}
		} catch (Exception ignored) { // an unreadable answer counts as no HEVC support
		}
		return false;
	}

	// the local IPv4 address of the route to the renderer
	public final Inet4Address localAddress() throws IOException {
		// Connecting a UDP socket sends nothing; it only makes the system pick the route, whose
		// local end is read back. A URL without a port uses 80, and a wildcard or non-IPv4 result
		// throws.
		var h = controlUrl.getHost();
		try (var s = new DatagramSocket()) {
			s.connect(new InetSocketAddress(InetAddress.getByName(h),
				controlUrl.getPort() > 0 ? controlUrl.getPort() : 80));
			var a = s.getLocalAddress();
			if (!(a instanceof Inet4Address) || a.isAnyLocalAddress()) {
				throw new IOException(LocaleHelper.appResources.getString(R.string.no_route));
			}
			return (Inet4Address)a;
		}
	}

	public final void setAvTransportUri(String uri, String mime) throws IOException {
		// The suffix test is case-sensitive, and only the fallback uses mime, as the fourth
		// protocolInfo field; for example, a .ts URI with mime * gives http-get:*:video/mpeg:*.
		String ct = uri.endsWith(".m3u8") ? "application/vnd.apple.mpegurl:*"
			: uri.endsWith(".mkv") ? "video/x-matroska:*" : "video/mpeg:".concat(mime);
		String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
			"xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
			"<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>VRBeam</dc:title>" +
			"<upnp:class>object.item.videoItem</upnp:class>" +
			"<res protocolInfo=\"http-get:*:" + ct + "\">" + escapeXml(uri) + "</res></item></DIDL-Lite>";
		// The URI is escaped inside the metadata, and then the whole metadata is escaped again so
		// it travels as text inside CurrentURIMetaData.
		sendAction("SetAVTransportURI",
			"<CurrentURI>" + escapeXml(uri) + "</CurrentURI>" +
			"<CurrentURIMetaData>" + escapeXml(meta) + "</CurrentURIMetaData>");
	}

	// the action name is prefixed to any error message
	public final String sendAction(String action, String args) throws IOException {
		// InstanceID 0 always comes first, and args is inserted as raw XML, so callers must escape
		// any text inside it.
		var svc = serviceType;
		var body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			"s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
			"<s:Body><u:" + action + " xmlns:u=\"" + svc + "\"><InstanceID>0</InstanceID>" +
			args + "</u:" + action + "></s:Body></s:Envelope>";
		try {
			return httpExchange(controlUrl, svc + "#" + action, body);
		} catch (IOException e) {
			throw new IOException(action + ": " + e.getMessage(), e);
		}
	}

	public final String getTransportState() throws IOException {
		var r = sendAction("GetTransportInfo", "");
		// explicit device rejection fails closed before transport state is interpreted
		if (r.contains("<CurrentTransportStatus>ERROR_OCCURRED</CurrentTransportStatus>")) {
			throw new IOException(LocaleHelper.appResources.getString(R.string.dlna_rejected));
		}
		var m = Pattern.compile("<CurrentTransportState>([^<]+)</CurrentTransportState>").matcher(r);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Set only when the description listed a usable ConnectionManager; while null, supportsHevc
	 * reports false.
	 */
	public URL connectionUrl;
	public String connectionType;
	public final String friendlyName;
	public final String modelName;
	public final URL controlUrl;
	public final String serviceType;

	public DlnaDevice(String n, String md, URL c, String s) {
		friendlyName = n;
		modelName = md;
		controlUrl = c;
		serviceType = s;
	}

}
