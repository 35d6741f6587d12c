/*
 * Capture stand-in: the headset's screen capture, sound capture and encoders, which Robolectric
 * lacks. The consent result gives a MediaProjection; its virtual display plays a small real H.264
 * stream (black 32x32, keyframe every 15 frames, made with ffmpeg/x264) at 30 fps into the
 * encoder's input surface, and the encoder hands it out as a device encoder would: a
 * codec-config buffer with SPS and PPS, then one access unit per buffer with the key-frame flag on
 * IDR frames. Playback capture gives silence at 48 kHz stereo in real time, which the AAC encoder
 * turns into real AAC-LC silent frames. CaptureSession, MediaWorker and the rest run as written.
 * H.264 only: no HEVC encoder is stood in. While a projection runs, the device's clock runs too:
 * Robolectric freezes System.nanoTime and SystemClock in instrumented classes (app.cast) but not in
 * the others (CastService), so the stand-in keeps the frozen clock in step with the real one, and
 * times taken on either side compare as on a device.
 * Register with @Config(shadows = {ScreenCapture.Manager.class, ScreenCapture.Projection.class,
 * ScreenCapture.Audio.class, ScreenCapture.Encoder.class}).
 */
package local.quest.tvcast;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenCapture {
    /** One GOP in Annex B: SPS, PPS, an IDR frame and 14 P frames. */
    static final byte[] H264 = Base64.getDecoder().decode(
            "AAAAAWdNQArZCWwEQAAAAwBAAAAPA8SJkgAAAAFo68PLIAAAAWWIhAv//vau/MsrdH6VLNWFT4EAAAAB"
            + "QZo7EL/+lwAAAAFBmk8IZMphC//+lwAAAAFBmnJ4Q8mUwIX//pcAAAABQZqSeEPJlMCF//6XAAAAAUGa"
            + "snhDyZTAhf/+lwAAAAFBmtJ4Q8mUwIX//pcAAAABQZryeEPJlMCF//6XAAAAAUGbEnhDyZTAhf/+lwAA"
            + "AAFBmzJ4Q8mUwIX//pcAAAABQZtSeEPJlMCF//6XAAAAAUGbcnhDyZTAhf/+lwAAAAFBm5J4Q8mUwIX/"
            + "/pcAAAABQZuyeEPJlMCFf/5XAAAAAUGb0nhDyZTAhP/+Tw==");
    /** A silent AAC-LC frame, 1024 samples of 48 kHz stereo. */
    static final byte[] AAC_SILENCE = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
    static final Map<Surface, Encoder> SURFACES = new ConcurrentHashMap<>();

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        /** A granted consent gives a projection; a refused one gives none. */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) return null;
            // Playback capture records what the headset plays: silence here, paced in real time.
            ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
                long next = System.nanoTime();

                @Override public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) buffer.put(i, (byte) 0);
                    return pace(size);
                }

                @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    return pace(size);
                }

                int pace(int size) {
                    next += size / 4 * 1_000_000_000L / 48_000;
                    LockSupport.parkNanos(next - System.nanoTime());
                    return size;
                }
            });
            ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                    (in, out) -> out.put(AAC_SILENCE)));
            MediaProjection projection = Shadow.newInstanceOf(MediaProjection.class);
            // The clock is at real time before the app reads it, then a thread keeps it there.
            ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime() - ShadowSystemClock.nanoTime()));
            Thread clock = new Thread(() -> {
                while (!((Projection) Shadow.extract(projection)).stopped) {
                    ShadowSystemClock.advanceBy(Duration.ofNanos(System.nanoTime() - ShadowSystemClock.nanoTime()));
                    LockSupport.parkNanos(2_000_000);
                }
            }, "Stand-in clock");
            clock.setDaemon(true);
            clock.start();
            return projection;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        /** Only the app ends this projection, so the callback is never called. */
        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        /** The display mirrors the screen into the surface: its encoder starts getting frames. */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
                int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            Encoder encoder = SURFACES.remove(surface);
            if (encoder != null) new Thread(encoder::render, "Stand-in display").start();
            return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                    ClassParameter.from(DisplayManagerGlobal.class, null), ClassParameter.from(Display.class, null),
                    ClassParameter.from(IVirtualDisplayCallback.class, null), ClassParameter.from(Surface.class, surface));
        }

        volatile boolean stopped;

        @Implementation
        protected void stop() {
            stopped = true;
        }

        /** The system's side of the projection: it grants sound capture too. */
        @Implementation
        protected IMediaProjection getProjection() {
            return new IMediaProjection.Default() {
                @Override public boolean canProjectAudio() {
                    return true;
                }
            };
        }
    }

    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        /** The audio system accepts the playback-capture policy that the projection allows. */
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("stand-in");
            return AudioManager.SUCCESS;
        }
    }

    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @RealObject MediaCodec codec;
        volatile boolean released;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface();
            SURFACES.put(surface, this);
            return surface;
        }

        @Implementation
        protected void native_release() {
            released = true;
        }

        /** Encodes the mirrored screen at 30 fps until the codec is released. */
        void render() {
            List<byte[]> units = new ArrayList<>();
            // NAL units start at 3- or 4-byte start codes.
            for (int start = 0, i = 4; i <= H264.length; i++) {
                if (i == H264.length || i + 3 < H264.length && H264[i] == 0 && H264[i + 1] == 0 && H264[i + 2] == 1) {
                    int end = i == H264.length || H264[i - 1] != 0 ? i : i - 1;
                    units.add(Arrays.copyOfRange(H264, start, end));
                    start = end;
                }
            }
            byte[] config = new byte[units.get(0).length + units.get(1).length];
            System.arraycopy(units.get(0), 0, config, 0, units.get(0).length);
            System.arraycopy(units.get(1), 0, config, units.get(0).length, units.get(1).length);
            long next = System.nanoTime();
            for (int frame = -1; !released; frame++) {
                byte[] unit = frame < 0 ? config : units.get(2 + frame % (units.size() - 2));
                int flags = frame < 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                        : frame % (units.size() - 2) == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                int index;
                while ((index = codec.dequeueInputBuffer(100_000)) < 0) {
                    if (released) return;
                }
                codec.getInputBuffer(index).put(unit);
                // Each frame is stamped with the time it was shown, 1/30 s apart.
                codec.queueInputBuffer(index, 0, unit.length, next / 1000, flags);
                if (frame >= 0) LockSupport.parkNanos((next += 33_333_333L) - System.nanoTime());
            }
        }
    }
}
