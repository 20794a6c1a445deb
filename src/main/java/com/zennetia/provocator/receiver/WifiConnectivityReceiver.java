/*
 * Records Wi-Fi state through DataController on each broadcast, whatever its action. It stores
 * whether Wi-Fi is enabled and, when enabled with connection info, a signal strength for the
 * connected access point. Strength is stored only if that access point's BSSID appears in the
 * latest scan results.
 */
package com.zennetia.provocator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zennetia.provocator.util.DataController;

import java.util.List;

/**
 * This class is responsible to handle WI-FI state changes from android system.
 */
public final class WifiConnectivityReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Any state other than enabled, including enabling or unknown, is stored as disabled.
        if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            DataController.updateWifiEnabled(context, true);
            final WifiInfo connectionInfo = wifi.getConnectionInfo();
            if (connectionInfo != null) {
                final List<ScanResult> scanResults = wifi.getScanResults();
                if (scanResults != null) {
                    for (final ScanResult scanResult : scanResults) {
                        // Matching by BSSID ties the strength to the connected access point; if
                        // none match, the stored strength is left as it was.
                        if (scanResult.BSSID.equals(connectionInfo.getBSSID())) {
                            // The RSSI comes from the connection rather than the scan result,
                            // mapped onto levels 0 to 99.
                            final int strength = WifiManager.calculateSignalLevel(
                                    connectionInfo.getRssi(), 100);
                            DataController.updateWifiStrength(context, strength);
                            // handle only the first matching network
                            break;
                        }
                    }
                }
            }
        } else {
            DataController.updateWifiEnabled(context, false);
        }
    }
}
