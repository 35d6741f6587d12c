/*
 * Packs encoded video frames and AAC audio frames into 188-byte MPEG transport stream packets and
 * hands each frame's packets to the HlsServer. writeVideoFrame must see a key frame first, which
 * sets baseTime; audio arriving before that is dropped. Timestamps are microseconds since baseTime
 * scaled to the 90 kHz clock and offset by BASE_PTS. The PTS runs a further 9000 ticks ahead of
 * the PCR carried on video packets. PAT and PMT are built once, and both write methods lock the
 * muxer so the shared continuity counters advance in order.
 */
package app.cast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import local.quest.tvcast.pro.R;

public final class TsMuxer {
    private static final int VIDEO_PID = 0x101, AUDIO_PID = 0x102, BASE_PTS = 90_000;
    private static final byte[] AAC_ADTS_HEADER = new byte[]{(byte) 0xff, (byte) 0xf1, 0x4c, (byte) 0x80, 0x00, 0x1f, (byte) 0xfc};
    public final HlsServer server;
    public final byte[] frameHeader;
    public final byte[] patPacket;
    public final byte[] pmtPacket;
    /**
     * Indexed directly by PID: the 259 slots cover PAT (0), PMT (256), video (257) and audio
     * (258). Only the low four bits reach the packet.
     */
    public final int[] continuityCounters = new int[259];
    /**
     * Stays -1 until the first accepted key frame.
     */
    public long baseTime = -1;
    public long lastTableTime = Long.MIN_VALUE;

    public TsMuxer(HlsServer server, boolean hasAudio, boolean hevc) {
        // access unit delimiter for HEVC or H.264
        frameHeader = hevc ? new byte[]{0, 0, 0, 1, 0x46, 0x01, 0x50}
                : new byte[]{0, 0, 0, 1, 0x09, (byte) 0xf0};
        this.server = server;
        // appendCrc32 adds a pointer byte and four CRC bytes, so this 12-byte table becomes a
        // 17-byte section.
        patPacket = appendCrc32(new byte[]{0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, 0x00, 0x01, (byte) 0xe1, 0x00});
        byte[] pmt = new byte[]{0x02, (byte) 0xb0, (byte) (hasAudio ? 0x17 : 0x12), 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, (byte) 0xe1, 0x01, (byte) 0xf0, 0x00, (byte) (hevc ? 0x24 : 0x1b), (byte) 0xe1, 0x01, (byte) 0xf0, 0x00, 0x0f, (byte) 0xe1, 0x02, (byte) 0xf0, 0x00};
        // Without audio, the PMT is cut to 17 bytes, dropping the last five bytes that carry the
        // audio entry. The length byte chosen above matches either size.
        pmtPacket = appendCrc32(hasAudio ? pmt : Arrays.copyOf(pmt, 17));
    }

    // prepends the pointer field and appends the MPEG-2 CRC32
    public static byte[] appendCrc32(byte[] table) {
        // MSB-first CRC with an all-ones start and no final inversion. It covers the table only,
        // not the zero pointer byte left at index 0.
        int crc = -1;
        for (byte data : table) {
            crc ^= (data & 0xff) << 24;
            for (int i = 0; i < 8; i++) crc = (crc << 1) ^ (crc < 0 ? 0x04c11db7 : 0);
        }
        byte[] full = new byte[table.length + 5];
        System.arraycopy(table, 0, full, 1, table.length);
        for (int i = 0; i < 4; i++) full[full.length - 4 + i] = (byte) (crc >>> (24 - i * 8));
        return full;
    }

    public synchronized void writeAudioFrame(byte[] aac, long timeUs) {
        // Audio earlier than the first video key frame has no time base, so it is discarded.
        if (baseTime < 0 || timeUs < baseTime) return;
        // waits until the server lock is free
        synchronized (server) { }
        byte[] adts = new byte[aac.length + 7];
        System.arraycopy(AAC_ADTS_HEADER, 0, adts, 0, 7);
        // Merges the 13-bit frame length, header included, into bytes 3 to 5. Example: 100 AAC
        // bytes give 107, so byte 4 becomes 13 and byte 5 becomes 0x7f (3 in its top three bits).
        adts[3] |= adts.length >> 11;
        adts[4] = (byte) (adts.length >> 3);
        adts[5] |= adts.length << 5;
        System.arraycopy(aac, 0, adts, 7, aac.length);
        ByteArrayOutputStream output = new ByteArrayOutputStream(aac.length + 195);
        // Example: 500 ms after baseTime gives 45000 ticks, so the audio PTS becomes 144000.
        long audioTime = Math.max(0, timeUs - baseTime) * 90 / 1000;
        writeTsPackets(output, AUDIO_PID, createPesPacket(192, audioTime + BASE_PTS + 9000, adts), -1, false);
        server.pushFrame(output.toByteArray(), false, timeUs);
    }

