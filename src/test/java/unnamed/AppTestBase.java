package unnamed;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainPageActivity in Robolectric as the launcher does, and ends it after each test so that
 * its decoding thread and EventBus registration do not outlive the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String LINK = "https://example.com/scanned";

    protected ActivityController<MainPageActivity> controller;
    protected MainPageActivity activity;

    protected MainPageActivity launch() {
        controller = Robolectric.buildActivity(MainPageActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The next intent the activity started, or null. */
    protected Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Grants the camera permission, then lets the system create the preview surface. */
    protected void openCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.surfaceCreated(activity.surfaceHolder);
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the dialog on screen, or null. */
    static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the dialog on screen; its listener runs through the dialog's handler. */
    static void tap(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes a dialog; its dismiss listener runs through the dialog's handler. */
    static void close(android.app.Dialog dialog) {
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeActivity() {
        if (activity != null) {
            activity.exitRequested = true;
            if (!activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }
}
