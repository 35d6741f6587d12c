/*
 * Owns the screen and audio capture pipeline for one cast: a MediaProjection mirrors into a
 * virtual display whose surface feeds an AVC or HEVC encoder, and optional playback capture
 * records game and media audio. The constructor fixes one of two modes, leaving exactly one of
 * session (BeamVideoSender) and muxer (TsMuxer) non-null, which decides whether audio is passed
 * on as raw PCM or encoded to AAC. startEncoding creates and starts everything, then launches the
 * worker threads through SessionTask. close stops the threads and releases the resources, and it
 * handles a half-finished start because every release is null-checked.
 */
package app.cast;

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
import android.view.Surface;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import local.quest.tvcast.pro.R;

public final class CaptureSession implements Closeable {

                                /**
                                 * session is non-null only in the BeamVideoSender mode; the other
                                 * constructor leaves it null and sets muxer instead.
                                 */
                                public final BeamVideoSender session;
                                public final MediaProjection projection;
                                public AudioRecord audioRecord;
                                public MediaCodec audioEncoder;
    /**
     * The latch is released by the first frame sent or by close, so a caller waiting on it is not
     * left blocked when no frame ever arrives.
     */
    public final CountDownLatch firstFrameLatch = new CountDownLatch(1);
                                /**
                                 * running is volatile because close clears it on one thread while
                                 * the worker loops poll it on others.
                                 */
                                public volatile boolean running = true;
    public final TsMuxer muxer;
                                public final Consumer listener;
                                public final boolean useHevc;
                                public Surface inputSurface;
                                public MediaCodec videoEncoder;
                                public VirtualDisplay virtualDisplay;
                                public Thread videoThread;
                                public Thread audioThread;

                                public CaptureSession( MediaProjection projection, BeamVideoSender beamSender, CastErrorHandler onError) {
                                                                this.projection = projection;
                                                                this.session = beamSender;
                                                                // In this mode the codec choice follows the Session
                                                                // rather than a caller flag.
                                                                this.useHevc = beamSender.session.usesHEVC();
                                                                this.listener = onError;
                                                                this.muxer = null;
                                }

                                public CaptureSession(MediaProjection projection, HlsServer server,
                                                boolean audio, boolean useHevc, Consumer listener) {
                                                this.projection = projection;
                                                this.listener = listener;
                                                this.useHevc = useHevc;
                                                this.muxer = new TsMuxer(server, audio, useHevc);
                                                this.session = null;
                                }

    /**
     * Maps 1080 to 1920 and 480 to 854; every other height, such as 720, gets 1280.
     */
    public static int widthFor(int height) { return height == 1080 ? 1920 : height == 480 ? 854 : 1280; }

    public final void startEncoding(int height, int fps, boolean audioEnabled) throws IOException {
                                // Uses a one-second keyframe interval.
                                startEncoding(height, fps, audioEnabled, 1.0F);
                                }

