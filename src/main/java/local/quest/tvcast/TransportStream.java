/*
 * Builds an MPEG transport stream from encoded video and audio frames, and also hands each frame
 * to the output's Matroska path. Video must begin with a key frame that has codec config. That
 * frame's timestamp anchors every later 90 kHz timestamp, and audio is dropped until it arrives.
 * Each call wraps the payload in a PES packet, splits it into 188-byte packets with per-PID
 * continuity counters, and publishes the result as one chunk. The methods are synchronized because
 * the anchor, the counters and the table timer are shared.
 */
package local.quest.tvcast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

final class TransportStream {

    private static final int PMT = 0x100;
    private static final int VIDEO = 0x101;
    private static final int AUDIO = 0x102;

    private final LiveStream output;
    private final byte[] patSection;
    private final byte[] pmtSection;
    private final byte[] accessUnitDelimiter;
    /**
     * Continuity counters are indexed directly by PID, so 259 slots cover PIDs 0 through 0x102.
     */
    private final int[] continuity = new int[259];
    /**
     * Stays -1 until the first accepted key frame; audio() checks it too.
     */
    private long videoStart = -1L;
    /**
     * 90 kHz time at which the last PAT/PMT pair was written.
     */
    private long lastTables = Long.MIN_VALUE;

    TransportStream(LiveStream output, boolean audio, boolean h265) {
        this.output = output;
        accessUnitDelimiter = h265
            ? new byte[]{0, 0, 0, 1, 0x46, 1, 0x50}
            : new byte[]{0, 0, 0, 1, 9, (byte) 0xf0};
        patSection = section(new byte[]{0, (byte) 0xb0, 0x0d, 0, 1, (byte) 0xc1, 0, 0, 0, 1, (byte) 0xe1, 0});
        byte[] body = new byte[]{
            2, (byte) 0xb0, (byte) (audio ? 23 : 18), 0, 1, (byte) 0xc1, 0, 0,
            (byte) 0xe1, 1, (byte) 0xf0, 0,
            (byte) (h265 ? 0x24 : 0x1b), (byte) 0xe1, 1, (byte) 0xf0, 0,
            (byte) 0x0f, (byte) 0xe1, 2, (byte) 0xf0, 0
        };
        // Without audio, the PMT body keeps only its first 17 bytes, which drops the final
        // five-byte entry; section() then adds the pointer field and the CRC.
        pmtSection = section(audio ? body : java.util.Arrays.copyOf(body, 17));
    }

