/*
 * Extends StatsData with the local user's channel-wide figures. Each setter stores its value as
 * given, and toString appends these figures after the base text, one line each.
 */
package app.shared.modules.live.stats;

/** The local user's stats: adds the channel-wide bitrates, delay, loss and CPU use. */
public class LocalStatsData extends StatsData {
    private int lastMileDelay;
    private int videoSendBitrate;
    private int videoRecvBitrate;
    private int audioSendBitrate;
    private int audioRecvBitrate;
    private double cpuApp;
    private double cpuTotal;
    private int sendLoss;
    private int recvLoss;

    public void setLastMileDelay(int delay) {
        lastMileDelay = delay;
    }

    public void setVideoSendBitrate(int bitrate) {
        videoSendBitrate = bitrate;
    }

    public void setVideoRecvBitrate(int bitrate) {
        videoRecvBitrate = bitrate;
    }

    public void setAudioSendBitrate(int bitrate) {
        audioSendBitrate = bitrate;
    }

    public void setAudioRecvBitrate(int bitrate) {
        audioRecvBitrate = bitrate;
    }

    public void setCpuApp(double cpu) {
        cpuApp = cpu;
    }

    public void setCpuTotal(double cpu) {
        cpuTotal = cpu;
    }

    public void setSendLoss(int loss) {
        sendLoss = loss;
    }

    public void setRecvLoss(int loss) {
        recvLoss = loss;
    }

    @Override
    public String toString() {
        // Example: delay 40, video 800/0, audio 48/0, CPU 12.5/30.0 and loss 0/1 give the base
        // lines followed by "Last mile delay: 40ms", "Video tx/rx: 800/0kbps", "Audio tx/rx:
        // 48/0kbps", "CPU app/total: 12.5%/30.0%" and "Loss tx/rx: 0%/1%".
        return super.toString() + "\nLast mile delay: " + lastMileDelay + "ms"
                + "\nVideo tx/rx: " + videoSendBitrate + "/" + videoRecvBitrate + "kbps"
                + "\nAudio tx/rx: " + audioSendBitrate + "/" + audioRecvBitrate + "kbps"
                + "\nCPU app/total: " + cpuApp + "%/" + cpuTotal + "%"
                + "\nLoss tx/rx: " + sendLoss + "%/" + recvLoss + "%";
    }
}
