package app.shared.modules.live;

import io.agora.rtc.video.VideoEncoderConfiguration;

/** The selectable video profiles; the stored profile index picks one of these dimensions. */
public class VideoProfiles {
    public static final VideoEncoderConfiguration.VideoDimensions[] DIMENSIONS = {
            VideoEncoderConfiguration.VD_320x240,
            VideoEncoderConfiguration.VD_480x360,
            VideoEncoderConfiguration.VD_640x360,
            VideoEncoderConfiguration.VD_640x480,
            VideoEncoderConfiguration.VD_960x720,
            VideoEncoderConfiguration.VD_1280x720
    };
}
