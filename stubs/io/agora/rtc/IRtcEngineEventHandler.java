// Stand-in for the RTC engine SDK: engine event callbacks (all empty, to be overridden).
package io.agora.rtc;

/**
 * Every callback is an empty method to override, as in the SDK, but the nested stats classes hold
 * only a few of the fields that the SDK's versions carry.
 */
public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        public int lastmileDelay, txVideoKBitRate, rxVideoKBitRate, txAudioKBitRate, rxAudioKBitRate;
        public int txPacketLossRate, rxPacketLossRate;
        public double cpuAppUsage, cpuTotalUsage;
    }

    public static class LocalVideoStats {
        public int sentFrameRate;
    }

    public static class RemoteVideoStats {
        public int uid, width, height, rendererOutputFrameRate, delay;
    }

    public static class RemoteAudioStats {
        public int uid, networkTransportDelay, jitterBufferDelay, audioLossRate, quality;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) { }
    public void onLeaveChannel(RtcStats stats) { }
    public void onUserJoined(int uid, int elapsed) { }
    public void onUserOffline(int uid, int reason) { }
    public void onUserMuteVideo(int uid, boolean muted) { }
    public void onLocalVideoStateChanged(int localVideoState, int error) { }
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) { }
    public void onLocalVideoStats(LocalVideoStats stats) { }
    public void onRemoteVideoStats(RemoteVideoStats stats) { }
    public void onRemoteAudioStats(RemoteAudioStats stats) { }
    public void onRtcStats(RtcStats stats) { }
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) { }
    public void onRtmpStreamingStateChanged(String url, int state, int errCode) { }
    public void onStreamInjectedStatus(String url, int uid, int status) { }
    public void onStreamMessage(int uid, int streamId, byte[] data) { }
    public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) { }
}
