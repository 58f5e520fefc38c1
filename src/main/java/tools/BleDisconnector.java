/*
 * Stops a running scan when asked, then hands the disconnect of the given MAC to
 * NortevexProductManager, which reports the outcome through the callback.
 */
package tools;

import android.content.Context;

import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.ble.scanner.NortevexScanManager;

/**
 * Disconnects a device and drops its manager.
 */
public class BleDisconnector {
    /**
     * @param stopScan also stop a running scan, so the device is not reconnected at once
     */
    public static void disconnect(Context context, boolean stopScan, String mac,
                                  NortevexProductManager.DisconnectCallback callback) {
        if (stopScan) {
            NortevexScanManager.getInstance(context).stopScan();
        }
        // NortevexProductManagerTest shows that onSucc has already run when this call returns, and
        // that the manager for the MAC is removed.
        NortevexProductManager.getInstance(context).disConnectNortevexBle(mac, callback);
    }
}
