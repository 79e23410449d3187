package com.mivorio.dev230101.app308857;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers from the device's connectivity whether the network can be used
 */
final class NetworkChecker {

    /**
     * The application context, set by AudioCacheService when it is created
     */
    static Context context;

    private NetworkChecker() {
    }

    /**
     * @return whether the active network is connected
     */
    static boolean isConnected() {
        final NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    /**
     * @return whether the active network is connected and Data Saver does not restrict this app
     */
    static boolean isAllowed() {
        boolean result = isConnected();
        // The Data Saver check exists only from Android N, so earlier versions answer from
        // connectivity alone. Only the ENABLED status blocks; whitelisted or disabled passes.
        if (result && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            result = getConnectivityManager().getRestrictBackgroundStatus()
                    != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return result;
    }

    private static ConnectivityManager getConnectivityManager() {
        // Throws NullPointerException if called before context is set.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
