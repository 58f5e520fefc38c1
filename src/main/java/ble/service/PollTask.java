/*
 * Runs on each poll and uses the service's shared tickCount as a counter. Every 10th tick runs the
 * periodic check, and every 5th tick reads the current order; tick 0 does both. The counter is
 * incremented outside the try, so a failing tick still advances it.
 */
package ble.service;

import ble.session.OrderRepository;

import com.nortevex.nortevex_sdk.bean.entity.OrderData;
import com.nortevex.nortevex_sdk.service.NortevexBleService;

public class PollTask implements Runnable {
    private final NortevexBleService service;

    public PollTask(NortevexBleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // 每10次执行一次检查
            if (service.tickCount % 10 == 0) {
                service.runPeriodicCheck();
            }

            // 每5次读取当前订单
            if (service.tickCount % 5 == 0) {
                OrderData currentOrder = OrderRepository.getInstance().getCurOrderData();
                if (currentOrder != null && currentOrder.getStatus() == 3) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        service.tickCount++;
    }
}
