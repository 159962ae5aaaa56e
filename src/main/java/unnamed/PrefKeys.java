package unnamed;

/**
 * Keys of the values kept in Preferences.
 */
public class PrefKeys {
    public static final String FIRST_RUN_TIME = "first_run_time";
    public static final String RATE_PROMPT_COUNT = "rate_prompt_count";
    public static final String RATED = "rated";
    public static final String RATE_SCHEDULE = "rate_schedule";
}
