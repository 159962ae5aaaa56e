/*
 * Decodes camera preview frames with ZBar on a worker thread, separate from the camera callback.
 * onPreviewFrame places a frame in the single pendingFrame slot, and run loops until the activity
 * asks to exit, taking that frame under frameLock. The frame is rotated by a quarter turn, cut
 * down to the scan box and decoded, and any accepted text goes to the UI thread. The scan box must
 * first be measured by updateScanRect and mapped by scanRectMapper; until both it and the preview
 * size are known, no crop is decoded.
 */
package unnamed;

import android.graphics.Rect;
import android.hardware.Camera;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dtr.zbar.build.ZBarDecoder;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import qrcode.codereader.qrscan.qrreader.codescanner.R;
import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

public class ScanFrameProcessor implements Runnable, Camera.PreviewCallback {
    private MainPageActivity activity;
    private ZBarDecoder decoder = new ZBarDecoder();
    private byte[] pendingFrame = null;
    private Lock frameLock = new ReentrantLock();
public ScanFrameProcessor(MainPageActivity activity) {
        this.activity = activity;

    }

    /**
     * Measures the scan box only once, because it stops as soon as frameRect is set; if the camera
     * container is missing or not laid out yet (width 0), it returns and the next frame tries
     * again.
     */
    private void updateScanRect() {
        if (activity.scanRectMapper.frameRect == null) {
            ImageView codeImageView = activity.pageViews.get(0).findViewById(R.id.scan_rec);//这个view是扫码框

            ConstraintLayout frameView = activity.findViewById(R.id.capcontainer);
            if (frameView == null)
                return;
            if (frameView.getWidth() == 0)
                return;

            int[] pos = new int[2];
            codeImageView.getLocationInWindow(pos);//扫码框的位置，相对于整个屏幕的左上角

            int[] posFrame = new int[2];
            frameView.getLocationInWindow(posFrame);//相机全屏容器的位置，相对于整个屏幕

            // Offsets between the two window positions, e.g. box at (100, 400) and container at
            // (0, 200) give left 100, top 200.
            int left = pos[0] - posFrame[0];//xleft
            int top = pos[1] - posFrame[1];//yTop

            int right = left + codeImageView.getWidth();
            int bottom = top + codeImageView.getHeight();

            Rect rect = new Rect(left, top, right, bottom);//这是扫码框在相机界面的位置

            // The container's width and height go in as scaleX and scaleY; the mapper later
            // divides preview sizes by them.
            activity.scanRectMapper.setFrameRect(rect, frameView.getWidth(), frameView.getHeight());
        }

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!activity.scanController.previewing)
            return;
        updateScanRect();
        // The slot holds one frame, so frames that arrive while an earlier one waits are dropped
        // rather than queued.
        if (pendingFrame == null) {
            frameLock.lock();
            try {
                    pendingFrame = data;
            } finally {
                frameLock.unlock();
            }
        }
    }

    /**
     * 一直检测Preview缓存是否为空，如果为空，则始终占用手机cpu，所以实际应用中，应设置一定间隔时间，具体根据实际情况设置
     */
    @Override
    public void run() {
        // Spins until exitRequested is set and skips work while the preview is stopped.
        while (!activity.exitRequested) {
            if (activity.scanController == null || !activity.scanController.previewing) {
                continue;
            }
            if (pendingFrame != null) {
                frameLock.lock();
                try{
                    decodePendingFrame();
                    // Clearing the slot lets onPreviewFrame accept the next frame; if decoding
                    // throws out of decodePendingFrame, this line is skipped and the same frame is
                    // tried again.
                    pendingFrame = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    frameLock.unlock();
                }
            }
            activity.scanController.autoFocus();
        }
    }

    /**
     * A result is passed on only if it is non-null, non-empty and not a short number; any decoding
     * exception leaves it as "".
     */
    private void decodePendingFrame() {
        String result = "";
        try {
            result = decodeFrame(pendingFrame);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Numeric results of at most five characters are not shown.
        if (result != null &&
                !result.equals("") &&
                !isShortNumber(result)) {
            activity.resumeScanning();
            final String scannedText = result;
            // handleResult runs on the UI thread, posted from this worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.resultActions.handleResult(scannedText);
                }
            });
        }
    }

    /**
     * Example: "12345" is numeric and five long, so it is short; "123456" is not.
     */
    private boolean isShortNumber(String result) {
        if (result == null)
            return false;
        return activity.scanHelper.isNumeric(result) && result.length() <= 5;
    }

    private String decodeFrame(byte[] data) {
        String result = null;

        int width = activity.scanController.previewWidth;
        int height = activity.scanController.previewHeight;

        // Only the first width*height bytes are moved; pixel (x, y) goes to row x, column
        // height-1-y. With width 4 and height 2, (0,0) lands at index 1 and (3,1) at index 6; the
        // remaining bytes stay zero.
        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rotatedData[x * height + height - y - 1] = data[x + y * width];
        }
        // The rotated image is the old height wide and the old width high.
        int tmp = width;
        width = height;
        height = tmp;

        if (decoder != null) {
            try {
                // Null until both the scan box and the preview size are known, in which case
                // nothing is decoded and result stays null.
                Rect rect = activity.scanRectMapper.getScaledFrameRect();
                if (rect != null) {
                    result = decoder.decodeCrop(rotatedData, width, height, rect.left, rect.top, rect.width(), rect.height());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
}
