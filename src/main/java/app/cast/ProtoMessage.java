/*
 * Decodes and encodes the protobuf wire format used for Cast messages. parse walks a byte array
 * tag by tag, keeping varint fields in varintFields and length-delimited fields as lists in
 * bytesFields, and skips fixed 32- and 64-bit fields; the getters then read those maps. The write
 * methods append to output instead, so a message is built by calling writeBytes for each field and
 * then taking the bytes from output.
 */
package app.cast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import local.quest.tvcast.pro.R;

public final class ProtoMessage {
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final HashMap<Integer, List<byte[]>> bytesFields = new HashMap<>();
    public final HashMap<Integer, Integer> varintFields = new HashMap<>();

    /**
     * Field number 0 and wire types 3, 4, 6 and 7 are rejected with IOException; a repeated varint
     * field keeps its last value.
     */
    public static ProtoMessage parse(byte[] p) throws IOException {
        ByteArrayInputStream i = new ByteArrayInputStream(p);
        ProtoMessage q = new ProtoMessage();
        while (i.available() != 0) {
            int key = readVarint(i);
            int f = key >>> 3;
            if (f == 0) {
                throw new IOException("Invalid Cast tag");
            }
            switch (key & 0x7) {
                case 0:
                    q.varintFields.put(f, readVarint(i));
                    break;

                case 2:
                    int len = readVarint(i);
                    // The length is checked against the bytes left before allocating, so a
                    // truncated or oversized length throws EOFException instead of allocating len
                    // bytes.
                    if (len < 0 || len > i.available()) {
                        throw new EOFException();
                    }
                    byte[] bytes = new byte[len];
                    if (len > 0) {
                        new DataInputStream(i).readFully(bytes);
                    }
                    q.bytesFields.computeIfAbsent(f, integer -> new ArrayList<>()).add(bytes);
                    break;

                case 1:
                case 5:
                    long length = (key & 0x7) == 1 ? 8 : 4;
                    if (i.skip(length) != length) {
                        throw new EOFException();
                    }
                    break;

                default:
                    throw new IOException("Invalid Cast wire type");
            }
        }
        return q;
    }

    public static int readVarint(ByteArrayInputStream i) throws IOException {
        int p = 0;
        // Reads at most five bytes, and on the fifth (bits 28) only the low four bits may be set,
        // so values fit in 32 bits and ten-byte negative encodings are rejected. Example: 0xAC
        // 0x02 gives 0x2C | (2 << 7) = 300.
        for (int bits = 0; bits < 32; bits += 7) {
            int b = i.read();
            if (b < 0 || bits == 28 && (b & 0xf0) != 0) {
                throw new IOException("Invalid Cast varint");
            }
            p |= (b & 0x7f) << bits;
            if (b < 0x80) {
                return p;
            }
        }
        throw new IOException("Invalid Cast varint");
    }

    public final void writeVarint(int p) {
        // The unsigned shift makes a negative int finish after five bytes instead of looping
        // forever; 300 is written as 0xAC 0x02.
        while ((p & ~0x7f) != 0) {
            output.write((p & 0x7f) | 0x80);
            p >>>= 7;
        }
        output.write(p);
    }

    public final void writeBytes(int f, byte[] p) {
        // The output is the tag (field << 3 | 2), then the length as a varint, then the payload.
        writeVarint((f << 3) | 2);
        writeVarint(p.length);
        output.write(p, 0, p.length);
    }

    public final byte[] getBytes(int f) throws IOException {
        Object q = bytesFields.getOrDefault(f, Collections.emptyList());
        {
            // Exactly one occurrence is required: a missing field and a repeated field both throw
            // IOException naming the field number.
            if (((List<byte[]>) q).size() != 1) {
                throw new IOException(LocaleHelper.appResources.getString(R.string.cast_field, new Object[0])
                        + " " + f);
            }
            return bytesFields.getOrDefault(f, Collections.emptyList()).get(0);
        }
    }

    public final String getString(int f) throws IOException {
        return new String(getBytes(f), StandardCharsets.UTF_8);
    }

    /**
     * Returns fallback when the field was absent from the parsed message.
     */
    public final int getVarint(int f, int fallback) {
        return varintFields.getOrDefault(f, fallback);
    }
}
