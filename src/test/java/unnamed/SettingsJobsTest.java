/*
 * Robolectric tests drive the launched activity's settings page, its rate dialog, the rate prompt
 * at start, the like question after a first result and the back key, then check switches, started
 * intents, stored preferences, dialogs and toasts. Helpers here seed the four rate-prompt
 * preferences, drop the network, relaunch and tap stars, while launch, closeActivity,
 * latestDialog, dialogText, tap and started come from the base class. Preferences survive a
 * relaunch within a test, so rating and goOffline must run before the launch whose behaviour they
 * set.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import qrcode.codereader.qrscan.qrreader.codescanner.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 to 13: settings, the rate prompt and dialogs, feedback and the back key.
 */
public class SettingsJobsTest extends AppTestBase {
    /**
     * Milliseconds in a day, 86,400,000, used for offsets back or forward from the current time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Ordered to match the rows layout1 to layout4, so index j lines up with the row index and
     * with the kept array.
     */
    private static final int[] SWITCHES = {R.id.sw_sound, R.id.sw_vibrate, R.id.sw_copy, R.id.sw_open};

    private View settings() {
        // The settings page is the third of the activity's page views.
        return activity.pageViews.get(2);
    }

    private boolean isOn(int switchId) {
        return ((Switch) settings().findViewById(switchId)).isChecked();
    }

    private void assertFeedbackMail(Intent mail) {
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject embeds the version shown on the settings page plus the test environment's
        // device model and OS release.
        assertEquals("QR Code Scanner feedback(v1.0 " + Build.MODEL + " " + Build.VERSION.RELEASE + ")",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static void goOffline() {
        // A null active network makes the app see no connection for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    /** Sets what the rate prompt at start looks at. */
    private static void rating(boolean rated, int dismissals, long firstRun, long lastPrompt) {
        // The prompt at start reads these: the rated flag, the count of dismissals, the first-run
        // time and the time of the last prompt.
        Preferences.put(PrefKeys.RATED, rated);
        Preferences.put(PrefKeys.RATE_PROMPT_COUNT, dismissals);
        Preferences.put(PrefKeys.FIRST_RUN_TIME, firstRun);
        Preferences.put(PrefKeys.RATE_SCHEDULE, lastPrompt);
    }

    private boolean rateDialogShownHalfASecondAfterStart() {
        // Advancing the main looper by 500 ms lets a delayed show of the prompt run; the result is
        // true only when the latest dialog holds the rate message.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return activity.getString(R.string.rate_us_msg).equals(dialogText());
    }

    private void relaunch() {
        closeActivity();
        launch();
    }

    /** Opens the settings page's rate dialog and taps the given star. */
    private AlertDialog rateWithStars(int star) {
        settings().findViewById(R.id.rate_group).performClick();
        AlertDialog dialog = latestDialog();
        dialog.findViewById(star).performClick();
        return dialog;
    }

    @Test
    public void switchRowsToggleTheirSwitchAndTheStateIsKeptAndFollowedAfterARestart() {
        launch();
        int[] rows = {R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4};
        // All switches start on and each row click turns its own switch off, so after row i the
        // switches up to i are off and later ones on: after i = 1 the expected pattern is off,
        // off, on, on.
        for (int i = 0; i < 4; i++) {
            settings().findViewById(rows[i]).performClick();
            for (int j = 0; j < 4; j++) {
                assertEquals(j > i, isOn(SWITCHES[j]));
            }
        }
        // A press on the switch itself.
        Switch sound = settings().findViewById(R.id.sw_sound);
        // Sound is off after the loop, so this click turns it back on, which gives the kept
        // pattern on, off, off, off.
        sound.setPressed(true);
        sound.performClick();

        // A fresh activity must read the switch states back from storage.
        relaunch();
        boolean[] kept = {true, false, false, false};
        for (int j = 0; j < 4; j++) {
            assertEquals(kept[j], isOn(SWITCHES[j]));
        }
        // With copy, vibrate and open-web off, a result is only saved and shown.
        activity.resultActions.handleResult(LINK);
        assertEquals(LINK, dialogText());
        // The result is stored once, with no clipboard copy, no vibration and no started intent.
        assertEquals(1, activity.scanHelper.getResults().size());
        assertFalse(activity.getSystemService(ClipboardManager.class).hasPrimaryClip());
        assertEquals(0, shadowOf(activity.vibrator).getMilliseconds());
        assertNull(started());
    }

    @Test
    public void settingsShowTheVersionAndOpenThePrivacyPolicyAndTheFeedbackMail() {
        launch();
        assertEquals("v1.0", ((TextView) settings().findViewById(R.id.app_version_tv)).getText().toString());
        settings().findViewById(R.id.privacy_policy_group).performClick();
        Intent policy = started();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().endsWith("Privacy%20Policy.html"));
        settings().findViewById(R.id.feedback_group).performClick();
        assertFeedbackMail(started());
    }

    @Test
    public void rateWaitsForAStarAndBelowFiveStarsThanksAndMarksRated() {
        launch();
        settings().findViewById(R.id.rate_group).performClick();
        // The positive button stays unclickable until a star is chosen.
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).isClickable());
        AlertDialog dialog = rateWithStars(R.id.star_iv3);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isClickable());
        int[] stars = {R.id.star_iv1, R.id.star_iv2, R.id.star_iv3, R.id.star_iv4, R.id.star_iv5};
        for (int i = 0; i < 5; i++) {
            ImageView star = dialog.findViewById(stars[i]);
            // Stars up to the tapped one turn yellow: tapping the third gives indices 0 to 2
            // yellow and 3 to 4 plain.
            assertEquals(i < 3 ? R.mipmap.ic_star_yellow : R.mipmap.ic_star,
                    shadowOf(star.getDrawable()).getCreatedFromResId());
        }

