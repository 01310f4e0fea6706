// Stand-in for the RTC engine SDK: layout and encoding of a transcoded live stream.
package io.agora.rtc.live;

import io.agora.rtc.video.AgoraImage;
import java.util.ArrayList;
import java.util.List;

/**
 * This only stores values; added users cannot be read back, unlike with the SDK's getUsers.
 */
public class LiveTranscoding {
    public enum AudioSampleRateType {
        TYPE_32000, TYPE_44100, TYPE_48000
    }

    public enum VideoCodecProfileType {
        BASELINE, MAIN, HIGH
    }

    public static class TranscodingUser {
        public int uid, x, y, width, height, audioChannel;
    }

    public int width, height, videoBitrate, videoFramerate, audioBitrate, audioChannels;
    public AudioSampleRateType audioSampleRate;
    public VideoCodecProfileType videoCodecProfile;
    public AgoraImage watermark;

    private final List<TranscodingUser> users = new ArrayList<>();

    public void addUser(TranscodingUser user) {
        users.add(user);
    }
}
