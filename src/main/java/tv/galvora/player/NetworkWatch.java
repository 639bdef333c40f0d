/*
 * Reports whether the device has an internet-capable active network, relays connectivity changes
 * to a caller's Runnable on the main thread, and labels the current transport. An instance holds
 * at most one registered callback: start registers it, and stop unregisters it and drops pending
 * posts from the shared main-thread handler, so each start should be paired with a stop. The
 * static kind method needs no instance.
 */
package tv.galvora.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class NetworkWatch {
    private final ConnectivityManager manager;
    /**
     * Posting through the main looper runs the caller's Runnable on the UI thread instead of the
     * callback thread; stop clears this handler's queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a registration is live; start checks it to ignore repeat calls, and stop
     * uses it to know what to unregister.
     */
    private ConnectivityManager.NetworkCallback callback;

    NetworkWatch(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    boolean available() {
        // Without a connectivity service the state cannot be read, so the check reports online.
        if (manager == null) return true;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return network != null && capabilities != null &&
               capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    void start(Runnable changed) {
        // A second start returns here and keeps the first Runnable, so the callback is never
        // registered twice.
        if (manager == null || callback != null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            // All three events post the same Runnable with no arguments, so it must re-query
            // available() or kind() itself.
            @Override public void onAvailable(Network network) { main.post(changed); }
            @Override public void onLost(Network network) { main.post(changed); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                main.post(changed);
            }
        };
        try {
            // API 24 and later follow the system default network; older releases watch any network
            // with internet capability.
            if (Build.VERSION.SDK_INT >= 24) {
                manager.registerDefaultNetworkCallback(callback);
            } else {
                manager.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .build(),
                        callback);
            }
        } catch (RuntimeException ignored) {
            // Resetting after a failed registration lets a later start retry and leaves stop
            // nothing to unregister.
            callback = null;
        }
    }

    void stop() {
        if (callback != null && manager != null) {
            try { manager.unregisterNetworkCallback(callback); }
            catch (RuntimeException ignored) { }
        }
        callback = null;
        main.removeCallbacksAndMessages(null);
    }

    static String kind(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return "unknown";
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) return "offline";
        // Order decides ties: a VPN over Wi-Fi reports "vpn", and Wi-Fi wins over cellular when
        // both transports are set.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }
}
