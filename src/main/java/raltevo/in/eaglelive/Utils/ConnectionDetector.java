package raltevo.in.eaglelive.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Written in Java so that Kotlin callers can read isConnectingToInternet both as a property and
 * as a call.
 */
public class ConnectionDetector {

    private final Context context;

    private ConnectionDetector(Context context) {
        // Holds the application context, so a kept instance does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public static ConnectionDetector getInstance(Context context) {
        return new ConnectionDetector(context);
    }

    /**
     * False when the connectivity service or an active network is missing, and while the network
     * is still connecting.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
