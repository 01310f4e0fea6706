/*
 * Returns the private "live_video_settings" preferences file; any context reaches the same stored
 * settings.
 */
package app.shared.modules.live.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The live-video settings (pref_profile_index, pref_enable_stats). */
public class PrefManager {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("live_video_settings", Context.MODE_PRIVATE);
    }
}