    public void writeTsPackets(ByteArrayOutputStream out, int pid, byte[] payload, long pcr, boolean key) {
        byte[] packet = new byte[188];
        for (int offset = 0; offset < payload.length; ) {
            Arrays.fill(packet, (byte) 0xff);
            boolean firstPayload = offset == 0, writePcr = firstPayload && pcr >= 0;
            // A PCR needs an eight-byte adaptation field, leaving 176 payload bytes; any shortfall
            // below 184 becomes stuffing. Example: a 200-byte payload without a PCR gives one full
            // 184-byte packet, then one with 16 bytes and a 168-byte adaptation field.
            int maxLength = writePcr ? 176 : 184, length = Math.min(maxLength, payload.length - offset), padding = 184 - length;
            packet[0] = 0x47;
            packet[1] = (byte) ((firstPayload ? 0x40 : 0) | (pid >> 8));
            packet[2] = (byte) pid;
            // 0x10 means payload only; 0x30 means an adaptation field plus payload.
            packet[3] = (byte) ((padding == 0 ? 0x10 : 0x30) | (continuityCounters[pid]++ & 0x0f));
            // The adaptation field length excludes its own byte. With a padding of 1 it is 0 and
            // no flags byte follows.
            if (padding > 0) packet[4] = (byte) (183 - length);
            // The flags mark PCR presence and, on the first packet of a key frame, random access.
            if (padding > 1) packet[5] = (byte) ((writePcr ? 0x10 : 0) | (firstPayload && key ? 0x40 : 0));
            if (writePcr) {
                // The 33-bit PCR base spans five bytes, followed by reserved bits set to one and a
                // zero extension.
                packet[6] = (byte) (pcr >> 25);
                packet[7] = (byte) (pcr >> 17);
                packet[8] = (byte) (pcr >> 9);
                packet[9] = (byte) (pcr >> 1);
                packet[10] = (byte) ((pcr << 7) | 0x7e);
                packet[11] = 0;
            }
            // Right-aligning the payload leaves the 0xff fill between the flags and the data as
            // stuffing.
            System.arraycopy(payload, offset, packet, packet.length - length, length);
            out.write(packet, 0, packet.length);
            offset += length;
        }
    }

    public static byte[] createPesPacket(int streamId, long pts, byte[] payload) {
        // Video PES uses length 0, meaning unbounded. Other streams count the three header bytes
        // and five PTS bytes plus the payload.
        int length = streamId == 0xe0 ? 0 : payload.length + 8;
        byte[] packet = new byte[payload.length + 14];
        packet[2] = 1;
        packet[3] = (byte) streamId;
        packet[4] = (byte) (length >> 8);
        packet[5] = (byte) length;
        // Sets data alignment, marks PTS only, and declares five header bytes.
        packet[6] = (byte) 0x84;
        packet[7] = (byte) 0x80;
        packet[8] = 5;
        // The PTS is split into 3, 15 and 15 bits with marker bits set and the 0010 prefix.
        packet[9] = (byte) (((pts >> 29) & 0x0e) | 0x21);
        packet[10] = (byte) (pts >> 22);
        packet[11] = (byte) ((pts >> 14) | 1);
        packet[12] = (byte) (pts >> 7);
        packet[13] = (byte) ((pts << 1) | 1);
        System.arraycopy(payload, 0, packet, 14, payload.length);
        return packet;
    }

    // converts length-prefixed NAL units to Annex B start codes
    public static byte[] convertNalUnits(byte[] data) throws IOException {
        // Input that already starts with a 4-byte start code is returned unchanged, and so is input
        // that starts with a 3-byte one and does not read as length-prefixed units below.
        if (data.length >= 4 && data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1)
            return data;
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length + 4);
        for (int offset = 0; offset + 4 <= data.length; ) {
            int length = ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
            offset += 4;
            // A zero, negative or overrunning length, or fewer than four trailing bytes, falls
            // through to the 3-byte start-code check and the exception, as does empty input.
            // Example: 00 00 00 02 AA BB becomes 00 00 00 01 AA BB.
            if (length <= 0 || length > data.length - offset) break;
            output.write(0);
            output.write(0);
            output.write(0);
            output.write(1);
            output.write(data, offset, length);
            offset += length;
            if (offset == data.length) return output.toByteArray();
        }
        if (data.length >= 4 && data[0] == 0 && data[1] == 0 && data[2] == 1) return data;
        throw new IOException(LocaleHelper.appResources.getString(R.string.bad_video, new Object[0]));
    }

    public synchronized boolean writeVideoFrame(byte[] frame, byte[] codecData, long timeUs, boolean key) throws IOException {
        // Nothing is written before the first key frame, and a key frame without codec data is
        // refused. codecData must be non-null even for other frames because its length is read.
        if (baseTime < 0 && !key) return false;
        if (key && codecData.length == 0) return false;
        if (baseTime < 0) baseTime = timeUs;
        long videoTime = Math.max(0, timeUs - baseTime) * 90 / 1000;
        long packetTime = videoTime + BASE_PTS;
        ByteArrayOutputStream output = new ByteArrayOutputStream(frame.length + 4096);
        // Tables go out with every key frame, and otherwise at least every 9000 ticks (100 ms).
        if (key || packetTime - lastTableTime >= 9000) {
            writeTsPackets(output, 0, patPacket, -1, false);
            writeTsPackets(output, 256, pmtPacket, -1, false);
            lastTableTime = packetTime;
        }
        ByteArrayOutputStream access = new ByteArrayOutputStream(frame.length + codecData.length + frameHeader.length);
        access.write(frameHeader, 0, frameHeader.length);
        // Codec data is sent in-band ahead of each key frame, right after the delimiter.
        if (key) access.write(codecData, 0, codecData.length);
        byte[] annexB = convertNalUnits(frame);
        // waits until the server lock is free
        synchronized (server) { }
        access.write(annexB, 0, annexB.length);
        // The PCR is the frame time without the 9000-tick lead given to the PTS.
        writeTsPackets(output, VIDEO_PID, createPesPacket(0xe0, videoTime + BASE_PTS + 9000, access.toByteArray()), packetTime, key);
        server.pushFrame(output.toByteArray(), key, timeUs);
        return true;

    }
}
