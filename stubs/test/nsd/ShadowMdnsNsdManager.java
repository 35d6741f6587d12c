/*
 * Stand-in for the device's NSD service (Robolectric's NsdManager finds nothing): a shadow of
 * android.net.nsd.NsdManager that really discovers and resolves DNS-SD services over the test
 * network, by mDNS queries to 224.0.0.251:5353 from its own port (answered by unicast, e.g. by the
 * Mdns responder of a stand-in host). Discovery asks for the type's PTR records once a second and
 * reports each new instance; resolving asks for the instance's records and hands back its port,
 * host address and TXT attributes. Listeners are called on the stand-in's own threads.
 * Register with @Config(shadows = ShadowMdnsNsdManager.class).
 */
package nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class ShadowMdnsNsdManager extends ShadowNsdManager {
    private static final Map<NsdManager.DiscoveryListener, DatagramSocket> searches = new ConcurrentHashMap<>();

    @Implementation
    protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        searches.put(listener, socket);
        new Thread(() -> {
            listener.onDiscoveryStarted(type);
            Set<String> found = new HashSet<>();
            try {
                socket.setSoTimeout(1000);
                while (true) {
                    for (Mdns.Record r : ask(socket, Mdns.name(null, type), Mdns.PTR, false)) {
                        if (r.type == Mdns.PTR && Mdns.same(r.name, Mdns.name(null, type))
                                && found.add(r.target.get(0))) {
                            NsdServiceInfo info = new NsdServiceInfo();
                            info.setServiceName(r.target.get(0));
                            info.setServiceType(type);
                            listener.onServiceFound(info);
                        }
                    }
                }
            } catch (IOException stopped) {
                listener.onDiscoveryStopped(type);
            }
        }, "mDNS discovery " + type).start();
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        DatagramSocket socket = searches.remove(listener);
        if (socket == null) throw new IllegalArgumentException("listener not registered");
        socket.close();
    }

    @Implementation
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        new Thread(() -> {
            List<String> instance = Mdns.name(service.getServiceName(), service.getServiceType());
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(2000);
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(service.getServiceName());
                info.setServiceType(service.getServiceType());
                List<Mdns.Record> records = ask(socket, instance, Mdns.ANY, true);
                for (Mdns.Record r : records) {
                    if (r.type == Mdns.SRV && Mdns.same(r.name, instance)) {
                        info.setPort(r.port);
                        for (Mdns.Record a : records) {
                            if (a.type == Mdns.A && Mdns.same(a.name, r.target)) {
                                info.setHost(InetAddress.getByAddress(a.data));
                            }
                        }
                    } else if (r.type == Mdns.TXT && Mdns.same(r.name, instance)) {
                        info.setTxtRecords(r.data);
                    }
                }
                if (info.getPort() == 0 || info.getHost() == null) throw new IOException("unresolved");
                listener.onServiceResolved(info);
            } catch (IOException e) {
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        }, "mDNS resolve").start();
    }

    /**
     * Sends one query and gathers the records of the answers that come until the socket's timeout,
     * or only of the first answer when one responder owns the name.
     */
    private static List<Mdns.Record> ask(DatagramSocket socket, List<String> name, int type, boolean first)
            throws IOException {
        Mdns.Record question = new Mdns.Record(name, type, null);
        byte[] query = Mdns.message(0, 0, List.of(question), List.of(), List.of());
        socket.send(new DatagramPacket(query, query.length, Mdns.GROUP));
        List<Mdns.Record> records = new ArrayList<>();
        DatagramPacket packet = new DatagramPacket(new byte[9000], 9000);
        try {
            do {
                packet.setLength(9000);
                socket.receive(packet);
                records.addAll(Mdns.parse(Arrays.copyOf(packet.getData(), packet.getLength())));
            } while (!first);
        } catch (SocketTimeoutException done) {
            if (first) throw done;
        }
        return records;
    }
}
