/*
 * Builds and launches outgoing intents for app-level actions: a feedback email, opening a URL, and
 * rating the app in the store. The feedback subject carries device details from
 * getBracketedDeviceInfo, which wraps getDeviceInfo. That string joins the version name, the
 * compacted model and the OS release. rateApp tries the Play Store handler component first and
 * falls back to openMarket's generic market link. Failures are logged or shown as toasts rather
 * than thrown.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import qrcode.codereader.qrscan.qrreader.codescanner.App;
import qrcode.codereader.qrscan.qrreader.codescanner.R;

public class AppIntents {
    public static String getVersionName() {
        PackageManager packageManager = App.getContext().getPackageManager();
        // If the package lookup fails, this empty default stays, so the result is just "v".
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(App.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e.toString());
        }
        return "v" + versionName;
    }

    private static String getDeviceModel() {
        final String deviceModel = Build.MODEL;
        if (deviceModel != null) {
            // Every whitespace run is removed, so "Pixel 7 Pro" becomes "Pixel7Pro", keeping the
            // model one token in the device info.
            return deviceModel.trim().replaceAll("\\s*", "");
        }
        return "";
    }

    private static String getDeviceInfo() {
        try {
            // Yields e.g. "v1.2 Pixel7Pro 14"; any exception gives an empty string so the email
            // can still be sent.
            return getVersionName() + " " + getDeviceModel() + " " + Build.VERSION.RELEASE;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return "";
    }

    public static void sendFeedbackEmail(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:feedback@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " feedback" + getBracketedDeviceInfo());
            intent.putExtra(Intent.EXTRA_TEXT, "");
            activity.startActivity(intent);
        } catch (Exception e) {
            // Reached e.g. when no app handles mailto, so the user gets a toast instead.
            Logger.error(e.toString());
            ToastUtil.showLongToast(activity.getString(R.string.send_email_to));
        }
    }

    private static void openMarket(Activity activity, boolean isEmui) {
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // Recorded only when startActivity returned without throwing.
            Preferences.putBoolean(PrefKeys.RATED, true);
        } catch (Exception e) {
            ToastUtil.showShortToast(activity.getString(R.string.launch_market_fail));
        }
    }

    private static String getBracketedDeviceInfo() {
        return "(" + getDeviceInfo() + ")";
    }

    public static void openUrl(Activity activity, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.error(e.toString());
            ToastUtil.showLongToast(activity.getString(R.string.unknown_error));
        }
    }

    public static void rateApp(Activity activity, boolean isEMUI) {
        // With no connection the call returns silently, launching and recording nothing.
        if(!ConnectivityChecker.isAvailable(activity)){
            return;
        }
        try {
            // getLaunchIntentForPackage returns null when the store app is absent; the resulting
            // NullPointerException, like a failed start, lands in the catch and falls back to
            // openMarket.
            Intent marketIntent = activity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
            marketIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            marketIntent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(marketIntent);
            Preferences.putBoolean(PrefKeys.RATED, true);
        } catch (Exception e) {
            openMarket(activity, isEMUI);
        }
    }
}
