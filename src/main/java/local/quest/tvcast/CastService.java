/*
 * Runs one screen-casting session as a foreground media-projection service, sending the captured
 * screen to an AirPlay receiver, a Google Cast receiver or a DLNA renderer. onStartCommand starts
 * a session thread, and runCast does the work on that thread. runCast sets up capture and a local
 * HLS server, waits for the receiver to start, then watches it until a stop or a failure. The main
 * thread and the session thread share the volatile fields, and stopRequested and failure are the
 * stop signals every wait loop checks. When runCast ends, its finally block posts a task to the
 * main handler that reports the final status.
 */
package local.quest.tvcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import local.quest.tvcast.pro.R;

import org.json.JSONObject;

import app.cast.DlnaDevice;
import app.cast.LicenseLease;
import app.cast.CastSender;
import app.cast.LocaleHelper;
import app.cast.HlsServer;
import app.cast.BeamVideoSender;
import app.cast.CastErrorHandler;
import app.cast.CastDispatchTask;
import app.cast.CastWorker;
import app.cast.ServiceTask;
import app.cast.ServiceActiveSupplier;
import app.cast.ProjectionStopCallback;
import app.cast.LocalizedIOException;
import app.cast.CaptureSession;

public final class CastService extends Service {
    /**
     * Main-thread handler used for the projection stop callback and for posting the end-of-session
     * task from the session thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the main thread by a stop intent or onDestroy; every polling loop in runCast and
     * startPlayback checks it, so a stop takes effect within one sleep interval.
     */
    public volatile boolean stopRequested;
    /**
     * An error raised outside the session thread; runCast rethrows it in preference to its own
     * exception, so the first recorded cause is the one shown.
     */
    public volatile Exception failure;
    public volatile HlsServer hlsServer;
    public Thread sessionThread;

