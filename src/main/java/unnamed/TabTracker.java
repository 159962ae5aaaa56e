package unnamed;

import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

/**
 * Records which tab of the pager is shown: 0 scan, 1 history, 2 settings.
 */
public class TabTracker {
    public int trackedTab = 0;
    private final MainPageActivity activity;

    public TabTracker(MainPageActivity activity) {
        this.activity = activity;
    }

    public void trackScan() {
        trackedTab = 0;
    }

    /**
     * A tap on the tab reports it twice (the page change, then the tap itself): the list is
     * reloaded once, when the history tab comes to be shown.
     */
    public void trackHistory() {
        if (trackedTab != 1 && activity.historyManager != null) {
            activity.historyManager.refresh();
        }
        trackedTab = 1;
    }

    public void trackSettings() {
        trackedTab = 2;
    }
}
