package unnamed;

import android.util.Log;

public class LogUtil {
    /**
     * Logs the parts joined by spaces under the given tag.
     */
    public static void log(String tag, Object[] parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            if (message.length() > 0) {
                message.append(' ');
            }
            message.append(part);
        }
        Log.d(tag, message.toString());
    }
}