    /**
     * These static fields outlive the service instance and describe the current or last session;
     * finish resets them.
     */
    public static volatile boolean sessionActive;
    public static int statusCode;
    public static volatile String statusText = "";
    /**
     * Copy of the starting intent without its consent extra; finish sets it back to null.
     */
    public static volatile Intent lastIntent;
    public static volatile BeamVideoSender activeBeam;
    /**
     * Zeroed by the licence screens once a key is active or activated.
     */
    public static int usageCount;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the STOP action takes the else branch and becomes a stop request; any
        // other intent can start a session.
        if (intent != null && !"local.quest.tvcast.STOP".equals(intent.getAction())) {
            // Only one session at a time: while sessionThread is set, a second start intent is
            // ignored.
            if (sessionThread == null) {
                stopRequested = false;
                failure = null;
                Intent publicIntent = new Intent(intent);
                // The stored copy drops the projection consent, but the thread below still
                // receives the original intent that holds it.
                publicIntent.removeExtra("consent");
                lastIntent = publicIntent;
                sessionActive = true;
                statusCode = 0;
                statusText = getString(R.string.starting);
                NotificationChannel channel = new NotificationChannel(
                        "casting", getString(R.string.channel), NotificationManager.IMPORTANCE_LOW);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);

                // The two PendingIntents use request codes 0 and 1, so each keeps its own target
                // and neither replaces the other.
                PendingIntent openTvCast = PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE
                                | PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent stopCast = PendingIntent.getService(this, 1,
                        new Intent(this, CastService.class).setAction("local.quest.tvcast.STOP"),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new Notification.Builder(this, "casting")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.sharing))
                        .setContentIntent(openTvCast)
                        .addAction(new Notification.Action.Builder(
                                null, getString(R.string.stop), stopCast).build())
                        .setOngoing(true)
                        .build();
                // The service must already run in the foreground with the media-projection type
                // before getMediaProjection is called on the session thread.
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                // runCast runs on this thread; finish sets the field back to null once the session
                // has ended.
                sessionThread = new Thread(new CastWorker(this, intent, 0), "Quest cast session");
                sessionThread.start();
            }
        } else {
            stopRequested = true;
            if (sessionActive) {
                statusText = getString(R.string.stopping);
            }
            if (sessionThread == null) {
                // With no session running there is nothing to wind down, so the service stops at
                // once.
                stopSelf();
            }
        }
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    public final void runCast(Intent intent) {
        String status = getString(R.string.stopped);
        // status holds the stopped text unless a branch changes it; the finally block posts it.
        // Early returns from the try therefore report a normal stop.
        CastErrorHandler errors = new CastErrorHandler(this, 0);
        LicenseLease license = new LicenseLease(this, errors);
        CastSender localCastSender = null;
        String mediaUrl = null;
        DlnaDevice renderer = null;
        int errorCode = 0;
        MediaProjection projection = null;
        HlsServer localHlsServer = null;
        CaptureSession video = null;
        boolean failed = false;
        try {
            boolean withAudio = intent.getBooleanExtra("sound", true);
            projection = getSystemService(MediaProjectionManager.class).getMediaProjection(
                    intent.getIntExtra("result", 0),
                    intent.getParcelableExtra("consent"));
            // A null projection means the consent was refused or could not be used, so the session
            // fails before any network work.
            if (projection == null) {
                throw new IOException(getString(R.string.denied));
            }
            // The callback must be registered before capture starts, and it is delivered on the
            // main thread.
            projection.registerCallback(new ProjectionStopCallback(this), mainHandler);

            // A "host" extra picks AirPlay. Inside that branch, playerEnabled picks between
            // mirroring through sender.session and serving HLS for the receiver to play.
            if (intent.hasExtra("host")) {
                int height = intent.getIntExtra("height", 1080);
                int fps = intent.getIntExtra("fps", 30);
                BeamVideoSender sender = activeBeam = new BeamVideoSender(this);
                statusText = "AirPlay · " + getString(R.string.connecting, intent.getStringExtra("name"));
                String airPlayHost = intent.getStringExtra("host");
                int airPlayPort = intent.getIntExtra("port", 0);
                if (!sender.playerEnabled) {
                    sender.session.connect(airPlayHost, airPlayPort, CaptureSession.widthFor(height),
                            height, fps, withAudio, true);
                } else {
                    // This DlnaDevice only finds which local IPv4 address reaches the AirPlay
                    // host, so the HLS server binds there.
                    Inet4Address localAddress = new DlnaDevice("AirPlay", "",
                            new URL("http", airPlayHost, airPlayPort, "/"), "").localAddress();
                    localHlsServer = new HlsServer(localAddress, InetAddress.getByName(airPlayHost),
                            withAudio
                                    ? "DLNA.ORG_PN=AVC_TS_MP_HD_AAC_MULT5_ISO;DLNA.ORG_OP=00;"
                                    + "DLNA.ORG_CI=1;DLNA.ORG_FLAGS=8D500000000000000000000000000000"
                                    : "DLNA.ORG_OP=00;DLNA.ORG_CI=1;"
                                    + "DLNA.ORG_FLAGS=8D500000000000000000000000000000",
                            new byte[0], new byte[0], new ServiceTask(this, license, 0));
                    hlsServer = localHlsServer;
                    video = new CaptureSession(projection, localHlsServer, withAudio, false,
                            new CastErrorHandler(this, 1));
                    // In the HLS variant, capture is encoded at a 0.5 scale factor.
                    video.startEncoding(height, fps, withAudio, 0.5f);
                    // Waits up to 10 s for the first playlist, polling every 80 ms. A stop or a
                    // failure ends the wait early and is handled just after it.
                    long deadline = SystemClock.elapsedRealtime() + 10_000;
                    while (!localHlsServer.isReady() && !stopRequested && failure == null) {
                        if (SystemClock.elapsedRealtime() > deadline) {
                            throw new IOException(getString(R.string.cast_hls));
                        }
                        Thread.sleep(80);
                    }
                    if (stopRequested) {
                        return;
                    }
                    if (failure != null) {
                        throw failure;
                    }
                    sender.session.playLive(airPlayHost, airPlayPort, localHlsServer.getPlaylistUrl());
                }
                // Both AirPlay variants then wait up to 120 s for sessionReady. throwIfFailed
                // surfaces a sender error on each 100 ms pass.
                long deadline = SystemClock.elapsedRealtime() + 120_000;
                while (!stopRequested && !sender.sessionReady) {
                    sender.throwIfFailed();
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        throw new IOException(getString(R.string.timeout));
                    }
                    Thread.sleep(100);
                }
                if (stopRequested) {
                    return;
                }
                sender.throwIfFailed();
                if (sender.playerEnabled) {
                    // The stall limit is measured from the later of the start of watching and the
                    // last fetch. If the first fetch comes 5 s in, the receiver has until 30 s
                    // before no_hls is thrown; with no fetch at all, the limit is 25 s.
                    long stalledSince = System.nanoTime();
                    while (!stopRequested && failure == null) {
                        sender.throwIfFailed();
                        long lastFetch = localHlsServer.lastPrefixedFetch.get();
                        statusText = "AirPlay HLS · " + intent.getStringExtra("name")
                                + (lastFetch == 0L ? " …" : "");
                        if (System.nanoTime() - Math.max(lastFetch, stalledSince)
                                > 25_000_000_000L) {
                            throw new IOException(getString(R.string.no_hls));
                        }
                        Thread.sleep(200);
                    }
                    if (failure != null) {
                        throw failure;
                    }
                    return;
                }
                // Audio is sent only if the caller asked for it and the receiver session reports
                // audio support; when they differ, the status text gets the video-only note.
                boolean hasAudio = withAudio && sender.session.hasAudio();
                boolean isHevc = sender.session.usesHEVC();
                String mirrorStatus = "AirPlay · " + (isHevc ? "H.265" : "H.264")
                        + (isHevc ? "" : " (" + getString(R.string.no_hevc) + ")")
                        + " · " + intent.getStringExtra("name");
                video = new CaptureSession(projection, sender,
                        new CastErrorHandler(this, 1));
                // The license lease is taken just before mirroring starts; the finally block
                // always releases it.
                license.ensureLicensed();
                video.startEncoding(height, fps, hasAudio);
                // Capture must deliver a frame within 8 s and still be running, or the session
                // fails with no_frames.
                if (!video.firstFrameLatch.await(8, TimeUnit.SECONDS) || !video.running) {
                    throw new IOException(getString(R.string.no_frames));
                }
                statusText = mirrorStatus
                        + (withAudio && !hasAudio ? " · " + getString(R.string.video_only) : "");
                while (!stopRequested && failure == null) {
                    sender.throwIfFailed();
                    Thread.sleep(150);
                }
                if (failure != null) {
                    throw failure;
                }
                return;
            }

            boolean isCast = intent.hasExtra("castHost");
            // direct (default true) is forced off for Google Cast, so H.265 and the direct stream
            // are only ever used with DLNA renderers.
            boolean direct = !isCast && intent.getBooleanExtra("direct", true);
            URL launchUrl;
            if (isCast) {
                // For Google Cast this URL (default port 8009) is only used to build the
                // DlnaDevice, so the local and remote addresses can be found.
                launchUrl = new URL("http", intent.getStringExtra("castHost"),
                        intent.getIntExtra("port", 8009), "/");
                statusText = "Google Cast · " + getString(R.string.connecting,
                        intent.getStringExtra("name"));
                localCastSender = new CastSender(new ServiceActiveSupplier(this));
                // The root certificates come from a raw resource found by name, and the
                // try-with-resources closes that stream once connect returns.
                int pemRes = getResources().getIdentifier("cast_roots", "raw", getPackageName());
                try (InputStream pem = getResources().openRawResource(pemRes)) {
                    localCastSender.connect(intent.getStringExtra("castHost"),
                            intent.getIntExtra("port", 8009), pem);
                }
            } else {
                // A browser target must be a site-local IPv4 address. Anything else, such as an
                // IPv6 or a public address, fails with local_ip before the server starts.
                if (!direct && intent.hasExtra("browserIp")) {
                    InetAddress address = InetAddress.getByName(
                            intent.getStringExtra("browserIp"));
                    if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) {
                        throw new IOException(getString(R.string.local_ip));
                    }
                    launchUrl = new URL("http", address.getHostAddress(), "/");
                } else {
                    launchUrl = new URL(intent.getStringExtra("control"));
                }
            }
            String deviceName = intent.getStringExtra("name");
            renderer = new DlnaDevice(deviceName, "", launchUrl,
                    intent.getStringExtra("type"));
            if (intent.getStringExtra("cm") != null) {
                renderer.connectionUrl = new URL(intent.getStringExtra("cm"));
                renderer.connectionType = intent.getStringExtra("cmType");
            }
            // This model gets the stream at half scale and always as H.265.
            boolean x800u = direct
                    && "QE50Q67TAUXRU".equalsIgnoreCase(intent.getStringExtra("model"));
            // H.265 needs a direct stream, plus either the special-cased model or a renderer that
            // reports HEVC support.
            boolean useH265 = direct && (x800u || renderer.supportsHevc());
            // The first flag string, which adds a profile field, is used only for H.264 with
            // audio; H.265 or video-only streams get the shorter string.
            String dlnaFlags = withAudio && !useH265
                    ? "DLNA.ORG_PN=AVC_TS_MP_HD_AAC_MULT5_ISO;DLNA.ORG_OP=00;"
                    + "DLNA.ORG_CI=1;DLNA.ORG_FLAGS=8D500000000000000000000000000000"
                    : "DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=8D500000000000000000000000000000";
            Inet4Address localAddress = renderer.localAddress();
            InetAddress remoteAddress = InetAddress.getByName(launchUrl.getHost());
            // The player page and hls.js are loaded into memory once and handed to the HLS server
            // to serve.
            byte[] playerPage = buildPlayerPage();
            byte[] playerJs = readAsset("hls.js");
            localHlsServer = new HlsServer(localAddress, remoteAddress, dlnaFlags, playerPage,
                    playerJs, new ServiceTask(this, license, 1));
            hlsServer = localHlsServer;
            video = new CaptureSession(projection, localHlsServer, withAudio, useH265,
                    new CastErrorHandler(this, 1));
            // DLNA and Cast always encode at 30 fps. The special-cased model gets a 0.5 scale, and
            // others get full scale.
            video.startEncoding(intent.getIntExtra("height", 1080), 30, withAudio, x800u ? 0.5f : 1f);
            if (!video.firstFrameLatch.await(8, TimeUnit.SECONDS) || !video.running) {
                throw new IOException(getString(R.string.wear));
            }
            // Google Cast waits up to 10 s for the playlist, launches it on the receiver, then
            // watches for fetches.
            if (isCast) {
                long deadline = SystemClock.elapsedRealtime() + 10_000;
                while (!localHlsServer.isReady() && !stopRequested && failure == null) {
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        throw new IOException(getString(R.string.cast_hls));
                    }
                    Thread.sleep(100);
                }
                if (stopRequested) {
                    return;
                }
                if (failure != null) {
                    throw failure;
                }
                localCastSender.launch(localHlsServer.getPlaylistUrl());
                statusText = "Google Cast · " + getString(R.string.cast_wait,
                        renderer.friendlyName);
                // The 30 s fetch limit runs from the later of the launch time and the last fetch,
                // as in the AirPlay HLS loop.
                long launchedAt = System.nanoTime();
                while (!stopRequested && failure == null) {
                    localCastSender.pollStatus();
                    long lastFetch = localHlsServer.lastPrefixedFetch.get();
                    if (lastFetch != 0) {
                        statusText = "Google Cast · " + renderer.friendlyName;
                    }
                    if (System.nanoTime() - Math.max(launchedAt, lastFetch) > 30_000_000_000L) {
                        throw new IOException(getString(R.string.no_hls));
                    }
                }
                if (failure != null) {
                    throw failure;
                }
                return;
            }

            // DLNA tries the direct stream first and falls back to the HLS playlist if the
            // renderer never reports PLAYING.
            boolean playing = false;
            if (!stopRequested && direct) {
                statusText = getString(R.string.connecting, deviceName);
                // startDirectStream returns the direct-stream URL, which is later compared against
                // getTsUrl to label the status.
                mediaUrl = localHlsServer.startDirectStream();
                playing = startPlayback(renderer, mediaUrl, dlnaFlags);
                if (!playing && !stopRequested && failure == null) {
                    // The direct stream was refused; fall back to the HLS playlist.
                    stopIfCurrent(renderer, mediaUrl);
                    // The playlist may not exist yet when the direct stream is refused, so this
                    // waits up to 10 s for it; a timeout fails with dlna_list.
                    long deadline = SystemClock.elapsedRealtime() + 10_000;
                    while (!localHlsServer.isReady() && !stopRequested && failure == null) {
                        if (SystemClock.elapsedRealtime() >= deadline) {
                            throw new IOException(getString(R.string.dlna_list));
                        }
                        Thread.sleep(100);
                    }
                    if (stopRequested) {
                        return;
                    }
                    if (failure != null) {
                        throw failure;
                    }
                    mediaUrl = localHlsServer.getPlaylistUrl();
                    playing = startPlayback(renderer, mediaUrl, dlnaFlags);
                }
            }
            // If playback never started, the renderer is stopped if it still holds our URI.
            // mediaUrl is then cleared so the finally block does not stop it again.
            if (!playing && mediaUrl != null) {
                stopIfCurrent(renderer, mediaUrl);
                mediaUrl = null;
            }

            // Built once: a note that direct play failed, when it was tried, then how to open the
            // player page by hand.
            String openTvHint = (direct ? getString(R.string.no_direct) + "\n" : "")
                    + getString(R.string.open_tv, localHlsServer.getBaseUrl() + "/");
            // Time of the last switch or activity. It spaces out stream switches in the playing
            // state and times the 180 s give-up when idle.
            long lastActivity = System.nanoTime();
            while (!stopRequested && failure == null) {
                long now = System.nanoTime();
                // While the renderer is playing, the status is refreshed every 300 ms.
                if (playing) {
                    statusText = mediaUrl.equals(localHlsServer.getTsUrl())
                            ? "DLNA · " + getString(R.string.direct, renderer.friendlyName)
                            : getString(R.string.casting_to, renderer.friendlyName);
                    if (useH265) {
                        statusText = statusText + " · H.265";
                    }
                    // The renderer stopped fetching: switch to the playlist if it is not in use yet.
                    if (now - localHlsServer.lastPrefixedFetch.get() > 10_000_000_000L
                            && now - lastActivity > 10_000_000_000L) {
                        // The switch goes to the playlist only when it is ready and not already
                        // the URI in use. Otherwise playing ends and the loop falls through to the
                        // idle checks.
                        boolean hlsRestored = !mediaUrl.equals(localHlsServer.getPlaylistUrl())
                                && localHlsServer.isReady();
                        stopIfCurrent(renderer, mediaUrl);
                        if (hlsRestored) {
                            mediaUrl = localHlsServer.getPlaylistUrl();
                        } else {
                            mediaUrl = null;
                        }
                        playing = hlsRestored && !stopRequested
                                && startPlayback(renderer, mediaUrl, dlnaFlags);
                        if (!playing && mediaUrl != null) {
                            stopIfCurrent(renderer, mediaUrl);
                            mediaUrl = null;
                        }
                        // Resetting here gives the new URI its own 10 s grace period.
                        lastActivity = System.nanoTime();
                    }
                    Thread.sleep(300);
                    continue;
                }
                // Any HTTP request in the last 15 s, for example from a browser opening the player
                // page, counts as an active viewer and resets the idle timer.
                if (now - localHlsServer.lastRequestTime() < 15_000_000_000L) {
                    statusText = getString(R.string.casting_to, renderer.friendlyName);
                    lastActivity = now;
                    Thread.sleep(300);
                    continue;
                }
                statusText = openTvHint;
                // With no request, the hint is shown for up to 180 s. If the last activity was 100
                // s ago, it keeps waiting; past 180 s the loop ends.
                if (now - lastActivity <= 180_000_000_000L) {
                    Thread.sleep(300);
                    continue;
                }
                // Giving up here is not a failure: failed stays false, so the normal end task gets
                // the tv_failed text and error code 0.
                status = getString(R.string.tv_failed);
                break;
            }
            if (failure != null) {
                throw failure;
            }
        } catch (Exception e) {
            // On a user stop, the error text is skipped; status and errorCode keep their stopped
            // defaults, but the failure task is still posted.
            failed = true;
            if (!stopRequested) {
                // A recorded failure takes precedence over e, since e may only follow from it.
                // Only a LocalizedIOException carries a resource id into errorCode.
                Exception reported = failure != null ? failure : e;
                LocalizedIOException typed = reported instanceof LocalizedIOException
                        ? (LocalizedIOException) reported : null;
                errorCode = typed != null ? typed.resId : 0;
                status = getString(R.string.failed)
                        + (reported.getMessage() != null ? "\n" + reported.getMessage() : "");
            }
        } catch (Throwable t) {
            // Errors rethrown here still go through finally, which posts the failure task with
            // whatever status is set.
            failed = true;
            throw t;
        } finally {
            // Cleanup runs on every exit path, including the early returns after a stop. Senders
            // and the license go first, then capture and projection, then the HTTP server.
            if (localCastSender != null) {
                localCastSender.close();
            }
            license.stop();
            // Clearing the shared field before closing means other threads stop seeing a server
            // that is shutting down.
            hlsServer = null;
            BeamVideoSender oldBeam = activeBeam;
            activeBeam = null;
            if (oldBeam != null) {
                oldBeam.session.disconnect();
            }
            if (video != null) {
                video.close();
            }
            if (projection != null) {
                projection.stop();
            }
            if (localHlsServer != null) {
                localHlsServer.close();
            }
            // mediaUrl is non-null only after the renderer was created, so stopping it here leaves
            // media set by others alone.
            if (mediaUrl != null) {
                stopIfCurrent(renderer, mediaUrl);
            }
            // Both tasks are posted to the main thread; they take the error code and the status
            // text built above.
            if (failed) {
                mainHandler.post(new CastDispatchTask(this, errorCode, status));
            } else {
                mainHandler.post(new CastWorker(this, status, 1));
            }
        }
    }

    /**
     * Sets the transport URI and sends Play at speed 1. It then checks the transport state once a
     * second, up to 20 times, which gives about 20 s to reach PLAYING. An IOException, a stop or a
     * timeout returns false.
     */
    public final boolean startPlayback(DlnaDevice device, String mediaUrl, String dlnaFlags) throws InterruptedException {
        try {
            device.setAvTransportUri(mediaUrl, dlnaFlags);
            // A stop between setting the URI and Play skips Play; the caller later stops the
            // renderer if it kept this URI.
            if (stopRequested) {
                return false;
            }
            device.sendAction("Play", "<Speed>1</Speed>");
            for (int attempt = 0; attempt < 20 && !stopRequested && failure == null; attempt++) {
                if (device.getTransportState().equals("PLAYING")) {
                    return true;
                }
                Thread.sleep(1_000);
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Best effort: the renderer is stopped only if GetMediaInfo shows our XML-escaped URL as its
     * current URI, so its other media is left playing. IOExceptions are ignored.
     */
    public static void stopIfCurrent(DlnaDevice device, String mediaUrl) {
        try {
            String current = device.sendAction("GetMediaInfo", "");
            if (current.contains("<CurrentURI>" + DlnaDevice.escapeXml(mediaUrl) + "</CurrentURI>")) {
                device.sendAction("Stop", "");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Ends a session given the service that ran it. Clearing sessionThread lets a later start
     * intent begin a new session.
     */
    public static void finish(CastService service, int errorCode, String status) {
        service.sessionThread = null;
        statusCode = errorCode;
        // With a non-zero error code the text is left empty, so the code alone carries the result;
        // otherwise the given status text is kept.
        statusText = errorCode != 0 ? "" : status;
        sessionActive = false;
        lastIntent = null;
        // Removes the ongoing notification, then stops the service.
        service.stopForeground(STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Wrapping the base context makes getString in this service use the locale that
        // LocaleHelper supplies.
        super.attachBaseContext(LocaleHelper.wrapWithLocale(base));
    }

    @Override
    public final void onDestroy() {
        // Only signals the running session thread and does not wait for it; runCast cleans up on
        // its own thread.
        if (sessionThread != null) {
            stopRequested = true;
            if (sessionActive) {
                statusText = getString(R.string.stopping);
            }
        }
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final byte[] readAsset(String name) throws IOException {
        // Reads the whole asset into memory in 8 KiB chunks; both streams are closed even on
        // failure.
        try (InputStream in = getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    public final byte[] buildPlayerPage() throws IOException {
        // Page text placeholders get HTML-encoded strings. The script placeholders get
        // JSONObject.quote, which adds the quotes and escapes. The language comes from the first
        // configured locale.
        String page = new String(readAsset("player.html"), StandardCharsets.UTF_8)
                .replace("{{language}}", getResources().getConfiguration().getLocales().get(0).getLanguage())
                .replace("{{title}}", TextUtils.htmlEncode(getString(R.string.app_name)))
                .replace("{{play}}", TextUtils.htmlEncode(getString(R.string.play)))
                .replace("{{connecting}}", JSONObject.quote(getString(R.string.player_connect)))
                .replace("{{interrupted}}", JSONObject.quote(getString(R.string.player_lost)))
                .replace("{{unsupported}}", JSONObject.quote(getString(R.string.player_unsupported)))
                .replace("{{failed}}", JSONObject.quote(getString(R.string.player_failed)));
        return page.getBytes(StandardCharsets.UTF_8);
    }
}
