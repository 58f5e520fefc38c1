/*
 * Callback set for a scan: single results with a callback type, batched results, a local status
 * check with a message, the end of the scan and a failure code.
 */
package com.nortevex.ble.scanner;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Receives the results of NortevexScanManager.startScan.
 */
public interface NortevexScanCallBack {
    void onScanResult(int callbackType, ScanResult result);

    void onBatchScanResults(List<ScanResult> results);

    void checkLocalBleStatus(boolean ok, String msg);

    /** The scan has ended. */
    void stopScan();

    void onScanFailed(int errorCode);
}
