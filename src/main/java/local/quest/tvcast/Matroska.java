/*
 * Builds a Matroska byte stream for H.264 video with optional AAC audio. header turns Annex B
 * codec config into an avcC record and writes the EBML header, an unknown-size Segment, Info and
 * Tracks. Callers then append the bytes from cluster, one frame per Cluster, and videoSample
 * supplies the video payload. element builds every element bottom-up: it measures the finished
 * body before writing the size, so nothing is patched afterwards. nals is the shared splitter for
 * both config and sample data.
 */
package local.quest.tvcast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Matroska {
    static final String MIME = "video/x-matroska";

    /**
     * Returns null when config has no SPS (NAL type 7) or no PPS (NAL type 8), or when the first
     * SPS is shorter than 4 bytes. The SPS length check is needed because SPS bytes 1 to 3 are
     * copied into the record.
     */
    static byte[] header(int width, int height, boolean audio, byte[] config) {
        java.util.List<byte[]> spsList = new java.util.ArrayList<>();
        java.util.List<byte[]> ppsList = new java.util.ArrayList<>();
        for (byte[] nal : nals(config)) {
            if ((nal[0] & 31) == 7) spsList.add(nal);
            if ((nal[0] & 31) == 8) ppsList.add(nal);
        }
        if (spsList.isEmpty() || ppsList.isEmpty() || spsList.get(0).length < 4) return null;
        var avcc = new ByteArrayOutputStream();
        var sps = spsList.get(0);
        // The 0xff byte declares 4-byte NAL lengths, which match the 4-byte prefixes that
        // videoSample writes. The low five bits of the last byte carry the SPS count.
        add(avcc, new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) (0xe0 | spsList.size())});
        for (var value : spsList) {
            add(avcc, number(value.length, 2));
            add(avcc, value);
        }
        avcc.write(ppsList.size());
        for (var value : ppsList) {
            add(avcc, number(value.length, 2));
            add(avcc, value);
        }
        var ebmlBody = cat(uint(0x4286, 1), uint(0x42f7, 1), uint(0x42f2, 4), uint(0x42f3, 8), text(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2));
        var infoBody = cat(uint(0x2ad7b1, 1_000_000), text(0x4d80, "Quest TV"), text(0x5741, "Quest TV"));
        var video = cat(uint(0xD7, 1), uint(0x73C5, 1), uint(0x83, 1), text(0x86, "V_MPEG4/ISO/AVC"), bytes(0x63a2, avcc.toByteArray()), element(0xe0, cat(uint(0xb0, width), uint(0xba, height))));
        byte[] audioTrack = audio ? audioTrack() : new byte[0];
        var header = new ByteArrayOutputStream();
        add(header, element(0x1a45dfa3, ebmlBody));
        // A Segment of unknown size holds Info, Tracks and the clusters that follow.
        add(header, cat(number(0x18538067, 4), number(0x01ffffffffffffffL, 8)));
        add(header, element(0x1549a966, infoBody));
        add(header, element(0x1654ae6b, cat(element(0xae, video), audioTrack)));
        return header.toByteArray();
    }

    /**
     * Rewrites an Annex B access unit in length-prefixed form: start codes are dropped and each
     * NAL unit gets a 4-byte big-endian length, so 00 00 00 01 65 88 becomes 00 00 00 02 65 88.
     */
    static byte[] videoSample(byte[] annexb) {
        var out = new ByteArrayOutputStream(annexb.length + 16);
        for (var nal : nals(annexb)) {
            add(out, number(nal.length, 4));
            add(out, nal);
        }
        return out.toByteArray();
    }

    static byte[] cluster(long start, int delta, int track, boolean key, byte[] payload) {
        // Block header: the track number is a one-byte vint, which holds tracks 1 to 127. Next
        // comes delta relative to start, with only its low 16 bits kept in big-endian order. The
        // last header byte is the flag byte, where 0x80 marks a keyframe.
        byte[] frame = cat(new byte[]{(byte) (0x80 | track), (byte) (delta >>> 8), (byte) delta, (byte) (key ? 0x80 : 0)}, payload);
        return element(0x1f43b675, cat(uint(0xe7, start), element(0xa3, frame)));
    }

    // Splits Annex B data at 00 00 01 start codes.
    static java.util.List<byte[]> nals(byte[] input) {
        java.util.List<byte[]> result = new java.util.ArrayList<>();
        // zeros counts the whole run of zero bytes, so a 4-byte start code is found too and all
        // its zeros stay out of the preceding unit. Example: 00 00 00 01 67 AA 00 00 01 68 BB
        // gives [67 AA] and [68 BB]. Bytes before the first start code are dropped, input without
        // a start code gives an empty list, and empty units are never added, so nal[0] always
        // exists in header.
        int start = -1, zeros = 0;
        for (int i = 0; i < input.length; i++) {
            if (input[i] == 0) { zeros++; continue; }
            if (input[i] == 1 && zeros >= 2) {
                if (start >= 0 && i - zeros > start) result.add(Arrays.copyOfRange(input, start, i - zeros));
                start = i + 1;
            }
            zeros = 0;
        }
        if (start >= 0 && start < input.length) result.add(Arrays.copyOfRange(input, start, input.length));
        return result;
    }

    private static byte[] audioTrack() {
        return element(0xae, cat(
                uint(0xd7, 2), uint(0x73c5, 2), uint(0x83, 2), text(0x86, "A_AAC"),
                // AAC LC, 48 kHz, stereo, as in TransportStream's ADTS header.
                bytes(0x63a2, new byte[]{0x11, (byte) 0x90}),
                element(0xe1, cat(element(0xb5, number(Double.doubleToLongBits(48000.0), 8)), uint(0x9f, 2)))
        ));
    }

    // EBML element: ID, variable-length size marker, then the concatenated body parts.
    private static byte[] element(int id, byte[]... body) {
        int total = 0;
        for (var part : body) total += part.length;
        // Picks the fewest size bytes whose 7*size value bits hold total below the all-ones
        // pattern. A total of 126 fits in one byte, while 127 needs two.
        int size = 1; for (long bit = 1L << 7; total >= bit - 1L; size++, bit <<= 7);
        var out = new ByteArrayOutputStream(total + 12);
        add(out, number(id, byteCount(id)));
        // The marker bit sits just above the 7*size value bits and tells the reader the length:
        // total 5 gives 0x85, and total 200 gives 0x40 0xC8.
        add(out, number((1L << (7 * size)) | total, size));
        for (var part : body) add(out, part);
        return out.toByteArray();
    }

    private static byte[] uint(int id, long value) { return element(id, number(value, byteCount(value))); }
    private static byte[] text(int id, String value) { return element(id, value.getBytes(StandardCharsets.UTF_8)); }
    private static byte[] bytes(int id, byte[] value) { return element(id, value); }
    /**
     * Bytes needed for the significant bits of value, at least one: 255 gives 1, 256 gives 2,
     * 0x1a45dfa3 gives 4, and a negative value gives 8.
     */
    private static int byteCount(long value) { return Math.max(1, (71 - Long.numberOfLeadingZeros(value)) / 8); }

    private static byte[] number(long value, int size) {
        var out = new byte[size];
        // Writes big-endian and keeps only the low size bytes of value.
        for (int i = size - 1; i >= 0; i--, value >>>= 8) out[i] = (byte) value;
        return out;
    }

    private static byte[] cat(byte[]... parts) {
        int total = 0;
        for (var part : parts) total += part.length;
        var out = new byte[total];
        int cursor = 0;
        for (var part : parts) {
            System.arraycopy(part, 0, out, cursor, part.length);
            cursor += part.length;
        }
        return out;
    }

    private static void add(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
