package qrcode.codereader.qrscan.qrreader.codescanner;

import android.app.Application;
import android.content.Context;

/**
 * The application; gives its context to helpers that have none of their own.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
