/*
 * Keeps the list view on the pager's second page in step with the scans that scanHelper stores.
 * refresh copies them into the adapter's backing list and redraws it. A tap passes the tapped
 * result to the result dialog, and a long press deletes it through scanHelper, then refreshes.
 * Both listeners index the backing list by row position, so that list must stay in the order the
 * rows show.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import qrcode.codereader.qrscan.qrreader.codescanner.R;
import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

/**
 * The history page: saved scans, newest first, each with its date. A tap shows the result dialog;
 * a long press deletes the scan.
 */
public class HistoryList {
    private final MainPageActivity activity;
    /**
     * Backing list the adapter was built on; refresh only refills it in place, so the adapter
     * keeps reading this same list.
     */
    private final List<ScanResult> results = new ArrayList<>();
    private final ArrayAdapter<ScanResult> adapter;

    public HistoryList(MainPageActivity activity) {
        this.activity = activity;
        ListView list = activity.pageViews.get(1).findViewById(R.id.history_list);
        adapter = new ArrayAdapter<ScanResult>(activity, android.R.layout.simple_list_item_2,
                android.R.id.text1, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the two-line row, then both lines are
                // overwritten, since the base would put only toString into text1.
                View row = super.getView(position, convertView, parent);
                ScanResult result = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(result.text);
                ((TextView) row.findViewById(android.R.id.text2)).setText(result.date);
                return row;
            }
        };
        list.setAdapter(adapter);
        // The position indexes results directly, which holds because the rows are drawn from that
        // same list.
        list.setOnItemClickListener((parent, view, position, id) ->
                activity.resultActions.dialogHelper.showResult(results.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Deletion goes to storage first, and the refresh that follows reloads the list from
            // it, so the row disappears.
            activity.scanHelper.deleteResult(results.get(position));
            refresh();
            return true;
        });
        // Fills the list once at construction, so saved scans show before any tab switch refreshes
        // them.
        refresh();
    }

    public void refresh() {
        results.clear();
        results.addAll(activity.scanHelper.getResults());
        adapter.notifyDataSetChanged();
    }
}
