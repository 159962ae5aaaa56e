/*
 * Turns two-finger pinch gestures on the camera preview surface into stepwise zoom calls on the
 * activity's scan controller, keeping the zoom seek bar in step after each call. A touch listener
 * tracks how many fingers are down and a baseline distance between the first two. Each time the
 * fingers' spread changes enough relative to that baseline, one zoom step fires and the baseline
 * moves to the current spread.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import qrcode.codereader.qrscan.qrreader.codescanner.R;
import qrcode.codereader.qrscan.qrreader.codescanner.activity.MainPageActivity;

/**
 * 捏合缩放触摸事件处理器。
 * 处理双指捏合手势：靠拢拉远画面（zoomOut），张开靠近画面（zoomIn）。
 */
public class ZoomTouchHandler {

    private MainPageActivity activity;
    /**
     * Finger count shared across events: set to 1 on the first down, adjusted per extra finger,
     * and reset to 0 when the last finger lifts.
     */
    int pointerCount = 0;
    float startX = 0, startY = 0;
    float secondX, secondY;
    /**
     * Finger spread at the last zoom step; zero means no baseline has been taken yet.
     */
    float pinchDistance = 0;

    public ZoomTouchHandler(MainPageActivity activity) {
        this.activity = activity;
    }

    public void initTouchListener() {
        SurfaceView surfaceView = activity.findViewById(R.id.surfaceView);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            private float distance(float x1, float y1, float x2, float y2) {
                // Euclidean distance via a square root; for example, points (0,0) and (3,4) give
                // 5.
                return (float) Math.pow((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1), 0.5);
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The masked action drops the pointer index, so a down or up of any extra finger
                // matches the pointer cases.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        pointerCount = 1;
                        pinchDistance = 0;
                        startX = event.getX(0);
                        startY = event.getY(0);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pointerCount++;
                        // Only the second finger resets the baseline; a third finger raises the
                        // count but keeps the current baseline.
                        if (pointerCount == 2) {
                            pinchDistance = 0;
                            secondX = event.getX(1);
                            secondY = event.getY(1);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (pointerCount >= 2) {
                            // Pointer indices 0 and 1 are used, so extra fingers beyond two are
                            // ignored for distance.
                            float x = event.getX(0);
                            float y = event.getY(0);
                            float sec_x = event.getX(1);
                            float sec_y = event.getY(1);
                            float dist = distance(x, y, sec_x, sec_y);
                            // Zero means no baseline yet, so the first two-finger move only
                            // records the distance; ACTION_DOWN clears it for each new gesture,
                            // and a second finger's down for each new pair of fingers.
                            if (pinchDistance == 0) {
                                pinchDistance = dist;
                            } else {
                                // With a baseline of 200, a spread of 235 gives 1.175 and zooms
                                // in, while 170 gives 0.85 and zooms out. Resetting the baseline
                                // after each step means every further step needs another similar
                                // change.
                                double ratio = dist / pinchDistance;
                                if (ratio > 1.15) {
                                    activity.scanController.zoomIn();
                                    activity.syncZoomSeekBar();
                                    pinchDistance = dist;
                                } else if (ratio < 0.87) {
                                    activity.scanController.zoomOut();
                                    activity.syncZoomSeekBar();
                                    pinchDistance = dist;
                                }
                            }
                        } else if (pointerCount == 1) {
                            // 单指滑动：无操作
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        pointerCount--;
                        break;
                    case MotionEvent.ACTION_UP:
                        pointerCount = 0;
                        break;
                }
                // Consuming every event keeps the move and up events coming to this listener.
                return true;
            }
        });
    }
}
