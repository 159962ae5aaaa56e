package unnamed;

/**
 * Spaces out the rate prompt: due once the given number of days has passed since the time stored
 * under the key. A key never stored is due. When due, now is stored, so the next wait starts here.
 */
public class RateScheduler {
    private static final long DAY_MILLIS = 1000L * 60 * 60 * 24;

    public static boolean isDue(String key, int days) {
        long now = System.currentTimeMillis();
        if (now - Preferences.get(key, 0L) < days * DAY_MILLIS) {
            return false;
        }
        Preferences.put(key, now);
        return true;
    }
}
