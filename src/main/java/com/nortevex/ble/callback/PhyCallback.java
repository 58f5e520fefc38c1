/*
 * Receives the transmit and receive PHY after a PHY read or update succeeds.
 */
package com.nortevex.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface PhyCallback {
    void onPhyChanged(BluetoothDevice device, int txPhy, int rxPhy);
}
