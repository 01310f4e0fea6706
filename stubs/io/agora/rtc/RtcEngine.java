// Stand-in for the RTC engine SDK: an in-process engine. Channels are a process-wide map;
// no network, no device. Callbacks run in order on one shared background thread.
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtcEngine {
    private static final Object LOCK = new Object();
    private static final Map<String, Map<Integer, RtcEngine>> CHANNELS = new HashMap<>();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rtc-engine-callbacks");
        t.setDaemon(true);
        return t;
    });
    private static int nextUid = 1000;

    private final IRtcEngineEventHandler handler;
    private volatile boolean destroyed;
    private String channel;
    private int uid;
    private final Set<String> publishedUrls = new HashSet<>();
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
            }

            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.txVideoKBitRate = config == null ? 0 : config.bitrate;
            for (RtcEngine other : others) {
                stats.rxVideoKBitRate += other.config == null ? 0 : other.config.bitrate;
            }
            IRtcEngineEventHandler.LocalVideoStats local = new IRtcEngineEventHandler.LocalVideoStats();
            local.sentFrameRate = config == null ? 0 : config.frameRate;
            post(() -> handler.onRtcStats(stats));
            post(() -> handler.onLocalVideoStats(local));
            post(() -> handler.onNetworkQuality(0, 1, 1));
            for (RtcEngine other : others) {
                int otherUid = other.uid;
                IRtcEngineEventHandler.RemoteVideoStats video = new IRtcEngineEventHandler.RemoteVideoStats();
                video.uid = otherUid;
                if (other.config != null) {
                    if (other.config.dimensions != null) {
                        video.width = other.config.dimensions.width;
                        video.height = other.config.dimensions.height;
                    }
                    video.rendererOutputFrameRate = other.config.frameRate;
                }
                IRtcEngineEventHandler.RemoteAudioStats audio = new IRtcEngineEventHandler.RemoteAudioStats();
                audio.uid = otherUid;
                audio.quality = 1;
                post(() -> handler.onRemoteVideoStateChanged(otherUid, 2, 0, 0));
                post(() -> handler.onRemoteVideoStats(video));
                post(() -> handler.onRemoteAudioStats(audio));
            }
            return 0;
        }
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
            publishedUrls.clear();
            int oldUid = uid;
            post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
            for (RtcEngine other : members.values()) {
                if (isBroadcaster()) {
                    other.post(() -> other.handler.onUserOffline(oldUid, 0));
                }
            }
            return 0;
        }
    }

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

    // A null canvas clears the local view.
    public int setupLocalVideo(VideoCanvas canvas) {
        canvases.put(0, canvas);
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
