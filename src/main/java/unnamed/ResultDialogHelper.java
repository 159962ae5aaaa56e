package unnamed;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

import qrcode.codereader.qrscan.qrreader.codescanner.R;

/**
 * The result dialog: the text, share, open for a link, and cancel. Closing it lets the live scan
 * go on; the first close asks once whether the user likes the app.
 */
public class ResultDialogHelper {
    private final ResultActions actions;

    public ResultDialogHelper(ResultActions actions) {
        this.actions = actions;
    }

    public void showResult(ScanResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(actions.activity);
        builder.setMessage(result.text);
        builder.setPositiveButton(R.string.share, (dialog, which) -> actions.shareText(result.text));
        if (result.type == ContentType.URI) {
            builder.setNeutralButton(R.string.open,
                    (dialog, which) -> actions.openLink(actions.activity, result.text));
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.setOnDismissListener(dialog -> {
            CameraController controller = actions.activity.scanController;
            if (controller != null && controller.camera != null) {
                controller.previewing = true;
            }
            if (!Preferences.get("already_showed_if_like_app", false)) {
                EventBus.getDefault().post(new RateAppEvent());
            }
        });
        builder.show();
    }
}
