/*
 * Bridges encoded H.264 frames to a beam Session and tracks the session's state through the
 * Listener callbacks ready, pinRequired and failed. sendVideo turns each frame into
 * length-prefixed NAL units, adds an AVC configuration record on key frames, and then rethrows any
 * error that failed has reported.
 */
package app.cast;

import android.content.Context;
import android.content.ContextWrapper;

import beam.Beam;
import beam.Listener;
import beam.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import local.quest.tvcast.pro.R;

public final class BeamVideoSender implements Listener {
    public final Session session;
    public volatile boolean sessionReady;
    public volatile boolean pinPending;
    /**
     * Set by failed and checked by throwIfFailed after every sendVideo.
     */
    public volatile String errorMessage;
    public final boolean playerEnabled;

    public BeamVideoSender(final ContextWrapper app) {
        playerEnabled = app.getSharedPreferences("beam3", Context.MODE_PRIVATE)
                .getBoolean("player", false);
        session = Beam.newSession(
                app.getNoBackupFilesDir().getAbsolutePath(), this);
    }

    public void ready() {
        pinPending = false;
        sessionReady = true;
    }

    public void throwIfFailed() throws IOException {
        final var message = errorMessage;
        if (message != null) throw new IOException(message);
    }

    public void pinRequired() {
        pinPending = true;
    }

    public void failed(final String message) {
        pinPending = false;
        errorMessage = message;
    }

    public void note(final String message) {
    }

    public void sendVideo(final ByteBuffer frame, final byte[] config, final boolean keyFrame)
            throws IOException {
        // Copying consumes the buffer, moving its position to the limit.
        final byte[] source = new byte[frame.remaining()];
        frame.get(source);
        byte[] nal = TsMuxer.convertNalUnits(source);
        byte[] extradata = null;
        if (keyFrame) {
            // Take SPS (type 7) and PPS (type 8) from the codec config and the frame.
            byte[] sps = null;
            byte[] pps = null;
            // The frame is scanned after config, so parameter sets found in the frame replace
            // those from config.
            for (var codecData : new byte[][]{config, nal}) {
                if (codecData == null) {
                    continue;
                }
                for (var segment : CastUtil.splitNalUnits(codecData)) {
                    // The NAL unit type is the low five bits of the first byte.
                    var type = segment[0] & 0x1F;
                    if (type == 7) sps = segment;
                    if (type == 8) pps = segment;
                }
            }
            // The SPS needs at least four bytes because bytes 1 to 3 are copied below, and both
            // lengths must fit the 16-bit fields.
            if (sps == null || sps.length < 4 || pps == null
                    || sps.length > 65535 || pps.length > 65535) {
                throw new IOException(LocaleHelper.appResources.getString(R.string.no_params, new Object[0]));
            }
            // AVC decoder configuration record with one SPS and one PPS.
            var extra = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(extra);
            out.writeByte(1);
            // Copies the profile, profile compatibility and level bytes that follow the SPS header
            // byte.
            out.write(sps, 1, 3);
            // 0xFF marks 4-byte NAL lengths, matching the prefixes written below; 0xE1 marks one
            // SPS.
            out.writeShort(0xFFE1);
            out.writeShort(sps.length);
            out.write(sps);
            out.writeByte(1);
            out.writeShort(pps.length);
            out.write(pps);
            extradata = extra.toByteArray();
        }
        // Convert the NAL units to 4-byte length-prefixed form.
        var av = new ByteArrayOutputStream(nal.length + 16);
        for (var segment : CastUtil.splitNalUnits(nal)) {
            long length = segment.length;
            var lengthBytes = new byte[4];
            // Big-endian: a 300-byte unit gets the prefix 00 00 01 2C.
            for (var i = lengthBytes.length - 1; i >= 0; i--) {
                lengthBytes[i] = (byte) length;
                length >>>= 8;
            }
            av.write(lengthBytes, 0, lengthBytes.length);
            av.write(segment, 0, segment.length);
        }
        session.sendVideo(extradata, av.toByteArray(), keyFrame);
        throwIfFailed();
    }
}