    public final void startEncoding(int height, int fps, boolean audioEnabled, float iFrameInterval) throws IOException {
                                                int width = widthFor(height);
                                                String mime = useHevc ? MediaFormat.MIMETYPE_VIDEO_HEVC
                                                                : MediaFormat.MIMETYPE_VIDEO_AVC;
                                                MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
                                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                                                format.setInteger(MediaFormat.KEY_PROFILE, useHevc
                                                                ? MediaCodecInfo.CodecProfileLevel.HEVCProfileMain
                                                                : MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
                                                if (!useHevc) {
                                                                // Level 4.2 is used only for 1080p at 60 fps; every
                                                                // other AVC configuration gets level 4.
                                                                int level = height == 1080 && fps == 60
                                                                                ? MediaCodecInfo.CodecProfileLevel.AVCLevel42
                                                                                : MediaCodecInfo.CodecProfileLevel.AVCLevel4;
                                                                format.setInteger(MediaFormat.KEY_LEVEL, level);
                                                }
                                                // Example: 1080p60 gets 12,000,000 b/s and 720p30
                                                // gets 3,500,000; HEVC takes three quarters, so
                                                // 1080p60 HEVC gets 9,000,000.
                                                int bitrate = height == 1080
                                                                ? (fps == 60 ? 12_000_000 : 8_000_000)
                                                                : height == 480 ? 1_800_000
                                                                : fps == 60 ? 5_500_000 : 3_500_000;
                                                if (useHevc)
                                                                bitrate = bitrate * 3 / 4;
                                                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                                                format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
                                                format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
                                                format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
                                                // No B-frames are requested from the encoder.
                                                format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                                                // The encoder repeats the last frame when the
                                                // display produces none for 100,000 µs, so output
                                                // keeps flowing on a static screen.
                                                format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000);
                                                
                                                this.videoEncoder = MediaCodec.createEncoderByType(mime);
                                                this.videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                                // MediaCodec requires the input surface to be
                                                // created after configure and before start.
                                                this.inputSurface = videoEncoder.createInputSurface();
                                                this.videoEncoder.start();
                                                // The display mirrors at the encoder's width and
                                                // height with density 240, rendering straight into
                                                // the encoder's input surface.
                                                virtualDisplay = projection.createVirtualDisplay("VRBeam", width, height, DisplayMetrics.DENSITY_HIGH,
                                                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
                                                if (virtualDisplay == null) {
                                                                throw new IOException(LocaleHelper.appResources.getString(R.string.capture_failed, new Object[0]));
                                                }
                                                // Audio is 48 kHz stereo 16-bit PCM, which is four
                                                // bytes per frame, the layout the worker loops count
                                                // on; only playback tagged with game or media usage
                                                // is captured.
                                                if (audioEnabled) {
                                                                AudioFormat audioFormat = new AudioFormat.Builder()
                                                                                .setSampleRate(48000)
                                                                                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                                                                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
                                                                AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                                                                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                                                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                                                                .build();
                                                                int minBuf = AudioRecord.getMinBufferSize(48000,
                                                                                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                                                                // The recorder buffer is at least 16,384 bytes, even
                                                                // when the platform minimum is smaller.
                                                                audioRecord = new AudioRecord.Builder()
                                                                                .setAudioFormat(audioFormat)
                                                                                .setBufferSizeInBytes(Math.max(16384, minBuf))
                                                                                .setAudioPlaybackCaptureConfig(config)
                                                                                .build();
                                                                // In BeamVideoSender mode no audio encoder is
                                                                // created, and the raw PCM is read straight from
                                                                // audioRecord.
                                                                if (session != null) {
                                                                                audioRecord.startRecording();
                                                                                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                                                                                throw new IOException(LocaleHelper.appResources.getString(R.string.no_audio, new Object[0]));
                                                                                }
                                                                } else {
                                                                                // In HLS mode an AAC-LC encoder at 128 kb/s is
                                                                                // configured and started before recording begins.
                                                                                MediaFormat af = MediaFormat.createAudioFormat(
                                                                                                MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
                                                                                af.setInteger(MediaFormat.KEY_AAC_PROFILE,
                                                                                                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                                                                                af.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
                                                                                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                                                                                audioEncoder.configure(af, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                                                                audioEncoder.start();

                                                                                audioRecord.startRecording();
                                                                                // A recorder that does not enter the recording state
                                                                                // throws here, leaving the already created resources
                                                                                // for close to release.
                                                                                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                                                                                throw new IOException(LocaleHelper.appResources.getString(R.string.no_audio, new Object[0]));
                                                                                }
                                                                }
                                                }
                                                // The threads start only after the encoders and
                                                // recorder exist, because their loops use these
                                                // fields without waiting.
                                                videoThread = new Thread(new SessionTask(this, 0), "Quest video encoder");
                                                videoThread.start();
                                                if (audioEnabled) {
                                                                audioThread = new Thread(new SessionTask(this, 1),
                                                                                "Quest game audio");
                                                                audioThread.start();
                                                }
                }

    @Override
    public final void close() {
        // Clearing running first lets every worker loop exit at its next check, and the latch
        // countdown frees anyone still waiting for a first frame.
        running = false;
        firstFrameLatch.countDown();
        // The recorder is stopped before the joins so that a worker blocked in a read can return;
        // an IllegalStateException from stop is ignored.
        if (audioRecord != null) try { audioRecord.stop(); } catch (IllegalStateException ignored) {}
        // Each join waits at most 2000 ms, and an interrupt is set again on the calling thread
        // instead of being lost.
        if (audioThread != null) try { audioThread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (videoThread != null) try { videoThread.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Display, surface, encoders and recorder are released only after the joins, so the
        // workers have normally stopped touching them by then.
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (inputSurface != null) {
            inputSurface.release();
        }
        if (videoEncoder != null) {
            videoEncoder.release();
        }
        if (audioEncoder != null) {
            audioEncoder.release();
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
    }
}
