/*
 * Maps the device's active connection to one of the network type codes listed below. It asks the
 * ConnectivityManager for the active network and its transport type, and for mobile networks it
 * also looks at the radio subtype.
 */
package com.apple.android.music.playback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network type codes the bandwidth estimator keys its initial estimates on: 0 unknown, 1 offline,
 * 2 Wi-Fi, 3 2G, 4 3G, 5 4G, 7 Ethernet, 8 other, 9 5G.
 */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the type cannot be known, so the result is 0.
        if (manager == null) return 0;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline (1).
        if (info == null || !info.isConnected()) return 1;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_ETHERNET:
                return 7;
            case ConnectivityManager.TYPE_MOBILE:
                // GPRS, EDGE, CDMA and 1xRTT count as 2G, LTE as 4G and NR as 5G; every other
                // subtype, unknown ones included, falls through to 3G (4).
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 5;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return 9;
                    default:
                        return 4;
                }
            // Any transport not matched above, for example Bluetooth or VPN, gives 8.
            default:
                return 8;
        }
    }
}
