package unnamed;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import qrcode.codereader.qrscan.qrreader.codescanner.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 9 and 14: the scan page, tabs, camera, live and picture scans, history and results.
 */
public class ScanJobsTest extends AppTestBase {

    @Before
    public void notDueForRating() {
        Preferences.put(PrefKeys.RATED, true);
    }

    private int iconOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsScanPageWithAnimatedLineAndRotatingNotices() throws InterruptedException {
        launch();
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(R.drawable.ic_tab_scan_selected, iconOf(R.id.img_0));
        View page = activity.pageViews.get(0);
        assertNotNull(page.findViewById(R.id.scan_line_iv).getAnimation());

        TextView notice = page.findViewById(R.id.txt_notify);
        String[] texts = {activity.getString(R.string.notify_str1),
                activity.getString(R.string.notify_str2), activity.getString(R.string.notify_str3)};
        await(() -> notice.length() > 0);
        assertEquals(texts[0], notice.getText().toString());

        // A rotator's first tick comes from its timer; the next ones run, as the timer runs them, on
        // another thread: second, third, then back to the first.
        notice.setText("");
        NotifyRotator rotator = new NotifyRotator(activity);
        rotator.start();
        await(() -> notice.length() > 0);
        rotator.stop();
        assertEquals(texts[0], notice.getText().toString());
        for (int tick = 1; tick <= 3; tick++) {
            Thread timer = new Thread(rotator.rotateTask);
            timer.start();
            timer.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(texts[tick % 3], notice.getText().toString());
        }
    }
}
