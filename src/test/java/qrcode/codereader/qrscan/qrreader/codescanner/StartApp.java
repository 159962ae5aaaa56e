package qrcode.codereader.qrscan.qrreader.codescanner;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches MainPageActivity in Robolectric, the app's host here, and
 * prints what its first screen shows. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainPageActivity> controller = Robolectric.buildActivity(MainPageActivity.class).setup();
        MainPageActivity activity = controller.get();
        View page = activity.pageViews.get(0);
        TextView notice = page.findViewById(R.id.txt_notify);
        // The notice rotator's timer shows the first text from its own thread.
        for (int i = 0; i < 100 && notice.length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
        String[] names = {"scan", "history", "settings"};
        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println("pages in the pager: " + activity.viewPager.getAdapter().getCount()
                + ", shown: " + names[activity.viewPager.getCurrentItem()]);
        int[] icons = {R.id.img_0, R.id.img_1, R.id.img_2};
        for (int i = 0; i < 3; i++) {
            ImageView icon = activity.findViewById(icons[i]);
            int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
            System.out.println("tab " + names[i] + ": " + activity.getResources().getResourceEntryName(res));
        }
        System.out.println("notice: " + notice.getText());
        System.out.println("scan line animating: " + (page.findViewById(R.id.scan_line_iv).getAnimation() != null));
        activity.exitRequested = true;
        controller.pause().stop().destroy();
    }
}