        tap(DialogInterface.BUTTON_POSITIVE);
        // Below five stars a progress dialog shows first, and the rated flag is only set once 500
        // ms of looper time pass.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertFalse(Preferences.get(PrefKeys.RATED, false));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(wait.isShowing());
        assertTrue(Preferences.get(PrefKeys.RATED, false));
        assertEquals(activity.getString(R.string.thank_feedback), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiveStarsOpenTheStorePageWhenOnlineOnly() {
        launch();
        rateWithStars(R.id.star_iv5);
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(Preferences.get(PrefKeys.RATED, false));

        // The flag is cleared so that a second, offline attempt can be seen to start nothing and
        // leave it false.
        Preferences.put(PrefKeys.RATED, false);
        goOffline();
        rateWithStars(R.id.star_iv5);
        tap(DialogInterface.BUTTON_POSITIVE);
        assertNull(started());
        assertFalse(Preferences.get(PrefKeys.RATED, false));
    }

    @Test
    public void ratePromptAtStartCountsACancelComesBackAfterFifteenDaysAndAdviceSendsFeedback() {
        long now = System.currentTimeMillis();
        // Not rated, no dismissals, first run three days ago and never prompted: the prompt shows.
        rating(false, 0, now - 3 * DAY, 0);
        launch();
        assertTrue(rateDialogShownHalfASecondAfterStart());
        // Cancelling counts as one dismissal.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, Preferences.get(PrefKeys.RATE_PROMPT_COUNT, 0));

        // A last prompt 15 days back lets the prompt return; its neutral button sends the feedback
        // mail and also marks the app rated.
        Preferences.put(PrefKeys.RATE_SCHEDULE, now - 15 * DAY);
        relaunch();
        assertTrue(rateDialogShownHalfASecondAfterStart());
        tap(DialogInterface.BUTTON_NEUTRAL);
        assertFeedbackMail(started());
        assertTrue(Preferences.get(PrefKeys.RATED, false));
    }

    @Test
    public void ratePromptIsNotShownWhenAnyConditionFails() {
        long now = System.currentTimeMillis();
        // A first-run time in the future is reset to this start, from which no day has passed yet.
        rating(false, 0, now + DAY, 0);
        launch();
        assertFalse(rateDialogShownHalfASecondAfterStart());
        long firstRun = Preferences.get(PrefKeys.FIRST_RUN_TIME, 0L);
        // The stored first-run time must fall between the test's start and now.
        assertTrue(firstRun >= now && firstRun <= System.currentTimeMillis());
        closeActivity();

        // Each case breaks one condition from the passing set: already rated, three dismissals,
        // first run only 71 hours ago (71 * DAY / 24, just short of the three days that pass), a
        // last prompt 14 days ago (one day short of the 15 that pass) and no network.
        Runnable[] cases = {
                () -> rating(true, 0, now - 3 * DAY, 0),
                () -> rating(false, 3, now - 30 * DAY, 0),
                () -> rating(false, 0, now - 71 * DAY / 24, 0),
                () -> rating(false, 1, now - 30 * DAY, now - 14 * DAY),
                () -> {
                    rating(false, 0, now - 3 * DAY, 0);
                    goOffline();
                },
        };
        for (Runnable setUp : cases) {
            setUp.run();
            launch();
            assertFalse(rateDialogShownHalfASecondAfterStart());
            // Closing lets the next launch evaluate the prompt again from the next case's
            // preferences.
            closeActivity();
        }
    }

    @Test
    public void likeQuestionFollowsTheFirstResultOnlyAndLeadsToRatingOrFeedback() {
        launch();
        // The first result opens a result dialog; closing it brings the like question and stores
        // its shown flag, and yes leads on to the rate dialog.
        activity.resultActions.recordResult("some text");
        close(latestDialog());
        assertEquals(activity.getString(R.string.do_you_like_this_app), dialogText());
        assertTrue(Preferences.get("already_showed_if_like_app", false));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.rate_us_msg), dialogText());
        close(latestDialog());

        activity.resultActions.recordResult("later text");
        close(latestDialog());
        // With the flag stored, a later result brings no question after its dialog closes.
        assertNull(dialogText());

        // Posting on the default bus brings the like question again; no leads to the bad-places
        // message, whose positive button opens the feedback mail.
        EventBus.getDefault().post(new RateAppEvent());
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.tell_us_bad_places), dialogText());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertFeedbackMail(started());
    }

    private void pressBack() {
        // Down and up are both sent so the activity sees a whole key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesTheApp() throws InterruptedException {
        launch();
        pressBack();
        assertEquals(activity.getString(R.string.exit_notify), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The wait is real time, 2.1 s past the two-second window, so the next press only shows
        // the toast again.
        Thread.sleep(2100);
        pressBack();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // A third press inside the new window finishes the activity and sets exitRequested.
        pressBack();
        assertTrue(activity.isFinishing());
        assertTrue(activity.exitRequested);
    }
}
