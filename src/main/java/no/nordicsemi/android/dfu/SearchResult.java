/*
 * Holds one scan result as an address string and a BluetoothDevice, set independently through
 * setters, with a toString used for logging.
 */
package no.nordicsemi.android.dfu;

import android.bluetooth.BluetoothDevice;

import com.nortevex.ble.core.LogStringBuilder;

/**
 * 扫描返回结果
 */
public class SearchResult {
    /**
     * Nothing here keeps address and device consistent; either may stay null if its setter is
     * never called.
     */
    private String address;
    private BluetoothDevice device;

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return LogStringBuilder.create("SearchResult{address='").append(address).append('\'').append(", device=").append(device).append('}').toString();
    }
}
