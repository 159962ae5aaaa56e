/*
 * Drives MainPageActivity through AppTestBase and checks what each user action leaves behind:
 * pager page and tab icons, the camera permission request, live and picture scans, zoom and torch,
 * the history list, result dialog actions and the stop/resume cycle. Live scans feed hand-built
 * preview frames to Robolectric's camera. Picture scans register PNG bytes with the shadow content
 * resolver. Work done on other threads is waited for with await or by idling the main looper.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import qrcode.codereader.qrscan.qrreader.codescanner.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 9 and 14: the scan page, tabs, camera, live and picture scans, history and results.
 */
public class ScanJobsTest extends AppTestBase {

    @Before
    public void notDueForRating() {
        // Runs before each test calls launch, so the activity already finds RATED stored as true
        // when it starts.
        Preferences.put(PrefKeys.RATED, true);
    }

    private int iconOf(int id) {
        // Resource id that the tab's drawable was created from, as Robolectric's shadow records
        // it.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private BitMatrix qrCode(String text, int size) throws Exception {
        // Returns a size by size matrix of modules, where true means dark.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    }

    /**
     * A 640x480 preview frame, as Robolectric's camera gives, whose picture, once turned upright as
     * the decoder turns it, holds a QR code of the text inside the scan frame.
     */
    private byte[] frameWithCode(String text) throws Exception {
        Rect rect = activity.scanRectMapper.getScaledFrameRect();
        // The code is square, so it takes the shorter side of the scan rect and fits inside it.
        int size = Math.min(rect.width(), rect.height());
        BitMatrix code = qrCode(text, size);
        int width = 640, height = 480;
        // A YUV 4:2:0-sized buffer: a 640*480 luma plane, then half as many bytes again for
        // chroma, which stay zero; only the luma plane carries the code.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Frame pixel (x, y) maps to upright column height-1-y and row x, each shifted by
                // the scan rect's corner. For example, with left and top both 0, pixel (0, 479)
                // lands on code (0, 0).
                int codeX = height - 1 - y - rect.left, codeY = x - rect.top;
                boolean dark = codeX >= 0 && codeY >= 0 && codeX < size && codeY < size
                        && code.get(codeX, codeY);
                // Dark modules become luma 0 and everything else 255, so the area around the code
                // reads as white.
                frame[x + y * width] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    private void deliver(byte[] frame) {
        // Hands the bytes to the activity's preview callback as if the camera had produced them.
        shadowOf(activity.scanController.camera).invokePreviewCallback(frame);
    }

    /** Sends a first frame, which measures the scan frame, and gives a frame holding the text. */
    private byte[] measuredFrameWithCode(String text) throws Exception {
        // This blank frame carries no code; it only gets the scan rect measured before
        // frameWithCode reads it.
        deliver(new byte[640 * 480 * 3 / 2]);
        return frameWithCode(text);
    }

    /** Keeps the camera sending frames holding the text until its result dialog shows. */
    private void scan(String text) throws Exception {
        byte[] frame = measuredFrameWithCode(text);
        // The frame is delivered again on every poll, and await idles the main looper in between,
        // until the dialog shows exactly this text.
        await(() -> {
            deliver(frame);
            return text.equals(dialogText());
        });
    }

    /** Gives Robolectric's camera a zoom range up to the given level, as a zoom lens has. */
    private static void deviceMaxZoom(int max) {
        Camera camera = Camera.open();
        // The zoom test only works if this value is still seen by the camera the activity opens
        // later, so it must run before launch.
        camera.getParameters().set("max-zoom", max);
        camera.release();
    }

    /**
     * Builds a MotionEvent with one pointer per x, y pair and ids counting up from 0; the
     * remaining arguments leave meta state, buttons, device, edge flags, source and flags at 0,
     * with precision 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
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
        // The first notice is set from a timer thread, so the test polls until it appears.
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
            // Running rotateTask on a fresh thread, joining it and then idling the main looper
            // does what one timer tick does. tick % 3 steps through 1, 2, 0.
            Thread timer = new Thread(rotator.rotateTask);
            timer.start();
            timer.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(texts[tick % 3], notice.getText().toString());
        }
    }

    @Test
    public void tabsShowTheirPageAndSelectOnlyTheirIcon() {
        launch();
        // A tap must move the pager, and both the tracker and the icons must follow the page.
        activity.findViewById(R.id.tab_1).performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(1, activity.tabTracker.trackedTab);
        assertEquals(R.drawable.ic_tab_scan_unselected, iconOf(R.id.img_0));
        assertEquals(R.drawable.ic_tab_history_selected, iconOf(R.id.img_1));
        assertEquals(R.drawable.ic_tab_settings_unselected, iconOf(R.id.img_2));

        // Tapping the tab already shown changes nothing.
        activity.findViewById(R.id.tab_1).performClick();
        assertEquals(R.drawable.ic_tab_history_selected, iconOf(R.id.img_1));

        // A swipe to the settings page.
        activity.viewPager.setCurrentItem(2);
        assertEquals(2, activity.tabTracker.trackedTab);
        assertEquals(R.drawable.ic_tab_history_unselected, iconOf(R.id.img_1));
        assertEquals(R.drawable.ic_tab_settings_selected, iconOf(R.id.img_2));
    }

    @Test
    public void cameraPermissionIsAskedForAndTheCameraOpensOnceGranted() {
        launch();
        activity.surfaceCreated(activity.surfaceHolder);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects the permission request under code 1001, and the preview must not start
        // before the grant.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertFalse(activity.scanController.previewing);

        // The shadow application is granted the permission too, so any check made during the
        // callback also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.scanController.previewing);
    }

    @Test
    public void cameraOpensAtOnceWhenThePermissionIsAlreadyGranted() {
        launch();
        openCamera();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.scanController.previewing);
    }

    @Test
    public void liveScanOfALinkIsSavedCopiedVibratedOpenedAndShown() throws Exception {
        launch();
        openCamera();
        scan(LINK);
        // Index 0 is the newest saved scan.
        assertEquals(LINK, activity.scanHelper.getResults().get(0).text);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A successful scan vibrates for 300 ms, and a link is copied to the clipboard and opened
        // as ACTION_VIEW.
        assertEquals(300, shadowOf(activity.vibrator).getMilliseconds());
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK, opened.getDataString());
    }

    @Test
    public void shortNumbersAreIgnoredAndScanningGoesOnAfterTheDialogCloses() throws Exception {
        launch();
        openCamera();
        byte[] shortNumber = measuredFrameWithCode("12345");
        // 25 frames 20 ms apart give the decoding thread time to act on "12345". The five-digit
        // number must leave no dialog and nothing saved, while "123456" below is accepted.
        for (int i = 0; i < 25; i++) {
            deliver(shortNumber);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(dialogText());
        assertTrue(activity.scanHelper.getResults().isEmpty());

        scan("123456");
        // Closing the dialog lets the live scan go on; without it the second scan would never show
        // its dialog.
        close(latestDialog());
        scan("next code");
        assertEquals(2, activity.scanHelper.getResults().size());
    }

    private Uri picture(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime keeps the URI unique when one test registers two pictures.
        Uri uri = Uri.parse("content://pictures/" + System.nanoTime() + ".png");
        shadowOf(activity.getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private Intent pickPicture() {
        activity.pageViews.get(0).findViewById(R.id.btnscan_photo).performClick();
        // Taps the photo button and returns the pick intent the activity started for a result, so
        // the test can answer it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void aPickedPictureOfACodeIsShown() throws Exception {
        launch();
        Intent pick = pickPicture();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        BitMatrix code = qrCode(LINK, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // One pixel per module, black on white, which matches the decoder's luminance of 0
                // for dark and 255 for light.
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(bitmap)));
        assertEquals(LINK, dialogText());
    }

    @Test
    public void aPictureWithoutACodeSaysSoAndACancelledPickDoesNothing() {
        launch();
        // A cancelled pick must produce no toast and no decode.
        shadowOf(activity).receiveResult(pickPicture(), Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());

        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        shadowOf(activity).receiveResult(pickPicture(), Activity.RESULT_OK, new Intent().setData(picture(blank)));
        // A blank white picture yields no code, so PhotoDecoder shows the no-code toast and no
        // dialog opens.
        assertEquals(activity.getString(R.string.no_code_found), ShadowToast.getTextOfLatestToast());
        assertNull(dialogText());
    }

    @Test
    public void zoomButtonsSeekBarAndPinchChangeTheCameraZoom() {
        // Every expected zoom below matches progress * 30 / 100, truncated.
        deviceMaxZoom(30);
        launch();
        openCamera();
        Camera.Parameters camera = activity.scanController.camera.getParameters();
        View page = activity.pageViews.get(0);
        SeekBar bar = page.findViewById(R.id.seekline);

        page.findViewById(R.id.btnlarge).performClick();
        // One press adds 33 to the progress: 33 * 30 / 100 = 9.9, which gives zoom 9.
        assertEquals(33, bar.getProgress());
        // The zoom is applied off the main thread, so the test polls the camera's parameters.
        await(() -> camera.getZoom() == 9);
        page.findViewById(R.id.btnsmall).performClick();
        // The smaller button takes the same 33 off, back to 0.
        assertEquals(0, bar.getProgress());
        await(() -> camera.getZoom() == 0);

        bar.setProgress(50);
        // 50 * 30 / 100 = 15.
        await(() -> camera.getZoom() == 15);

        View surface = page.findViewById(R.id.surfaceView);
        // The two fingers start 100 px apart.
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100));
        // Spreading them to 114 px is not enough to change the progress.
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 214, 100));
        assertEquals(50, bar.getProgress());
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 216, 100));
        // At 116 px the progress steps up by 33 to 83, and 83 * 30 / 100 = 24.9 gives zoom 24.
        assertEquals(83, bar.getProgress());
        await(() -> camera.getZoom() == 24);
    }

    @Test
    public void lightButtonAndFlashTaskTurnTheTorchOnAndOff() {
        launch();
        openCamera();
        CameraController controller = activity.scanController;
        Camera.Parameters camera = controller.camera.getParameters();
        Button light = activity.pageViews.get(0).findViewById(R.id.btnlight);

        // The button changes the torch at once, so no wait is needed, and its icon follows the
        // state.
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getFlashMode());
        assertEquals(R.mipmap.ic_light_on, background(light));
        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getFlashMode());
        assertEquals(R.mipmap.ic_light_off, background(light));

        // turnOnFlash and turnOffFlash take effect on another thread, so the test polls the flash
        // mode.
        controller.turnOnFlash();
        await(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getFlashMode()));
        controller.turnOffFlash();
        await(() -> Camera.Parameters.FLASH_MODE_OFF.equals(camera.getFlashMode()));
    }

    @Test
    public void historyListsScansNewestFirstShowsOneOnTapAndDeletesOnLongPress() {
        launch();
        // handleResult saves scans without using the camera; showing the history tab then reloads
        // the list.
        activity.resultActions.handleResult("first code");
        activity.resultActions.handleResult("second code");
        activity.findViewById(R.id.tab_1).performClick();
        ListView list = activity.pageViews.get(1).findViewById(R.id.history_list);
        // Lays out the rows, so getChildAt returns real views.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        String[] texts = {"second code", "first code"};
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(texts[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            // Each row's second line is the scan date in the form yyyy-MM-dd HH:mm:ss.
            assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString()
                    .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("first code", dialogText());

        // A long press on row 0, the newest, must delete "second code" from storage and from the
        // list.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        List<ScanResult> saved = activity.scanHelper.getResults();
        assertEquals(1, saved.size());
        assertEquals("first code", saved.get(0).text);
        assertEquals(1, list.getCount());
    }

    @Test
    public void resultDialogSharesTheTextAndOpensALink() {
        launch();
        activity.resultActions.recordResult(LINK);
        tap(DialogInterface.BUTTON_POSITIVE);
        // Share starts a chooser that wraps an ACTION_SEND carrying the text.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(LINK, send.getStringExtra(Intent.EXTRA_TEXT));

        activity.resultActions.recordResult(LINK);
        tap(DialogInterface.BUTTON_NEUTRAL);
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK, opened.getDataString());

        // Plain text has nothing to open.
        activity.resultActions.recordResult("plain text");
        // The builder never adds a neutral button for non-URI results, so that button stays GONE.
        assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void stopReleasesTheCameraAndResetsTorchAndZoomAndResumeReopensIt() {
        launch();
        openCamera();
        View page = activity.pageViews.get(0);
        Button light = page.findViewById(R.id.btnlight);
        SeekBar bar = page.findViewById(R.id.seekline);
        light.performClick();
        bar.setProgress(40);

        // Pausing and stopping must release the camera, stop the preview, clear the torch flag and
        // reset both the light icon and the seek bar.
        controller.pause().stop();
        assertNull(activity.scanController.camera);
        assertFalse(activity.scanController.previewing);
        assertFalse(CameraController.isTorchOn);
        assertEquals(R.mipmap.ic_light_off, background(light));
        assertEquals(0, bar.getProgress());

        // Restarting and resuming must open the camera again and resume the preview.
        controller.restart().resume();
        assertNotNull(activity.scanController.camera);
        assertTrue(activity.scanController.previewing);
    }
}
