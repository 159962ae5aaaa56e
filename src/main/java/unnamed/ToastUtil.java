/*
 * Shows short or long toast messages with the application context, building a new Toast for each
 * call.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import qrcode.codereader.qrscan.qrreader.codescanner.App;

public class ToastUtil {
    private static Toast toast;
    static {
        Handler toastHandler = new Handler();
        Runnable cancelToast = new Runnable() {
            @Override
            public void run() {
                //隐藏吐司
                try {
                    toast.cancel();
                    toast=null;
                } catch (Exception e) {
                    LogUtil.log("ToastUtil", new Object[]{"run方法出现错误："
                            + e.toString()});
                }

            }
        };
    }

    public static void showShortToast(String message) {
        show(App.getContext(), message, Toast.LENGTH_SHORT,
                1500);
    }

    public static void showLongToast(String message) {
        show(App.getContext(), message, Toast.LENGTH_LONG, 3000);
    }
    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG, which sets how long the message stays.
     */
    private static void show(Context context, String message, int duration, int stayMills) {
        Toast.makeText(context, message, duration).show();
    }
}
