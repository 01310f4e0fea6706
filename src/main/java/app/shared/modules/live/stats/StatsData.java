/*
 * Base of the per-user stats that StatsManager keeps. Setters store each value as given, and
 * toString renders them as two lines that the subclasses extend.
 */
package app.shared.modules.live.stats;

/** What the engine reports of one user's video: size, frame rate and network quality. */
public class StatsData {
    private int width;
    private int height;
    private int framerate;
    private String sendQuality;
    private String recvQuality;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    public void setSendQuality(String quality) {
        sendQuality = quality;
    }

    public void setRecvQuality(String quality) {
        recvQuality = quality;
    }

    @Override
    public String toString() {
        // For 640x360 at 15 fps with qualities Good and Poor, this gives "640x360 15fps" followed
        // by "Quality tx/rx: Good/Poor".
        return width + "x" + height + " " + framerate + "fps\nQuality tx/rx: " + sendQuality + "/" + recvQuality;
    }
}
