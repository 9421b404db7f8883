package raltevo.in.eaglelive.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Written in Java so that Kotlin callers can read isConnectingToInternet both as a property and
 * as a call.
 */
public class ConnectionDetector {

    private static ConnectionDetector instance;
    private final Context context;

    private ConnectionDetector(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectionDetector getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionDetector(context);
        }
        return instance;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
