/*
 * Captures the headset screen, and optionally game and media audio, from a MediaProjection and
 * encodes it for one of two sinks chosen by the constructor. The AirPlay sink receives H.264 or
 * HEVC frames and raw 44.1 kHz PCM, while a TransportStream muxer over a LiveStream receives video
 * plus AAC. start builds the video encoder, aims a mirroring virtual display at its input surface,
 * prepares audio, then runs the video loop and an audio loop on their own threads. Both loops
 * share the volatile running flag and the firstFrame latch. close stops the loops before releasing
 * codecs, display and recorder.
 */
package local.quest.tvcast;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class ProjectionCapture implements Closeable {
    private static final int RATE = 48_000;
    private static final int PCM_FRAME_BYTES = Short.BYTES * 2;

    private final MediaProjection projection;
    private final TransportStream mux;
    private final AirPlay airplay;
    private final boolean hevc;
    private final Consumer<Exception> onFailure;
    /**
     * Released by the first delivered frame, by a loop failure or by close, so awaitFirstFrame
     * stops waiting as soon as any of these happens.
     */
    private final CountDownLatch firstFrame = new CountDownLatch(1);
    /**
     * Read by both loop threads and cleared by close or runEncoder; each loop exits at its next
     * check.
     */
    private volatile boolean running = true;
    private MediaCodec video, audio;
    private VirtualDisplay display;
    private Surface surface;
    private AudioRecord playback;
    private Thread audioThread, videoThread;

    /**
     * AirPlay mode: mux stays null, and the video codec follows the session's HEVC setting.
     */
    ProjectionCapture(MediaProjection projection, AirPlay airplay, Consumer<Exception> onFailure) {
        this.projection = projection;
        this.mux = null;
        this.airplay = airplay;
        this.hevc = airplay.session.usesHEVC();
        this.onFailure = onFailure;
    }

    /**
     * Stream mode: airplay stays null, which selects the mux branches in videoLoop and the AAC
     * audioLoop.
     */
    ProjectionCapture(MediaProjection projection, LiveStream stream, boolean audio, boolean hevc, Consumer<Exception> onFailure) {
        this.projection = projection;
        this.mux = new TransportStream(stream, audio, hevc);
        this.airplay = null;
        this.hevc = hevc;
        this.onFailure = onFailure;
    }

    static int widthFor(int height) {
        // 1080 maps to 1920 and 480 to 854; any other height gets 1280.
        return height == 1_080 ? 1_920 : height == 480 ? 854 : 1_280;
    }

    void start(int height, int fps, boolean audio) throws IOException {
        start(height, fps, audio, 1f);
    }

    /**
     * On an IOException the encoder and surface already created are released only by close, which
     * checks each for null.
     */
    void start(int height, int fps, boolean audio, float keyIntervalSeconds) throws IOException {
        int width = widthFor(height);
        var videoType = hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        var format = MediaFormat.createVideoFormat(videoType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_PROFILE, hevc ? MediaCodecInfo.CodecProfileLevel.HEVCProfileMain : MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        // Level 4.2 is chosen only for 1080p at 60 fps; everything else gets level 4.
        if (!hevc) format.setInteger(MediaFormat.KEY_LEVEL, height == 1_080 && fps == 60
                ? MediaCodecInfo.CodecProfileLevel.AVCLevel42 : MediaCodecInfo.CodecProfileLevel.AVCLevel4);
        // Example: 1080p60 gets 12 Mbit/s, or 9 Mbit/s with HEVC at three quarters; 720p30 gets
        // 3.5 Mbit/s.
        int avcBitrate = height == 1_080 ? (fps == 60 ? 12_000_000 : 8_000_000)
                : height == 480 ? 1_800_000 : fps == 60 ? 5_500_000 : 3_500_000;
        format.setInteger(MediaFormat.KEY_BIT_RATE, hevc ? avcBitrate * 3 / 4 : avcBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setFloat("max-fps-to-encoder", fps);
        format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, keyIntervalSeconds);
        // With no B-frames, the encoder emits frames in display order.
        format.setInteger("max-bframes", 0);
        // The encoder repeats the last frame when no new one arrives within 100 ms, so a static
        // screen still produces output.
        format.setLong("repeat-previous-frame-after", 100_000L);
        video = MediaCodec.createEncoderByType(videoType);
        video.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface can only be created after configure and before start, and the virtual
        // display below renders into it.
        surface = video.createInputSurface();
        video.start();

        display = projection.createVirtualDisplay("Quest TV Cast", width, height,
                DisplayMetrics.DENSITY_HIGH, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        if (display == null) throw new IOException("Шлем не открыл захват экрана");

        // Audio is prepared before any thread starts, so the audio loops find the recorder and AAC
        // codec ready.
        if (audio) prepareAudio();

        videoThread = new Thread(() -> runEncoder(this::videoLoop), "Quest video encoder");
        videoThread.start();
        if (audio) {
            audioThread = new Thread(() -> runEncoder(airplay == null ? this::audioLoop : this::pcmLoop), "Quest game audio");
            audioThread.start();
        }
    }

    private void prepareAudio() throws IOException {
        // AirPlay takes raw PCM at 44.1 kHz; the mux path records at RATE to match the AAC
        // encoder.
        int sampleRate = airplay == null ? RATE : 44_100;
        var playbackFormat = new AudioFormat.Builder()
                .setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
        var config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_MEDIA).build();
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 16 KiB, or the platform minimum if that is larger.
        playback = new AudioRecord.Builder().setAudioFormat(playbackFormat).setBufferSizeInBytes(Math.max(16_384, minBufferSize))
                .setAudioPlaybackCaptureConfig(config).build();
        // AirPlay needs no encoder: recording starts and pcmLoop sends samples as they are read.
        if (airplay != null) {
            playback.startRecording();
            if (playback.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("Захват звука недоступен");
            return;
        }
        var aacFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 2);
        aacFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        aacFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audio.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audio.start();
        playback.startRecording();
        if (playback.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("Захват звука недоступен");
    }

    boolean awaitFirstFrame() throws InterruptedException {
        // Returns false after an 8-second timeout, or when a loop has already failed or close has
        // run.
        return firstFrame.await(8, TimeUnit.SECONDS) && running;
    }

    private void videoLoop() throws Exception {
        var info = new MediaCodec.BufferInfo();
        var config = new byte[0];
        long stats = System.nanoTime(), largestGap = 0, largestSend = 0;
        int frames = 0;
        long lastPts = 0, offset = Long.MIN_VALUE;
        while (running) {
            int index = video.dequeueOutputBuffer(info, 20_000);
            // On a format change, config is rebuilt from the format's byte buffers in Annex B
            // form. No buffer was dequeued here, so nothing needs releasing.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                var output = new java.io.ByteArrayOutputStream();
                var format = video.getOutputFormat();
                for (var key : new String[]{"", ""}) {
                    var value = format.getByteBuffer(key);
                    if (value != null) {
                        var raw = new byte[value.remaining()];
                        value.duplicate().get(raw);
                        var annexB = TransportStream.annexB(raw);
                        output.write(annexB, 0, annexB.length);
                    }
                }
                config = output.toByteArray();
                continue;
            }
            // Other negative results, such as a timeout, just poll again.
            if (index < 0) continue;
            long pts;
            try {
                // A continue inside try still runs finally, so the buffer is released, and lastPts
                // keeps its old value.
                if (info.size == 0) continue;
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // A codec-config buffer is used only when the format change produced no
                    // config.
                    if (config.length == 0) config = TransportStream.annexB(encoded(video, index, info));
                    continue;
                }
                boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                // Shift encoder timestamps onto the wall clock when they are far apart.
                if (offset == Long.MIN_VALUE) {
                    long now = System.nanoTime() / 1_000;
                    // Computed once. Example: encoder time 5_000_000 µs with the clock at
                    // 900_000_000 µs gives an offset of 895_000_000; within 2 s the offset is 0.
                    offset = Math.abs(now - info.presentationTimeUs) > 2_000_000 ? now - info.presentationTimeUs : 0;
                }
                // Keeps pts strictly increasing, by at least 1 µs, even if encoder times repeat or
                // step back.
                pts = Math.max(lastPts + 1, info.presentationTimeUs + offset);
                if (airplay == null) {
                    // In stream mode the latch is released only when the mux reports that it
                    // accepted the frame.
                    if (mux.video(encoded(video, index, info), config, pts, key)) firstFrame.countDown();
                } else {
                    long began = System.nanoTime();
                    var output = video.getOutputBuffer(index);
                    output.limit(info.offset + info.size).position(info.offset);
                    if (hevc) {
                        var frame = new byte[output.remaining()]; output.get(frame);
                        byte[] description = null;
                        if (key) {
                            // HEVC keyframes carry a description built from the stored config, or
                            // else from the parameter sets inside the frame. It is then sized with
                            // the encoder's current width and height.
                            description = Hevc.configuration(config);
                            if (description == null) description = Hevc.configuration(TransportStream.annexB(frame));
                            if (description == null) throw new IOException("");
                            var format = video.getOutputFormat();
                            description = Hevc.description(description, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
                        }
                        airplay.session.sendHEVC(description, Hevc.videoSample(TransportStream.annexB(frame)), key);
                    } else airplay.video(output, config, key);
                    firstFrame.countDown();
                    long done = System.nanoTime();
                    // largestGap is in µs and logged divided by 1000 as ms; largestSend is in ns
                    // and logged divided by 1e6.
                    if (lastPts > 0) largestGap = Math.max(largestGap, pts - lastPts);
                    largestSend = Math.max(largestSend, done - began);
                    frames++;
                    if (done - stats >= 5_000_000_000L) {
                        Log.i("QuestTvCast", "AirPlay fps=" + Math.round(frames * 1_000_000_000d / (done - stats))
                                + " maxCaptureGapMs=" + largestGap / 1_000 + " maxSendMs=" + largestSend / 1_000_000);
                        stats = done; frames = 0; largestGap = 0; largestSend = 0;
                    }
                }
            } finally {
                // Every dequeued buffer goes back to the encoder on every path, including
                // exceptions.
                video.releaseOutputBuffer(index, false);
            }
            lastPts = pts;
        }
    }

    private void pcmLoop() throws IOException {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // 1408 bytes hold 352 stereo 16-bit frames.
        byte[] buffer = new byte[1408];
        long stats = System.nanoTime();
        int frames = 0, peak = 0;
        // The loop also ends once AirPlay marks its audio as stopped.
        while (running && !airplay.audioStopped) {
            int read = playback.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
            if (read < 0) throw new IOException("Ошибка захвата звука: " + read);
            if (read == 0) continue;
            // Rebuilds each little-endian 16-bit sample. peak is the largest absolute value over
            // both channels since the last log.
            for (int i = 0; i + 1 < read; i += 2) peak = Math.max(peak, Math.abs((short) ((buffer[i] & 255) | (buffer[i + 1] << 8))));
            // A short read is trimmed to exactly read bytes; a full buffer is passed as is, and
            // the same array is refilled by the next read.
            airplay.session.sendAudio(read == buffer.length ? buffer : Arrays.copyOf(buffer, read));
            frames += read / PCM_FRAME_BYTES;
            long now = System.nanoTime();
            if (now - stats >= 5_000_000_000L) {
                Log.i("QuestTvCast", "AirPlay audio PCM frames=" + frames + " peak=" + peak);
                frames = 0; peak = 0; stats = now;
            }
        }
    }

    private void audioLoop() throws IOException {
        var info = new MediaCodec.BufferInfo();
        long frames = 0, originUs = 0;
        while (running) {
            // Waits up to 15 ms for an input buffer; the output drain below runs even when none is
            // free.
            int input = audio.dequeueInputBuffer(15_000);
            if (input >= 0) {
                var buffer = audio.getInputBuffer(input);
                int read = playback.read(buffer, Math.min(4_096, buffer.capacity()), AudioRecord.READ_BLOCKING);
                if (read < 0) throw new IOException("Ошибка захвата звука: " + read);
                // The origin is set on the first read so the first buffer ends now: 4096 bytes are
                // 1024 frames, or 21_333 µs earlier. Later timestamps come from the frame count,
                // so 48_000 frames land exactly 1 s after the origin regardless of read timing.
                if (frames == 0) originUs = System.nanoTime() / 1_000 - read / PCM_FRAME_BYTES * 1_000_000L / RATE;
                audio.queueInputBuffer(input, 0, read, originUs + frames * 1_000_000L / RATE, 0);
                frames += read / PCM_FRAME_BYTES;
            }
            int output;
            // Drains every ready AAC frame without waiting, skipping empty and codec-config
            // buffers.
            while ((output = audio.dequeueOutputBuffer(info, 0)) >= 0) {
                try {
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        mux.audio(encoded(audio, output, info), info.presentationTimeUs);
                } finally {
                    audio.releaseOutputBuffer(output, false);
                }
            }
        }
    }

    /**
     * Copies exactly info.size bytes starting at info.offset and leaves the buffer limit
     * unchanged.
     */
    private static byte[] encoded(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        var buffer = codec.getOutputBuffer(index);
        var output = new byte[info.size];
        buffer.position(info.offset);
        buffer.get(output);
        return output;
    }

    private void runEncoder(EncoderLoop loop) {
        try { loop.run(); }
        catch (Exception error) { if (running) onFailure.accept(error); running = false; firstFrame.countDown(); }
    }

    @Override public void close() {
        running = false;
        firstFrame.countDown();
        // Stopping the recorder lets a blocking read return, so the audio thread can exit before
        // the join.
        if (playback != null) try { playback.stop(); } catch (IllegalStateException ignored) { }
        // Each thread gets up to 2 s to finish before codecs, display and recorder are released
        // under it.
        join(audioThread); join(videoThread);
        // The display is released before the surface it renders into and the encoder that owns
        // that surface.
        if (display != null) display.release();
        if (surface != null) surface.release();
        if (video != null) video.release();
        if (audio != null) audio.release();
        if (playback != null) playback.release();
    }

    private static void join(Thread thread) {
        if (thread == null) return;
        // Restores the interrupt status so the caller still sees it.
        try { thread.join(2_000); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    private interface EncoderLoop { void run() throws Exception; }
}
