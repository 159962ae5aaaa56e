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

    public void trackHistory() {
        trackedTab = 1;
        if (activity.historyManager != null) {
            activity.historyManager.refresh();
        }
    }

    public void trackSettings() {
        trackedTab = 2;
    }
}