    synchronized boolean video(byte[] frame, byte[] config, long pts, boolean key) throws IOException {
        if (videoStart < 0L && !key) return false;
        if (key && config.length == 0) return false;
        if (videoStart < 0L) videoStart = pts;
        long displayPts = ticks(pts);
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 4096);
        // Tables go before every key frame, and otherwise once 9000 ticks (0.1 s) have passed, so
        // a receiver that joins mid-stream soon finds them.
        if (key || displayPts - lastTables >= 9000L) {
            packetize(out, 0, patSection, -1L, false);
            packetize(out, PMT, pmtSection, -1L, false);
            lastTables = displayPts;
        }
        ByteArrayOutputStream access = new ByteArrayOutputStream(frame.length + config.length + accessUnitDelimiter.length);
        access.write(accessUnitDelimiter, 0, accessUnitDelimiter.length);
        if (key) access.write(config, 0, config.length);
        byte[] data = annexB(frame);
        // Matroska receives the start-code form of the frame, with config passed separately. The
        // TS access unit carries the delimiter, then inline config on key frames, then the frame.
        output.publishMatroska(data, config, pts, key);
        access.write(data, 0, data.length);
        // The PCR is the display time and the PTS runs 9000 ticks ahead of it. Key frames set the
        // random-access flag.
        packetize(out, VIDEO, pes(0xe0, displayPts + 9000L, access.toByteArray()), displayPts, key);
        output.publish(out.toByteArray(), key, pts);
        return true;
    }

    synchronized void audio(byte[] adtsFrame, long pts) {
        // Audio that comes before the first key frame, or is older than it, has no timing anchor.
        if (videoStart < 0L || pts < videoStart) return;
        output.publishMatroska(adtsFrame, null, pts, false);
        // 7-byte ADTS header in front of the raw AAC frame
        byte[] adts = new byte[adtsFrame.length + 7];
        adts[0] = (byte) 0xff;
        adts[1] = (byte) 0xf1;
        adts[2] = (byte) 0x4c;
        // The frame-length field covers header plus payload across 13 bits. For 300 payload bytes
        // the length is 307, which gives bytes 0x80, 38 and 0x7f.
        adts[3] = (byte) (0x80 | (adts.length >> 11));
        adts[4] = (byte) (adts.length >> 3);
        adts[5] = (byte) (((adts.length & 7) << 5) | 0x1f);
        adts[6] = (byte) 0xfc;
        System.arraycopy(adtsFrame, 0, adts, 7, adtsFrame.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(adts.length + 188);
        packetize(out, AUDIO, pes(0xc0, ticks(pts) + 9000L, adts), -1L, false);
        output.publish(out.toByteArray(), false, pts);
    }

    private long ticks(long timestamp) {
        // Each 1000 timestamp units become 90 ticks, so input is treated as microseconds. The
        // result is clamped at the anchor and offset by 90000. For example, 2,000,000 after the
        // start gives 270000.
        return 90000L + Math.max(0L, timestamp - videoStart) * 90L / 1000L;
    }

    // Converts length-prefixed NAL units to start-code form; data already in that form is returned
    // as is, where a 3-byte start code counts only if the data does not read as length-prefixed.
    static byte[] annexB(byte[] data) throws IOException {
        if (data.length >= 4 && data[0] == 0 && data[1] == 0
            && data[2] == 0 && data[3] == 1) return data;
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 4);
        int offset = 0;
        // Each unit is a 4-byte big-endian length followed by its bytes. For example, 00 00 00 05
        // plus five bytes becomes 00 00 00 01 plus the same five bytes.
        while (offset + 4 <= data.length) {
            int length = ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16)
                | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
            offset += 4;
            if (length <= 0 || length > data.length - offset) {
                break;
            }
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(data, offset, length);
            offset += length;
        }
        // Each unit keeps its size, so a whole conversion is as long as the input. Also rejects empty
        // input and leftover bytes too short to hold a length prefix.
        if (data.length > 0 && out.size() == data.length) return out.toByteArray();
        if (data.length >= 4 && data[0] == 0 && data[1] == 0 && data[2] == 1) return data;
        throw new IOException("Кодировщик вернул неизвестный формат H.264");
    }

    // Prepends the pointer field and appends the MPEG-2 CRC32.
    private static byte[] section(byte[] body) {
        // MSB-first CRC32 with an all-ones start and no final inversion, computed over the body
        // only.
        int crc = 0xffffffff;
        for (byte value : body) {
            crc ^= (value & 255) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc < 0 ? 0x04c11db7 : 0) ^ (crc << 1);
            }
        }
        // Index 0 stays zero as the pointer field; the CRC is stored big-endian in the last four
        // bytes.
        byte[] out = new byte[body.length + 5];
        System.arraycopy(body, 0, out, 1, body.length);
        for (int i = 0; i < 4; i++) out[out.length - 4 + i] = (byte) (crc >>> (24 - i * 8));
        return out;
    }

    private static byte[] pes(int streamId, long pts, byte[] es) {
        // Video gets length 0 (unbounded). For audio, the length counts three header bytes, five
        // PTS bytes and the payload.
        int payload = streamId == 0xe0 ? 0 : 8 + es.length;
        byte[] out = new byte[14 + es.length];
        out[2] = 1;
        out[3] = (byte) streamId;
        out[4] = (byte) (payload >> 8);
        out[5] = (byte) payload;
        out[6] = (byte) 0x84;
        out[7] = (byte) 0x80;
        out[8] = 5;
        // The 33-bit PTS is split into 3, 15 and 15 bits, and each group is followed by a marker
        // bit.
        out[9] = (byte) (((pts >> 29) & 0x0eL) | 0x21L);
        out[10] = (byte) (pts >> 22);
        out[11] = (byte) ((pts >> 14) | 1L);
        out[12] = (byte) (pts >> 7);
        out[13] = (byte) ((pts << 1) | 1L);
        System.arraycopy(es, 0, out, 14, es.length);
        return out;
    }

    private void packetize(ByteArrayOutputStream out, int pid, byte[] section, long pcr, boolean random) {
        byte[] packet = new byte[188];
        for (int offset = 0; offset < section.length;) {
            java.util.Arrays.fill(packet, (byte) 0xff);
            boolean start = offset == 0;
            // Only the first packet of a payload carries the PCR. It needs 8 adaptation bytes,
            // which leaves at most 176 payload bytes.
            boolean hasPcr = start && pcr >= 0L;
            int payloadAt = hasPcr ? 12 : 4;
            int payload = Math.min(188 - payloadAt, section.length - offset);
            // adaptation field size, including the PCR when present
            int padding = 184 - payload;
            packet[0] = 0x47;
            packet[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
            packet[2] = (byte) pid;
            // The counter advances on every packet, since each one carries payload; only its low
            // four bits are written.
            packet[3] = (byte) ((padding == 0 ? 0x10 : 0x30) | (continuity[pid]++ & 15));
            // A 100-byte section without PCR gets padding 84: length byte 83, a flags byte, then
            // 0xff stuffing, with the payload at offset 88. With padding 1, only a zero length
            // byte is written.
            if (padding > 0) packet[4] = (byte) (padding - 1);
            if (padding > 1) packet[5] = (byte) ((hasPcr ? 0x10 : 0) | (start && random ? 0x40 : 0));
            if (hasPcr) {
                packet[6] = (byte) (pcr >> 25);
                packet[7] = (byte) (pcr >> 17);
                packet[8] = (byte) (pcr >> 9);
                packet[9] = (byte) (pcr >> 1);
                // Holds the low bit of the 33-bit base, six reserved one bits and the top bit of a
                // zero 9-bit extension.
                packet[10] = (byte) ((pcr << 7) | 0x7eL);
                packet[11] = 0;
            }
            System.arraycopy(section, offset, packet, 4 + padding, payload);
            out.write(packet, 0, packet.length);
            offset += payload;
        }
    }
}
