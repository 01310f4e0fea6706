package app.shared.modules.live.util;

import android.content.Context;

import java.io.File;

/** Where the RTC engine writes its log. */
public class FileUtil {
    public static String getLogFilePath(Context context) {
        return new File(context.getFilesDir(), "rtc.log").getAbsolutePath();
    }
}
