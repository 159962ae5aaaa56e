package unnamed;

import android.os.AsyncTask;

/**
 * Turns the torch on (1) or off (0) through the controller; the shared flag follows only when the
 * camera accepted the change.
 */
public class FlashTask extends AsyncTask<Integer, Void, Void> {
    private final CameraController controller;

    public FlashTask(CameraController controller) {
        this.controller = controller;
    }

    @Override
    protected Void doInBackground(Integer... states) {
        boolean on = states[0] == 1;
        if (controller.camera != null && controller.setTorch(on)) {
            CameraController.isTorchOn = on;
        }
        return null;
    }
}
