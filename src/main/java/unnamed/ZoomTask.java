package unnamed;

import android.os.AsyncTask;

/**
 * Applies a zoom level to the controller's shared parameters and sets them on its camera.
 */
public class ZoomTask extends AsyncTask<Integer, Void, Void> {
    private final CameraController controller;

    public ZoomTask(CameraController controller) {
        this.controller = controller;
    }

    @Override
    protected Void doInBackground(Integer... levels) {
        try {
            if (controller.camera != null) {
                controller.parameters.setZoom(levels[0]);
                controller.camera.setParameters(controller.parameters);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return null;
    }
}
