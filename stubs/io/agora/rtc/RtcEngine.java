// Stand-in for the RTC engine SDK: an in-process engine. Channels are a process-wide map;
// no network, no device. Callbacks run in order on one shared background thread; while in a
// channel each engine reports a round of stats every 2 s.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * create ignores the context and app id and never fails, whereas the SDK needs a valid app id and
 * throws when it cannot initialise. Elapsed times in callbacks are always 0 here, not measured
 * milliseconds.
 */
public class RtcEngine {
    private static final Object LOCK = new Object();
    private static final Map<String, Map<Integer, RtcEngine>> CHANNELS = new HashMap<>();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    private static final long STATS_PERIOD_MS = 2000;
    private static final ScheduledExecutorService CALLBACKS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rtc-engine-callbacks");
        t.setDaemon(true);
        return t;
    });
    private static int nextUid = 1000;

    private final IRtcEngineEventHandler handler;
    private volatile boolean destroyed;
    private String channel;
    private ScheduledFuture<?> statsRounds;
    private int uid;
    private final Set<String> publishedUrls = new HashSet<>();
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> canvases = new HashMap<>();
    private VideoEncoderConfiguration config;
    private LiveTranscoding transcoding;
    private boolean videoEnabled, audioEnabled = true, localAudioMuted;
    private int channelProfile, clientRole;
    private String logFile;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        synchronized (LOCK) {
            RtcEngine engine = new RtcEngine(handler);
            ENGINES.add(engine);
            return engine;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Engines still in a channel stay alive and registered here, while the SDK's destroy releases
     * the engine whatever its state.
     */
    public static void destroy() {
        synchronized (LOCK) {
            for (RtcEngine engine : new ArrayList<>(ENGINES)) {
                if (engine.channel == null) {
                    engine.destroyed = true;
                    ENGINES.remove(engine);
                }
            }
        }
    }

    // Queues a callback for this engine's handler on the shared callback thread; a destroyed
    // engine's queued callbacks are dropped (destroy right after leaving skips onLeaveChannel).
    private void post(Runnable callback) {
        if (!destroyed && handler != null) {
            CALLBACKS.execute(() -> {
                if (!destroyed) {
                    callback.run();
                }
            });
        }
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        synchronized (LOCK) {
            if (destroyed || channel != null) {
                return -1;
            }
            Map<Integer, RtcEngine> members = CHANNELS.computeIfAbsent(channelName, k -> new LinkedHashMap<>());
            // A uid of 0 gets the next free number counting up from 1000 across all channels,
            // where the SDK assigns a random uid.
            if (uid == 0) {
                do {
                    uid = nextUid++;
                } while (members.containsKey(uid));
            } else if (members.containsKey(uid)) {
                return -1;
            }
            int newUid = uid;
            this.channel = channelName;
            this.uid = newUid;
            List<RtcEngine> others = new ArrayList<>();
            for (RtcEngine other : members.values()) {
                if (other.isBroadcaster()) {
                    others.add(other);
                }
                if (isBroadcaster()) {
                    other.post(() -> other.handler.onUserJoined(newUid, 0));
                }
            }
            members.put(newUid, this);
            post(() -> handler.onJoinChannelSuccess(channelName, newUid, 0));
            for (RtcEngine other : others) {
                int otherUid = other.uid;
                post(() -> handler.onUserJoined(otherUid, 0));
                post(() -> handler.onRemoteVideoStateChanged(otherUid, 2, 0, 0));
            }
            statsRounds = CALLBACKS.scheduleAtFixedRate(this::reportStats, 0, STATS_PERIOD_MS, TimeUnit.MILLISECONDS);
            return 0;
        }
    }

    // One round of the stats that the engine reports periodically while in a channel, worked out
    // from the members' encoder settings: the call's totals, the local video, network quality and
    // each other broadcaster's video and audio.
    private void reportStats() {
        List<Runnable> round = new ArrayList<>();
        synchronized (LOCK) {
            if (destroyed || channel == null || handler == null) {
                return;
            }
            // Figures are the configured encoder values, not measurements. A bitrate of
            // STANDARD_BITRATE (0) reports 0 kbps, network quality is fixed, and delay, loss and
            // CPU fields stay 0.
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.txVideoKBitRate = config == null ? 0 : config.bitrate;
            IRtcEngineEventHandler.LocalVideoStats local = new IRtcEngineEventHandler.LocalVideoStats();
            local.sentFrameRate = config == null ? 0 : config.frameRate;
            round.add(() -> handler.onRtcStats(stats));
            round.add(() -> handler.onLocalVideoStats(local));
            round.add(() -> handler.onNetworkQuality(0, 1, 1));
            for (RtcEngine other : CHANNELS.get(channel).values()) {
                if (other == this || !other.isBroadcaster()) {
                    continue;
                }
                stats.rxVideoKBitRate += other.config == null ? 0 : other.config.bitrate;
                IRtcEngineEventHandler.RemoteVideoStats video = new IRtcEngineEventHandler.RemoteVideoStats();
                video.uid = other.uid;
                if (other.config != null) {
                    if (other.config.dimensions != null) {
                        video.width = other.config.dimensions.width;
                        video.height = other.config.dimensions.height;
                    }
                    video.rendererOutputFrameRate = other.config.frameRate;
                }
                IRtcEngineEventHandler.RemoteAudioStats audio = new IRtcEngineEventHandler.RemoteAudioStats();
                audio.uid = other.uid;
                audio.quality = 1;
                round.add(() -> handler.onNetworkQuality(video.uid, 1, 1));
                round.add(() -> handler.onRemoteVideoStats(video));
                round.add(() -> handler.onRemoteAudioStats(audio));
            }
        }
        round.forEach(Runnable::run);
    }

    // In a live-broadcasting channel only broadcasters are seen by the others; audience members
    // (the default role there) are not reported. Other profiles see everyone.
    private boolean isBroadcaster() {
        return channelProfile != Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
                || clientRole == Constants.CLIENT_ROLE_BROADCASTER;
    }

    public int leaveChannel() {
        synchronized (LOCK) {
            if (channel == null) {
                return -1;
            }
            Map<Integer, RtcEngine> members = CHANNELS.get(channel);
            members.remove(uid);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            channel = null;
            statsRounds.cancel(false);
            publishedUrls.clear();
            int oldUid = uid;
            // The stats here are all zeros; the SDK fills in the call's totals.
            post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
            for (RtcEngine other : members.values()) {
                if (isBroadcaster()) {
                    other.post(() -> other.handler.onUserOffline(oldUid, 0));
                }
            }
            return 0;
        }
    }

    /**
     * This only records the flag, where the SDK turns on the video module.
     */
    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public int disableAudio() {
        audioEnabled = false;
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        synchronized (LOCK) {
            this.config = config;
            return 0;
        }
    }

    // A null canvas clears the local view; remote users' views are kept apart, by uid.
    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        canvases.put(canvas.uid, canvas);
        return 0;
    }

    public int startPreview() {
        synchronized (LOCK) {
            post(() -> handler.onLocalVideoStateChanged(1, 0));
            return 0;
        }
    }

    public int stopPreview() {
        synchronized (LOCK) {
            post(() -> handler.onLocalVideoStateChanged(0, 0));
            return 0;
        }
    }

    /**
     * This does nothing here; the SDK switches between front and rear cameras.
     */
    public int switchCamera() {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int setLogFile(String path) {
        logFile = path;
        return 0;
    }

    public int setLiveTranscoding(LiveTranscoding transcoding) {
        this.transcoding = transcoding;
        return 0;
    }

    /**
     * No RTMP push happens and transcodingEnabled is ignored; unlike the SDK, this is accepted
     * before joining a channel.
     */
    public int addPublishStreamUrl(String url, boolean transcodingEnabled) {
        synchronized (LOCK) {
            if (!publishedUrls.add(url)) {
                return -1;
            }
            post(() -> handler.onRtmpStreamingStateChanged(url, 1, 0));
            post(() -> handler.onRtmpStreamingStateChanged(url, 2, 0));
            return 0;
        }
    }

    public int removePublishStreamUrl(String url) {
        synchronized (LOCK) {
            if (!publishedUrls.remove(url)) {
                return -1;
            }
            post(() -> handler.onRtmpStreamingStateChanged(url, 0, 0));
            return 0;
        }
    }
}
