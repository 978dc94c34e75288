/*
 * Classifies the device's current connection with ConnectivityManager. Each transport check reads
 * the active network's NetworkCapabilities, and the Wi-Fi and cellular checks also fall back to
 * the older per-type NetworkInfo lookup, which counts a connecting network as connected.
 * getNetworkType applies the checks in a fixed priority and, for cellular, maps the NetworkInfo
 * subtype to a generation label. Every check except getNetworkType is static; the lazily created
 * shared instance is needed only to call getNetworkType.
 */
package com.apple.android.music.playback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public final class NetworkUtils {
    public static NetworkUtils instance;

    /**
     * Returns the first matching label in the order WiFi, VPN, Ethernet, then cellular generation,
     * so a network that passes several checks gets the earliest one. An empty string means a null
     * context, no match, an inactive network or an unlisted subtype.
     */
    public String getNetworkType(Context context) {
        if (context != null) {
            if (isWifiConnected(context)) {
                return "WiFi";
            }
            if (isVpnConnected(context)) {
                return "VPN";
            }
            if (isEthernetConnected(context)) {
                return "Ethernet";
            }
            if (isCellularConnected(context)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    // Maps subtype codes to labels exactly as listed. For example, subtype 13
                    // gives 4G and 20 gives 5G, while any unlisted code, such as 0, gives an empty
                    // string.
                    switch (activeNetworkInfo.getSubtype()) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 11:
                            return "2G";
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                            return "3G";
                        case 13:
                            return "4G";
                        case 20:
                            return "5G";
                        default:
                            return "";
                    }
                }
            }
        }
        return "";
    }

    /**
     * Short-circuits in the order Wi-Fi, cellular, VPN, Ethernet and is true as soon as one check
     * reports a connection.
     */
    public static boolean isAnyNetworkAvailable(Context context) {
        return isWifiConnected(context) || isCellularConnected(context) || isVpnConnected(context) || isEthernetConnected(context);
    }

    /**
     * True only when there is an active network whose capabilities report transport 3. A null
     * context, no active network or missing capabilities all give false.
     */
    public static boolean isEthernetConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = null;
        if (activeNetwork != null) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        }
        return networkCapabilities != null && networkCapabilities.hasTransport(3);
    }

    /**
     * True if the active network reports transport 0. Otherwise it falls back to the NetworkInfo
     * lookup for type 0, which does not require that network to be the active one.
     */
    public static boolean isCellularConnected(Context context) {
        boolean isMobileNetworkInfoConnected;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = null;
        if (activeNetwork != null) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        }
        if (networkCapabilities == null || !networkCapabilities.hasTransport(0)) {
            isMobileNetworkInfoConnected = isMobileNetworkInfoConnected(connectivityManager);
        } else {
            isMobileNetworkInfoConnected(connectivityManager);
            isMobileNetworkInfoConnected = true;
        }
        return isMobileNetworkInfoConnected;
    }

    /**
     * Same rules as the Ethernet check, but for transport 4.
     */
    public static boolean isVpnConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = null;
        if (activeNetwork != null) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        }
        return networkCapabilities != null && networkCapabilities.hasTransport(4);
    }

    /**
     * Same shape as the cellular check: the active network reporting transport 1 gives true, and
     * otherwise the NetworkInfo lookup for type 1 decides.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isWifiNetworkInfoConnected;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = null;
        if (activeNetwork != null) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        }
        if (networkCapabilities == null || !networkCapabilities.hasTransport(1)) {
            isWifiNetworkInfoConnected = isWifiNetworkInfoConnected(connectivityManager);
        } else {
            isWifiNetworkInfoConnected(connectivityManager);
            isWifiNetworkInfoConnected = true;
        }
        return isWifiNetworkInfoConnected;
    }

    /**
     * True when the type-1 NetworkInfo exists and is connected or connecting. A missing entry or
     * any exception from the lookup gives false.
     */
    public static boolean isWifiNetworkInfoConnected(ConnectivityManager connectivityManager) {
        try {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(1);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        } catch (Exception e) {
            // A failed lookup counts as not connected.
        }
        return false;
    }

    /**
     * Same as the type-1 lookup, but for NetworkInfo type 0.
     */
    public static boolean isMobileNetworkInfoConnected(ConnectivityManager connectivityManager) {
        try {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(0);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        } catch (Exception e) {
            // A failed lookup counts as not connected.
        }
        return false;
    }


    public NetworkUtils() {
    }

    /**
     * Creates the shared instance on the first call. The synchronized method and the inner block
     * both lock NetworkUtils.class, so concurrent first calls create only one instance.
     */
    public static synchronized NetworkUtils getInstance() {
        NetworkUtils networkUtils;
        synchronized (NetworkUtils.class) {
            if (instance == null) {
                instance = new NetworkUtils();
            }
            networkUtils = instance;
        }
        return networkUtils;
    }
}
