package unnamed;

/**
 * EventBus event that asks whether the user likes the app (MainPageActivity.onEvent).
 */
public class RateAppEvent {
}
