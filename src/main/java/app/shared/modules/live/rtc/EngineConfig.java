package app.shared.modules.live.rtc;

/** The broadcast settings read from the stored preferences. */
public class EngineConfig {
    private int profileIndex;
    private boolean showStats;

    public int getProfileIndex() {
        return profileIndex;
    }

    public void setProfileIndex(int index) {
        profileIndex = index;
    }

    public void setShowStats(boolean show) {
        showStats = show;
    }
}
