/*
 * Reads the service's current order on each run and stops when there is none. Status 2 or 4 sets
 * orderStateFlag to 1. A version check result of -1 ends the run.
 */
package ble.service;

import app.ecg.EcgDataHandler;
import ble.session.VersionChecker;

import com.nortevex.nortevex_sdk.bean.entity.OrderData;
import com.nortevex.nortevex_sdk.service.NortevexBleService;

public class StatusTask implements Runnable {
    private final NortevexBleService service;

    public StatusTask(NortevexBleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            OrderData data = service.getCurrentOrder();
            if (data == null) return;

            if (data.getStatus() == 2 || data.getStatus() == 4) {
                service.orderStateFlag = 1L;
            }

            int checkResult = VersionChecker.VersionCheckerHolder.INSTANCE.checkVersionSupported();
            if (checkResult == -1) return;

            // A result of 1 processes file data; any other value apart from -1 processes the fill
            // queue.
            if (checkResult == 1) {
                EcgDataHandler.InstanceHolder.instance.handleFileData();
            } else {
                EcgDataHandler.InstanceHolder.instance.handleFillQueue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
