/*
 * Stand-in for the network's mDNS/DNS-SD side (outside code): the DNS message codec that
 * ShadowMdnsNsdManager and this responder share, and as main class a responder that a stand-in
 * host of the test network runs for one service. It joins 224.0.0.251:5353 and answers queries
 * for its service type, instance or host name with its PTR, SRV, TXT and A records, sent back by
 * unicast to the asker (legacy unicast, as the asker does not use port 5353).
 * Usage: Mdns <type, e.g. _googlecast._tcp> <instance> <port> [key=value ...]
 */
package nsd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each packet from the joined group goes through parse, which uses readName to follow compression
 * pointers. The loop keeps every one of its four records whose name matches a question and whose
 * type matches that question's type or ANY, taking each record only once. The reply goes by
 * unicast to the sender with the query's id, the matches as answers and the rest as additional
 * records. Packets that fail to parse, or that match nothing, get no reply.
 */
public final class Mdns {
    public static final InetSocketAddress GROUP = new InetSocketAddress("224.0.0.251", 5353);
    public static final int A = 1, PTR = 12, TXT = 16, SRV = 33, ANY = 255;

    /** One question (no data) or resource record; target and port are read from PTR and SRV data. */
    public static final class Record {
        public List<String> name, target;
        public int type, port;
        public byte[] data;
        public boolean question;

        public Record(List<String> name, int type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    /** The labels of a service type such as "_googlecast._tcp." under "local", after prefix. */
    public static List<String> name(String prefix, String type) {
        List<String> labels = new ArrayList<>();
        if (prefix != null) labels.add(prefix);
        for (String label : type.split("\\.")) if (!label.isEmpty()) labels.add(label);
        labels.add("local");
        return labels;
    }

    public static boolean same(List<String> a, List<String> b) {
        return String.join(".", a).equalsIgnoreCase(String.join(".", b));
    }

    public static byte[] labels(List<String> name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    /** A DNS message: header, then questions (records without data) and records. */
    public static byte[] message(int id, int flags, List<Record> questions, List<Record> answers,
            List<Record> additional) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        out.writeShort(flags);
        out.writeShort(questions.size());
        out.writeShort(answers.size());
        out.writeShort(0);
        out.writeShort(additional.size());
        List<Record> all = new ArrayList<>(questions);
        all.addAll(answers);
        all.addAll(additional);
        for (Record r : all) {
            out.write(labels(r.name));
            out.writeShort(r.type);
            out.writeShort(1); // class IN
            if (r.data == null) continue;
            out.writeInt(120);
            out.writeShort(r.data.length);
            out.write(r.data);
        }
        return bytes.toByteArray();
    }

    public static List<Record> parse(byte[] p) {
        ByteBuffer b = ByteBuffer.wrap(p);
        b.position(4);
        int questions = b.getShort() & 0xffff;
        int count = questions + (b.getShort() & 0xffff) + (b.getShort() & 0xffff) + (b.getShort() & 0xffff);
        List<Record> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Record r = new Record(readName(p, b), b.getShort() & 0xffff, null);
            b.getShort();
            r.question = i < questions;
            if (!r.question) {
                b.getInt();
                int end = (b.getShort() & 0xffff) + b.position();
                r.data = Arrays.copyOfRange(p, b.position(), end);
                if (r.type == SRV) {
                    b.getInt();
                    r.port = b.getShort() & 0xffff;
                }
                if (r.type == SRV || r.type == PTR) r.target = readName(p, b);
                b.position(end);
            }
            records.add(r);
        }
        return records;
    }

    /** Reads a name at b's position, following compression pointers, and moves b past it. */
    public static List<String> readName(byte[] p, ByteBuffer b) {
        List<String> labels = new ArrayList<>();
        int pos = b.position(), end = -1;
        for (int len; (len = p[pos] & 0xff) != 0; ) {
            if (len >= 0xc0) {
                if (end < 0) end = pos + 2;
                pos = (len & 0x3f) << 8 | p[pos + 1] & 0xff;
            } else {
                labels.add(new String(p, pos + 1, len, StandardCharsets.UTF_8));
                pos += len + 1;
            }
        }
        b.position(end < 0 ? pos + 1 : end);
        return labels;
    }

    public static void main(String[] args) throws IOException {
        NetworkInterface lan = null;
        InetAddress address = null;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                    lan = nif;
                    address = a;
                }
            }
        }
        List<String> instance = name(args[1], args[0]);
        List<String> host = name(address.getHostAddress().replace('.', '-'), "");
        ByteArrayOutputStream txt = new ByteArrayOutputStream();
        for (int i = 3; i < args.length; i++) {
            byte[] entry = args[i].getBytes(StandardCharsets.UTF_8);
            txt.write(entry.length);
            txt.write(entry, 0, entry.length);
        }
        ByteBuffer srv = ByteBuffer.allocate(6).putInt(0).putShort((short) Integer.parseInt(args[2]));
        byte[] target = labels(host);
        List<Record> own = List.of(
                new Record(name(null, args[0]), PTR, labels(instance)),
                new Record(instance, SRV, ByteBuffer.allocate(6 + target.length).put(srv.array()).put(target).array()),
                new Record(instance, TXT, txt.toByteArray()),
                new Record(host, A, address.getAddress()));
        try (MulticastSocket socket = new MulticastSocket(GROUP.getPort())) {
            socket.joinGroup(GROUP, lan);
            System.out.println("mDNS " + args[0] + " \"" + args[1] + "\" on " + address.getHostAddress());
            DatagramPacket packet = new DatagramPacket(new byte[9000], 9000);
            while (true) {
                packet.setLength(9000);
                socket.receive(packet);
                List<Record> answers = new ArrayList<>(), more = new ArrayList<>(own);
                try {
                    for (Record q : parse(Arrays.copyOf(packet.getData(), packet.getLength()))) {
                        for (Record r : own) {
                            if (q.question && same(q.name, r.name) && (q.type == r.type || q.type == ANY)
                                    && !answers.contains(r)) {
                                answers.add(r);
                            }
                        }
                    }
                } catch (RuntimeException malformed) {
                    continue;
                }
                if (answers.isEmpty()) continue;
                more.removeAll(answers);
                byte[] reply = message(ByteBuffer.wrap(packet.getData()).getShort() & 0xffff, 0x8400,
                        List.of(), answers, more);
                // Unlike a standard mDNS responder, this one never multicasts, never announces its
                // records at start, sends no goodbyes and ignores known answers in the query; it
                // speaks only when asked.
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        }
    }
}
