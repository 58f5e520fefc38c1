package examples;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;
import com.nortevex.nortevex_sdk.bean.entity.ScanResultDevice;
import com.nortevex.nortevex_sdk.bean.req.ReqCustody;
import com.nortevex.nortevex_sdk.service.NortevexBleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import ble.scan.BleScanHelper;
import ble.session.OrderRepository;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import standin.EcgMonitor;
import testing.Host;

/**
 * The ECG SDK's start: plays the app against the ECG-monitor stand-in. Run it with
 * {@code mvn -B -ntp test -Dtest=EcgExample}; LIVE_SECONDS (default 20) sets the live phase.
 */
@RunWith(RobolectricTestRunner.class)
public class EcgExample {
    /** Every callback the SDK gave, in order. */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Set by startApp; the monitor and custody are set by connectAndOrder.
     */
    public Application app;
    public EcgMonitor monitor;
    public ReqCustody custody;

    /**
     * Each line is the callback's name, a space and its JSON, which is why tests match lines by
     * prefix and strip the name before parsing.
     */
    private void print(String what, JSONObject json) {
        String line = what + " " + json.toJSONString();
        callbacks.add(line);
        System.out.println("[app] " + line);
    }

    /** The app's start: the SDK's context and callbacks, LitePal, the BLE service. */
    public SdkSession startApp() {
        app = Host.start();
        // The session is a singleton, so every call replaces the callbacks a previous EcgExample
        // set on it.
        SdkSession session = SdkSession.SingletonHolder.instance;
        session.startCallback = json -> print("start", json);
        session.heartRateCallback = json -> print("heartRate", json);
        session.realtimeCallback = json -> print("realtime", json);
        session.disconnectCallback = json -> print("disconnect", json);
        session.endCallback = json -> print("end", json);
        session.progressCallback = json -> print("progress", json);
        session.finishCallback = json -> print("finish", json);
        // the system creating the SDK's service, as Android does on startService
        Robolectric.buildService(NortevexBleService.class).create();
        return session;
    }

    /** Scans, connects the monitor found and creates the order. */
    public void connectAndOrder(SdkSession session) {
        // The monitor is created here, so each connectAndOrder call starts with a new recording.
        monitor = new EcgMonitor("TER012-0042", "C0:FF:EE:00:00:42");
        monitor.advertise();
        List<ScanResult> found = new CopyOnWriteArrayList<>();
        // A one-element array lets the listener, an anonymous class, set the flag the wait below
        // reads.
        boolean[] done = new boolean[1];
        BleScanHelper scan = new BleScanHelper(app);
        scan.listener = new BleScanHelper.ScanListener() {
            public void onDeviceFound(ScanResult result) { }
            public void onScanComplete(List<ScanResult> results) {
                if (results != null) found.addAll(results);
                done[0] = true;
            }
            public void onScanTimeout() { }
        };
        scan.startScan(true);
        Host.runUntil(() -> done[0], 7000);
        // If the scan found nothing, found.get(0) throws here and the remaining steps never run.
        System.out.println("[app] scan found " + found.size() + " monitor(s): " + found.get(0).getScanRecord().getDeviceName());

        NortevexProductManager products = NortevexProductManager.getInstance(app);
        products.connectNortevexBle(found.get(0).getDevice());
        // Waits up to 5 s until the product manager holds a manager for this MAC that reports
        // ready.
        Host.runUntil(() -> {
            NortevexBleManager manager = products.getNortevexBleManagerByMac(monitor.mac);
            return manager != null && manager.isReady();
        }, 5000);
        System.out.println("[app] connected: " + session.isDeviceConnected(monitor.name, monitor.mac));

        custody = new ReqCustody();
        custody.setCustodyNo("C20261216001");
        custody.setDeviceName(monitor.name);
        custody.setDeviceMac(monitor.mac);
        custody.setDeviceSn(monitor.serial);
        custody.setDeviceModel("TER012");
        // For a custody number that already has an order, this returns the stored order rather
        // than a new one.
        OrderData order = session.getOrCreateOrder(custody);
        System.out.println("[app] order " + order.getCustodyNo() + " status " + order.getStatus());
    }

    public void startCollect(SdkSession session) {
        ScanResultDevice device = new ScanResultDevice();
        device.setDeviceName(monitor.name);
        device.setDeviceMac(monitor.mac);
        session.startCollect(device);
        // Waits up to 16 s for any start callback, success or failure; the callers check which it
        // was.
        Host.runUntil(() -> callbacks.stream().anyMatch(c -> c.startsWith("start")), 16000);
    }

    @Test
    public void run() {
        SdkSession session = startApp();
        connectAndOrder(session);
        startCollect(session);
        // A LIVE_SECONDS that is not an integer makes parseInt throw before the live phase.
        int seconds = Integer.parseInt(System.getProperty("LIVE_SECONDS", "20"));
        Host.run(seconds * 1000L);
        System.out.println("[app] device info " + JSONObject.toJSONString(session.getDeviceInfo()));
        endAndRecover(session);
    }

    /** Ends the custody, waits for the recovered recording and compares it with the monitor's. */
    public byte[] endAndRecover(SdkSession session) {
        // getOrCreateOrder returns the existing order for this custody, so this only finds its log
        // path.
        String path = OrderRepository.getInstance().getOrderLogPath(session.getOrCreateOrder(custody));
        session.endCustody(custody);
        // Waits up to 120 s for the finish callback. The file is read whether or not it came, so a
        // timeout shows up as a mismatch.
        Host.runUntil(() -> callbacks.stream().anyMatch(c -> c.startsWith("finish")), 120000);
        byte[] file = read(new File(path));
        byte[] recording = monitor.recording();
        System.out.println("[app] data file " + file.length + " bytes, crc32 " + crc(file)
                + "; monitor's recording " + recording.length + " bytes, crc32 " + crc(recording));
        System.out.println("[app] after the end: custodyState " + session.custodyState + ", connected "
                + monitor.isConnected());
        return file;
    }

    /**
     * A missing or unreadable file gives an empty array instead of an exception.
     */
    public static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * The CRC-32 values are only printed, for comparing the file and the recording at a glance.
     */
    static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }
}
