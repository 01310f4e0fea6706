// Stand-in for the RTC engine SDK: an image (watermark) placed on a stream.
package io.agora.rtc.video;

public class AgoraImage {
    public String url;
    public int x, y, width, height;

    public AgoraImage() {
    }
}
