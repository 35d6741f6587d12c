/*
 * Finds DLNA renderers on the local network in two phases. First it multicasts SSDP searches and
 * collects description URLs from the LOCATION header of replies for 2.5 s. Then it fetches those
 * descriptions in parallel with DescriptionFetcher under a 4 s limit. It returns the resulting
 * DlnaDevice list in discovery order, deduplicated by control URL.
 */
package app.cast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SsdpDiscovery implements Callable<List<DlnaDevice>> {
    @Override public List<DlnaDevice> call() throws IOException {
        Pattern pattern = DlnaDevice.LOCATION_PATTERN;
        LinkedHashMap<String, URL> descriptions = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            String[] searchTypes = new String[]{"urn:schemas-upnp-org:device:MediaRenderer:1",
                    "urn:schemas-upnp-org:service:AVTransport:1"};
            for (String searchType : searchTypes) {
                byte[] message = ("M-SEARCH * HTTP/1.1\r\n" + "HOST: 239.255.255.250:1900\r\n" + "MAN: \"ssdp:discover\"\r\n" + "MX: 2\r\n" + "ST: " + searchType + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                // Both searches go out from one socket, so replies to either arrive on it.
                socket.send(new DatagramPacket(message, message.length, InetAddress.getByName("239.255.255.250"), 1900));
            }
            long deadline = System.nanoTime() + 2_500_000_000L;
            while (System.nanoTime() < deadline) {
                // The timeout is whatever remains of the 2.5 s window, never below 1 ms, since 0
                // would block indefinitely.
                socket.setSoTimeout(Math.max(1, (int) ((deadline - System.nanoTime()) / 1_000_000)));
                byte[] buffer = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    break;
                }
                // Replies are ignored unless they come from an IPv4 site-local address.
                if (!(packet.getAddress() instanceof Inet4Address) || !packet.getAddress().isSiteLocalAddress())
                    continue;
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII);
                Matcher matcher = pattern.matcher(message);
                if (!matcher.find()) continue;
                try {
                    URL candidate = new URL(matcher.group(1));
                    // A URL is kept only if isPlainHttpTo accepts it for the replying address. At
                    // most 64 are kept, deduplicated by URL text, in arrival order.
                    if (DlnaDevice.isPlainHttpTo(candidate, packet.getAddress().getHostAddress()) && descriptions.size() < 64)
                        descriptions.putIfAbsent(candidate.toExternalForm(), candidate);
                } catch (Exception ignored) {
                }
            }
        }
        LinkedHashMap<String, DlnaDevice> devices = new LinkedHashMap<>();
        if (!descriptions.isEmpty()) {
            ExecutorService executor = Executors.newFixedThreadPool(4);
            try {
                ArrayList<DescriptionFetcher> fetchers = new ArrayList<>();
                for (URL url : descriptions.values())
                    fetchers.add(new DescriptionFetcher(url));
                // invokeAll waits at most 4 s for all fetches together and cancels any still
                // unfinished. Cancelled and failed fetches are skipped.
                List<Future<DlnaDevice>> futures = executor.invokeAll(fetchers, 4,
                        TimeUnit.SECONDS);
                for (Future<DlnaDevice> future : futures) {
                    if (future.isCancelled()) continue;
                    try {
                        DlnaDevice device = future.get();
                        // When devices share a control URL, the first one is kept.
                        devices.putIfAbsent(device.controlUrl.toExternalForm(), device);
                    } catch (ExecutionException ignored) {
                    }
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } finally {
                // shutdownNow interrupts any fetch still running, including after an interrupt.
                executor.shutdownNow();
            }
        }
        return new ArrayList<>(devices.values());
    }
}
