/*
 * Runs one of three blocking worker loops over a shared CaptureSession, chosen by mode. Mode 0
 * feeds captured PCM into the AAC encoder and hands the encoded frames to the session's TsMuxer.
 * Mode 1 reads raw 48 kHz stereo PCM, resamples it to 44.1 kHz and sends it through the
 * BeamVideoSender's Session, timed from the recorder clock. Any other mode drains the video
 * encoder and routes frames to either the TsMuxer or the Session. Each loop polls the volatile
 * running flag and uses encoders and a recorder that startEncoding must already have created and
 * started.
 */
package app.cast;

import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;

import beam.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import local.quest.tvcast.pro.R;

/**
 * Holds only the mode selector and the session; run() blocks until running turns false, so it has
 * to be called on its own thread.
 */
public final class MediaWorker {
    /**
     * 0 selects AAC audio, 1 selects resampled PCM audio, and every other value selects the video
     * drain; the value is fixed at construction.
     */
    public final int mode;
    public final CaptureSession streamer;

    public MediaWorker(CaptureSession c, int i) {
        mode = i;
        streamer = c;
    }

    /**
     * A negative recorder read, or missing HEVC parameter sets, ends the loop with an IOException;
     * buffers already dequeued are still released by the finally blocks, but the codecs themselves
     * are not stopped here.
     */
    public final void run() throws IOException {
        CaptureSession capture;

        switch (mode) {
            case 0:
                capture = streamer;
                // getClass() serves only as a null check: a null streamer throws
                // NullPointerException here, before any codec call.
                capture.getClass();
                MediaCodec.BufferInfo audioBuffer = new MediaCodec.BufferInfo();
                long samplesRead = 0;
                long baseUs = 0;
                while (capture.running) {
                    // Waits up to 15,000 µs for a free input buffer; on a timeout the output drain
                    // below still runs, so encoded frames keep flowing even when no input slot is
                    // free.
                    int inputIndex = capture.audioEncoder.dequeueInputBuffer(15_000);
                    if (inputIndex >= 0) {
                        ByteBuffer buf = capture.audioEncoder.getInputBuffer(inputIndex);
                        // Reads at most 4096 bytes, which is 1024 frames of 4 bytes, so each
                        // queued buffer holds at most about 21.3 ms of audio.
                        int length = Math.min(4096, buf.capacity());
                        int readBytes = capture.audioRecord.read(buf, length, 0);
                        if (readBytes < 0) {
                            throw new IOException(
                                    LocaleHelper.appResources.getString(R.string.audio_error, new Object[0]) + ": " + readBytes);
                        }
                        // The first buffer anchors the clock: baseUs is set back by the duration
                        // of the data just read, so its pts marks when that data began; for 4096
                        // bytes that is 1024 frames * 1,000,000 / 48,000 = 21,333 µs.
                        if (samplesRead == 0) {
                            baseUs = System.nanoTime() / 1000
                                    - (readBytes / 4) * 1_000_000L / 48_000;
                        }
                        // Later timestamps come from the running frame count rather than the wall
                        // clock, so they stay evenly spaced; after the first 1024 frames the next
                        // pts is baseUs + 21,333.
                        long ptsUs = baseUs + (samplesRead * 1_000_000L) / 48_000;
                        capture.audioEncoder.queueInputBuffer(inputIndex, 0, readBytes,
                                ptsUs, 0);
                        // The count is raised after queueing, so the current buffer's pts reflects
                        // only the frames before it; readBytes / 4 drops any partial frame.
                        samplesRead += (readBytes / 4);
                    }
                    while (true) {
                        // A timeout of 0 polls without waiting, and any negative index ends the
                        // drain, including format-change and try-later codes.
                        int outputIndex = capture.audioEncoder.dequeueOutputBuffer(audioBuffer, 0);
                        if (outputIndex < 0) {
                            break;
                        }
                        try {
                            // Empty buffers and codec-config buffers are skipped, so only encoded
                            // AAC frames reach writeAudioFrame, each with the encoder's
                            // presentation time.
                            if (audioBuffer.size > 0
                                    && (audioBuffer.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                ByteBuffer data = capture.audioEncoder.getOutputBuffer(outputIndex);
                                byte[] aacData = new byte[audioBuffer.size];
                                // The bytes are copied out of the codec-owned output buffer,
                                // starting at its offset, before the buffer is handed back in the
                                // finally block.
                                data.position(audioBuffer.offset);
                                data.get(aacData);
                                capture.muxer.writeAudioFrame(aacData, audioBuffer.presentationTimeUs);
                            }
                        } finally {
                            // Releasing inside finally returns the buffer to the encoder even when
                            // writeAudioFrame throws.
                            capture.audioEncoder.releaseOutputBuffer(outputIndex, false);
                        }
                    }
                }
                break;
            case 1:
                capture = streamer;
                capture.getClass();
                // Raises this thread's scheduling priority (on Android, lower values mean higher
                // priority) for the blocking PCM loop.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                // 1536 bytes hold 384 stereo 16-bit frames; audio is processed only in whole
                // blocks of this size.
                byte[] recordingBuffer = new byte[384 * 4];//1536
                // pcm keeps resampler state across blocks. position counts input frames, duration
                // and phase hold the whole and fractional (in 147ths) input position of the
                // next output frame, offset counts output frames, and writePos tracks the fill of
                // outBuffer.
                PcmEncoder pcm = new PcmEncoder();
                AudioTimestamp audioTimestamp = new AudioTimestamp();
                // peakStart, refNanos and nowNanos hold System.nanoTime values in nanoseconds;
                // refFrame holds a recorder frame position.
                long peakStart = System.nanoTime();
                int peak = 0;
                long refNanos = 0L;
                long refFrame = 0L;
                boolean offsetReady = false;
                int readStored = 0;
                long totalRead = 0L;
                long nextCalibration = 0L;
                while (capture.running) {
                    BeamVideoSender beamSender = capture.session;
                    // This is a null check: this mode needs the BeamVideoSender constructor, so in
                    // HLS mode the first iteration throws NullPointerException.
                    beamSender.getClass();
                    // Reads into the unfilled tail of the buffer and blocks until data arrives;
                    // readStored keeps partial reads, so a block is processed only once all 1536
                    // bytes are present.
                    int audioRead = capture.audioRecord.read(recordingBuffer, readStored,
                            recordingBuffer.length - readStored, AudioRecord.READ_BLOCKING);
                    if (audioRead < 0) {
                        throw new IOException(
                                LocaleHelper.appResources.getString(R.string.audio_error, new Object[0]) + ": " + audioRead);
                    }
                    // A zero-byte read is retried without touching any timing or resampler state.
                    if (audioRead == 0) {
                        continue;
                    }
                    readStored += audioRead;
                    if (readStored < recordingBuffer.length) {
                        continue;
                    }
                    // Each little-endian 16-bit sample is decoded by masking the low byte to
                    // unsigned, letting the high byte keep its sign and wrapping through the short
                    // cast; bytes 0x00, 0x80 give -32768 and so a peak of 32768.
                    for (int i = 0; i < readStored; i += 2) {
                        peak = Math.max(peak, Math.abs((short) (
                                (recordingBuffer[i] & 0xFF) | (recordingBuffer[i + 1] << 8))));
                    }

                    Session session = capture.session.session;
                    AudioRecord audioRecord = capture.audioRecord;
                    long nowNanos = System.nanoTime();
                    // Until a recorder timestamp is accepted, refNanos is seeded from the wall
                    // clock, set back by CastUtil.timestampToNanos for one 384-frame block at
                    // 48000; refFrame is still 0, so frame 0 maps to that moment.
                    if (refNanos == 0L) {
                        refNanos = nowNanos - CastUtil.timestampToNanos(384, 48000);
                    }
                    // Periodically re-anchor the capture clock to the recorder's timestamp
                    if (totalRead >= nextCalibration) {
                        if (audioRecord.getTimestamp(audioTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                            // totalRead is the number of frames handed to the resampler and
                            // framePosition is the recorder's frame at audioTimestamp.nanoTime, so
                            // their difference extrapolates that timestamp to the current block.
                            long audioPtsFramesDiffs = totalRead - audioTimestamp.framePosition;
                            // A timestamp more than 96,000 frames (2 s at 48 kHz) away from
                            // totalRead is ignored.
                            if (Math.abs(audioPtsFramesDiffs) < 48_000 * 2) {
                                long audioPtsDiff = nowNanos - (audioTimestamp.nanoTime + CastUtil.timestampToNanos(audioPtsFramesDiffs, 48000));
                                // The extrapolated time must fall at or before now and within one
                                // second of it; only then does the pair framePosition and nanoTime
                                // become the anchor used by the output timing below.
                                if (audioPtsDiff >= 0 && audioPtsDiff < 1_000_000_000) {
                                    refFrame = audioTimestamp.framePosition;
                                    refNanos = audioTimestamp.nanoTime;
                                    offsetReady = true;
                                }
                            }
                        }
                        // Until an anchor is accepted, the check repeats after 4,800 more frames,
                        // which with 384-frame blocks means every 13th block; after that it
                        // repeats every 48,000 frames, or 125 blocks.
                        nextCalibration = totalRead + (offsetReady ? 48_000 : 4_800);
                    }
                    // Resample stereo 48 kHz to 44.1 kHz (step 160/147) with a 64-tap filter
                    for (int i = 0; i < recordingBuffer.length; i += 4) {
                        // Each input frame is split into left and right shorts and stored in
                        // 64-entry rings indexed by position & 63, so the last 64 input frames are
                        // always available to the filter.
                        int position = (int) (pcm.position & 63);
                        pcm.scratchA[position] = (short) ((recordingBuffer[i] & 0xFF) | (recordingBuffer[i + 1] << 8));
                        pcm.scratchB[position] = (short) ((recordingBuffer[i + 2] & 0xFF) | (recordingBuffer[i + 3] << 8));
                        // An output frame centred on input frame duration is computed only once 32
                        // frames past it have arrived; because duration advances by at least one
                        // per output, this matches at most once per input frame.
                        if (pcm.position == pcm.duration + 32L) {
                            float[] window = PcmEncoder.window[pcm.phase];
                            float a = 0;
                            float b = 0;
                            // The taps run from ring entries duration - 31 through duration + 32,
                            // weighted by the window row for the current fractional phase
                            // pcm.phase.
                            int n = (int) (pcm.duration - 31L);
                            for (int j = 0; j < 64; j++) {
                                int sample = (n++) & 63;
                                a += window[j] * pcm.scratchA[sample];
                                b += window[j] * pcm.scratchB[sample];
                            }
                            pcm.writeSample(a);
                            pcm.writeSample(b);
                            pcm.offset++;
                            if (pcm.writePos == pcm.outBuffer.length) {
                                // offset counts output frames, so subtracting outBuffer.length / 4
                                // rewinds to the first frame held in the now-full buffer.
                                long gameFrames = pcm.offset - pcm.outBuffer.length / 4;
                                // Maps that 44.1 kHz output frame onto the monotonic clock: its
                                // elapsed time, plus the anchor's nanoTime, minus the elapsed time
                                // of the anchor's 48 kHz frame position.
                                long outputNanos = CastUtil.timestampToNanos(gameFrames, 44100)
                                        + refNanos - CastUtil.timestampToNanos(refFrame, 48000);
                                // sendAtNs is how far the current time is past that mapped time.
                                long sendAtNs = System.nanoTime() - outputNanos;

                                session.sendAudioAt(pcm.outBuffer, gameFrames, sendAtNs);
                                // The reset after sending makes the next outputs fill the same
                                // outBuffer from the start.
                                pcm.writePos = 0;
                            }
                            // Advances the read position by 160/147 input frames, the ratio
                            // 48000/44100, with the remainder carried in phase. From phase
                            // 0 the first step gives 160, so duration + 1 and phase 13. After
                            // 147 outputs, duration has moved exactly 160 frames.
                            pcm.phase += 160;
                            pcm.duration += pcm.phase / 147;
                            pcm.phase %= 147;
                        }
                        pcm.position++;
                    }
                    // Blocks are processed only when full, so adding 384 keeps totalRead equal to
                    // the frames read.
                    totalRead += 384;
                    long now = System.nanoTime();
                    // Every 5 s the peak window restarts.
                    if (now - peakStart >= 5_000_000_000L) {
                        peakStart = now;
                        peak = 0;
                    }
                    readStored = 0;
                }
                break;
            default:
                capture = streamer;
                capture.getClass();
                // config holds the codec parameter sets as returned by TsMuxer.convertNalUnits and
                // is passed with every frame; it stays empty until the encoder reports them.
                MediaCodec.BufferInfo buf = new MediaCodec.BufferInfo();
                byte[] config = new byte[0];

                long statsStart = System.nanoTime();
                long largestSend = 0;
                long largestGap = 0;
                long lastPts = 0;
                int ptsCount = 0;
                // Long.MIN_VALUE marks that the offset between the encoder clock and the system
                // clock has not been chosen; the first real frame fixes it.
                long mediaOffsetUs = Long.MIN_VALUE;
                while (capture.running) {
                    // Waits at most 20,000 µs (2,000,000 / 100) for output, so running is checked
                    // again at least every 20 ms.
                    int videoIndex = capture.videoEncoder.dequeueOutputBuffer(buf, 2_000_000L / 100L);
                    if (videoIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        ByteArrayOutputStream csd = new ByteArrayOutputStream();
                        MediaFormat format = capture.videoEncoder.getOutputFormat();
                        // On a format change, the parameter sets are rebuilt from csd-0 and then
                        // csd-1, skipping any key the format lacks; duplicate() reads them without
                        // moving the format buffer's position.
                        for (String key : new String[]{"csd-0", "csd-1"}) {
                            ByteBuffer dataBuffer = format.getByteBuffer(key);
                            if (dataBuffer != null) {
                                byte[] p = new byte[dataBuffer.remaining()];
                                dataBuffer.duplicate().get(p);
                                p = TsMuxer.convertNalUnits(p);
                                csd.write(p, 0, p.length);
                            }
                        }
                        config = csd.toByteArray();
                    } else if (videoIndex >= 0) {
                        try {
                            // The continue statements inside this try still run the finally, so
                            // skipped buffers are released too.
                            if (buf.size == 0) {
                                continue;
                            }

                            if ((buf.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                // An in-band codec-config buffer is used only when no parameter
                                // sets came from a format change, and it is never sent on as a
                                // frame.
                                if (config.length == 0) {
                                    ByteBuffer data = capture.videoEncoder.getOutputBuffer(videoIndex);
                                    byte[] p = new byte[buf.size];
                                    data.position(buf.offset);
                                    data.get(p);
                                    config = TsMuxer.convertNalUnits(p);
                                }
                                continue;
                            }

                            boolean isKeyframe = (buf.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

                            // Shift encoder timestamps onto the system clock when they are far apart
                            if (mediaOffsetUs == Long.MIN_VALUE) {
                                long nowUs = System.nanoTime() / 1000;
                                // Example: an encoder pts of 5,000,000 µs with nowUs
                                // 100,000,000,000 differs by more than 2 s, so the offset becomes
                                // 99,995,000,000 and every later pts is shifted by it; within 2 s
                                // the offset is 0.
                                if (Math.abs(nowUs - buf.presentationTimeUs) > 2_000_000L)
                                    mediaOffsetUs = nowUs - buf.presentationTimeUs;
                                else mediaOffsetUs = 0;
                            }
                            // Taking the max with lastPts + 1 keeps the sent timestamps strictly
                            // increasing, even if the encoder repeats a pts or goes back.
                            long ptsUs = Math.max(lastPts + 1, buf.presentationTimeUs
                                    + mediaOffsetUs);

                            // A null session means the HLS constructor was used, so frames go to
                            // the TsMuxer, and the latch is released only when writeVideoFrame
                            // returns true.
                            if (capture.session == null) {
                                TsMuxer ts = capture.muxer;
                                ByteBuffer enc = capture.videoEncoder.getOutputBuffer(videoIndex);
                                byte[] data = new byte[buf.size];
                                enc.position(buf.offset);
                                enc.get(data);
                                if (ts.writeVideoFrame(data, config, ptsUs, isKeyframe)) {
                                    capture.firstFrameLatch.countDown();
                                }
                            } else {
                                long sendStart = System.nanoTime();
                                ByteBuffer data = capture.videoEncoder.getOutputBuffer(videoIndex);
                                // Limit and position narrow the codec's own buffer to this frame,
                                // so sendVideo gets exactly buf.size bytes and must use them
                                // before the finally releases the buffer.
                                data.limit(buf.offset + buf.size).position(buf.offset);
                                if (capture.useHevc) {
                                    byte[] d = new byte[data.remaining()];
                                    data.get(d);
                                    byte[] sampleDesc = null;
                                    // Only keyframes carry a sample description. The hvcC record
                                    // is built from the stored config first, or else from
                                    // parameter sets inside the frame. The dimensions come from
                                    // the encoder's current output format.
                                    if (isKeyframe) {
                                        byte[] hvcC = CastUtil.buildHevcConfigRecord(config);
                                        if (hvcC == null) {
                                            hvcC = CastUtil.buildHevcConfigRecord(TsMuxer
                                                    .convertNalUnits(d));
                                        }
                                        if (hvcC == null) {
                                            throw new IOException(LocaleHelper.appResources.getString(R.string.no_params, new Object[0]));
                                        }
                                        MediaFormat f = capture.videoEncoder.getOutputFormat();
                                        sampleDesc = CastUtil.buildHevcSampleEntry(hvcC, f
                                                .getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT));
                                    }
                                    // Parameter sets are stripped from the payload because they
                                    // travel separately in sampleDesc.
                                    capture.session.session.sendHEVC(sampleDesc,
                                            CastUtil.stripParameterSets(TsMuxer.convertNalUnits(d)), isKeyframe);
                                } else {
                                    capture.session.sendVideo(data, config, isKeyframe);
                                }
                                // The latch is counted down after every send; further countdowns
                                // on a released latch have no effect.
                                capture.firstFrameLatch.countDown();
                                long sendEnd = System.nanoTime();

                                // Per 5 s window, largestGap tracks the largest pts gap,
                                // largestSend the longest send time in ns and ptsCount the frames
                                // sent; all three are reset when the window ends.
                                if (lastPts > 0)
                                    largestGap = Math.max(largestGap, ptsUs - lastPts);
                                largestSend = Math.max(largestSend, sendEnd - sendStart);
                                ptsCount++;
                                long msDiff = sendEnd - statsStart;
                                if (msDiff >= 5_000_000_000L) {
                                    statsStart = sendEnd;
                                    largestSend = 0;
                                    largestGap = 0;
                                    ptsCount = 0;
                                }
                            }
                            // lastPts is updated on both paths, so the increasing-pts rule spans
                            // the whole stream.
                            lastPts = ptsUs;
                        } finally {
                            // Every dequeued index is released, including skipped buffers and
                            // buffers whose send threw.
                            capture.videoEncoder.releaseOutputBuffer(videoIndex, false);
                        }
                    }
                }
                break;
        }
    }
}
