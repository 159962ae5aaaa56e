/*
 * Maps the scan box from camera container pixels into rotated preview pixels, computing the mapped
 * rectangle once and caching it.
 */
package unnamed;

import android.graphics.Rect;
import android.hardware.Camera;

public class ScanRectMapper {
    Rect frameRect = null;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private Rect scaledRect = null;
    private float scaleX;
    private float scaleY;

    public void updatePreviewSize(Camera.Parameters params) {
        previewWidth = params.getPreviewSize().width;
        previewHeight = params.getPreviewSize().height;
    }

    /**
     * Only the first call takes effect; later rectangles are ignored.
     */
    void setFrameRect(Rect rect, float scaleX, float scaleY) {
        if (frameRect == null) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            frameRect = rect;
        }
    }

    Rect getScaledFrameRect() {
        if (frameRect == null || previewWidth == 0 || previewHeight == 0)
            return null;

        if (scaledRect == null) {
            // Preview height is matched to container width because frames are rotated before
            // decoding; e.g. height 720 over width 1080 gives 0.667, so left 180 maps to 120.
            final double scaleXNew = Math.abs(previewHeight / this.scaleX);
            final double scaleYNew = Math.abs(previewWidth / this.scaleY);
            scaledRect = new Rect(
                    (int) (frameRect.left * scaleXNew),
                    (int) (frameRect.top * scaleYNew),
                    (int) (frameRect.right * scaleXNew),
                    (int) (frameRect.bottom * scaleYNew));
        }
        return scaledRect;
    }
}
