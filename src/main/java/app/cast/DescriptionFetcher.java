/*
 * Fetches a device description over HTTP and walks it with a pull parser, collecting the names, an
 * optional URLBase, and each service's type and control URL. A service's pair is committed on its
 * closing tag, so the last matching AVTransport and ConnectionManager win. Both control URLs
 * resolve against the base. The AVTransport one is required, while an unusable ConnectionManager
 * leaves the device's connection fields null.
 */
package app.cast;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.concurrent.Callable;

import local.quest.tvcast.pro.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Reads a UPnP device description and builds the renderer from its AVTransport and ConnectionManager services.
public final class DescriptionFetcher implements Callable<DlnaDevice> {

	public final URL url;

	@Override public final DlnaDevice call() throws IOException, XmlPullParserException {
		URL d = this.url;
		// Empty strings mean not found; the friendly name falls back to a localized default.
		String avType = "", cmType = "", avControl = "", cmControl = "", friendlyName = LocaleHelper.appResources.getString(R.string.tv), modelName = "";
		String text = DlnaDevice.httpExchange(d, null, null);
		XmlPullParser xml = Xml.newPullParser();
		// Document type declarations are left unprocessed, so the description cannot define its
		// own entities.
		xml.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
		xml.setInput(new StringReader(text));
		String svc = "", u = "";
		URL base = d;
		for (int t = xml.next(); t != XmlPullParser.END_DOCUMENT; t = xml.next()) {
			if (t == XmlPullParser.END_TAG && xml.getName().equals("service")) {
				if (svc.matches("urn:schemas-upnp-org:service:AVTransport:[0-9]+")) {
					avType = svc;
					avControl = u;
				} else if (svc.matches("urn:schemas-upnp-org:service:ConnectionManager:[0-9]+")) {
					cmType = svc;
					cmControl = u;
				}
			}
			if (t != XmlPullParser.START_TAG) {
				continue;
			}
			switch (xml.getName()) {
			case "URLBase":
				// A relative URLBase resolves against the description URL. One that is not plain
				// http to the same host is ignored, and the description URL stays the base.
				URL cand = new URL(d, xml.nextText().trim());
				if (DlnaDevice.isPlainHttpTo(cand, d.getHost())) {
					base = cand;
				}
				break;
			case "friendlyName":
				friendlyName = xml.nextText();
				break;
			case "modelName":
				modelName = xml.nextText();
				break;
			case "service":
				// Each service starts with an empty type and URL, so a field it lacks is never
				// carried over from the previous service.
				svc = "";
				u = "";
				break;
			case "serviceType":
				svc = xml.nextText().trim();
				break;
			case "controlURL":
				u = xml.nextText().trim();
			}
		}
		URL avUrl = new URL(base, avControl);
		// Emptiness is checked on its own because resolving an empty string yields the base
		// itself, which would pass the host test.
		if (avControl.isEmpty() || !DlnaDevice.isPlainHttpTo(avUrl, d.getHost())) {
			throw new IOException(LocaleHelper.appResources.getString(R.string.no_transport));
		}
		DlnaDevice r = new DlnaDevice(friendlyName, modelName, avUrl, avType);
		// the connection manager is optional
		URL cmUrl = new URL(base, cmControl);
		if (!cmControl.isEmpty() && DlnaDevice.isPlainHttpTo(cmUrl, d.getHost())) {
			r.connectionUrl = cmUrl;
			r.connectionType = cmType;
		}
		return r;
	}

	public DescriptionFetcher(URL u) {
		this.url = u;
	}
}
