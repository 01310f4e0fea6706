/*
 * Maps a user id to a LocalStatsData or a RemoteStatsData in a concurrent map. Entries are created
 * only while stats are enabled, and disabling stats clears all of them.
 */
package app.shared.modules.live.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps one stats entry per user shown in the video grid while stats are enabled. */
public class StatsManager {
    /**
     * qualityToString maps 0 to 6 to these labels by index, so 2 gives "Good". Any other value,
     * such as -1 or 7, gives "Unknown".
     */
    private static final String[] QUALITIES = {"Unknown", "Excellent", "Good", "Poor", "Bad", "Very Bad", "Down"};
    private final Map<Integer, StatsData> dataMap = new ConcurrentHashMap<>();
    private boolean enabled;

    public void enableStats(boolean enable) {
        enabled = enable;
        if (!enable) {
            clearAllData();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addUserStats(int uid, boolean isLocal) {
        if (enabled && !dataMap.containsKey(uid)) {
            dataMap.put(uid, isLocal ? new LocalStatsData() : new RemoteStatsData());
        }
    }

    public void removeUserStats(int uid) {
        dataMap.remove(uid);
    }

    public StatsData getStatsData(int uid) {
        return dataMap.get(uid);
    }

    public String qualityToString(int quality) {
        return quality >= 0 && quality < QUALITIES.length ? QUALITIES[quality] : QUALITIES[0];
    }

    public void clearAllData() {
        dataMap.clear();
    }
}
