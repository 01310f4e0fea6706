/*
 * Extends StatsData with a remote user's video delay, audio delay, jitter, loss and audio quality.
 * toString adds three lines after the base text.
 */
package app.shared.modules.live.stats;

/** A remote user's stats: adds video delay and the audio network figures. */
public class RemoteStatsData extends StatsData {
    private int videoDelay;
    private int audioNetDelay;
    private int audioNetJitter;
    private int audioLoss;
    private String audioQuality;

    public void setVideoDelay(int delay) {
        videoDelay = delay;
    }

    public void setAudioNetDelay(int delay) {
        audioNetDelay = delay;
    }

    public void setAudioNetJitter(int jitter) {
        audioNetJitter = jitter;
    }

    public void setAudioLoss(int loss) {
        audioLoss = loss;
    }

    public void setAudioQuality(String quality) {
        audioQuality = quality;
    }

    @Override
    public String toString() {
        // Fields that were never set print as 0, and an unset quality prints as "null", because
        // string concatenation writes null that way.
        return super.toString() + "\nVideo delay: " + videoDelay + "ms"
                + "\nAudio delay/jitter: " + audioNetDelay + "/" + audioNetJitter + "ms"
                + "\nAudio loss: " + audioLoss + "%, quality: " + audioQuality;
    }
}
