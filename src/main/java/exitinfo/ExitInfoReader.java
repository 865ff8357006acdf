package exitinfo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

public final class ExitInfoReader {
    /** The app's recorded process exits, newest first (API 30 and up). */
    public static List<ApplicationExitInfo> historicalExits(ActivityManager am, String packageName) {
        return am.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
