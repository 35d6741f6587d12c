/*
 * Repackages HEVC NAL units for a length-prefixed container. configuration picks the VPS, SPS and
 * PPS from a stream chunk and builds an HEVC decoder configuration record. description wraps that
 * record in an hvc1 sample entry with an hvcC box. videoSample rewrites each frame's units with
 * 4-byte lengths.
 */
package local.quest.tvcast;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

final class Hevc {
    static byte[] configuration(byte[] nal) {
        List<byte[]> units = Matroska.nals(nal);
        byte[][] parameters = new byte[3][];
        for (byte[] unit : units) {
            // The NAL type is bits 1–6 of the first header byte; 32, 33 and 34 are VPS, SPS and
            // PPS, and a later one replaces an earlier one.
            int type = unit[0] >>> 1 & 0x3f;
            if (type >= 32 && type <= 34) parameters[type - 32] = unit;
        }
        // 23 bytes of fixed header, plus 5 bytes per array (type byte, unit count and length) and
        // the unit itself.
        int total = 23;
        for (byte[] parameter : parameters) {
            if (parameter == null || parameter.length < 3 || parameter.length > 0xffff) return null;
            total += parameter.length + 5;
        }
        byte[] profileTier = new byte[13];
        int k = 0;
        // Copies the first 13 SPS payload bytes after the 2-byte header, skipping each 03 that
        // follows two zero bytes (emulation prevention). Byte 0 holds the sub-layer count and
        // nesting flag; bytes 1–12 are the general profile, tier and level.
        for (int i = 2, zeros = 0; i < parameters[1].length && k < profileTier.length; i++) {
            byte b = parameters[1][i];
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            profileTier[k++] = b;
            zeros = b == 0 ? zeros + 1 : 0;
        }
        if (k < profileTier.length) return null;
        ByteBuffer out = ByteBuffer.allocate(total);
        out.put((byte) 1).put(profileTier, 1, 12);
        // Fixed fields: no spatial segmentation, unknown parallelism, 4:2:0 chroma, 8-bit luma and
        // chroma.
        out.putShort((short) 0xf000).put((byte) 0xfc).put((byte) 0xfd).put((byte) 0xf8).put((byte) 0xf8);
        int temporalLayers = (profileTier[0] >>> 1 & 7) + 1;
        // No average frame rate; temporal layers are max_sub_layers_minus1 plus 1, so 0 gives 1.
        // The low bits 3 set 4-byte lengths, matching videoSample; then 3 arrays follow.
        out.putShort((short) 0).put((byte) (temporalLayers << 3 | (profileTier[0] & 1) << 2 | 3)).put((byte) 3);
        for (int type = 0; type < 3; type++)
            out.put((byte) (32 + type | 0x80)).putShort((short) 1)
                .putShort((short) parameters[type].length).put(parameters[type]);
        return out.array();
    }

    static byte[] description(byte[] codecPrivate, int width, int height) {
        ByteBuffer out = ByteBuffer.allocate(86 + 8 + codecPrivate.length);
        // 'hvc1' box type; a data reference index of 1.
        out.putInt(0, out.capacity()).putInt(4, 0x68766331).putShort(14, (short) 1);
        out.putShort(32, (short) width).putShort(34, (short) height);
        // 72 dpi in 16.16 fixed point, one frame per sample, depth 24 and pre_defined -1 complete
        // the 86-byte entry.
        out.putInt(36, 72 << 16).putInt(40, 72 << 16).putShort(48, (short) 1);
        out.putShort(82, (short) 24).putShort(84, (short) 0xffff);
        ((Buffer) out).position(86);
        // Child box 'hvcC' holding the configuration record.
        out.putInt(8 + codecPrivate.length).putInt(0x68766343).put(codecPrivate);
        return out.array();
    }

    static byte[] videoSample(byte[] nal) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(nal.length);
        for (byte[] unit : Matroska.nals(nal)) {
            int type = unit[0] >>> 1 & 0x3f;
            // Parameter sets and type 35 (access unit delimiter) are dropped, since the
            // configuration record carries the parameter sets.
            if (type >= 32 && type <= 35) continue;
            out.write(unit.length >>> 24);
            out.write(unit.length >>> 16);
            out.write(unit.length >>> 8);
            out.write(unit.length);
            out.write(unit, 0, unit.length);
        }
        return out.toByteArray();
    }
}
