/*
 * Reports whether the device has a connected active network, either for a given context or for the
 * context that App stores.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import qrcode.codereader.qrscan.qrreader.codescanner.App;

public class ConnectivityChecker {
    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both leave info null, which reads
        // as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        // App.getContext stays null until App.onCreate has run, so this needs the application to
        // be created first.
        return isAvailable(App.getContext());
    }
}
