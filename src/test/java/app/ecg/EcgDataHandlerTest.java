/*
 * Feeds two old-host tap-event packets for custody C2 to the shared EcgDataHandler and checks that
 * the ECG log file C2_0003 holds exactly the event bytes each packet announces, and not any extra
 * bytes behind them. The current device, the stored host system version and order C2 are set up
 * before any packet is sent, and the test pairs that version with the old packet layout.
 */
package app.ecg;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.req.ReqCustody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ble.session.CurrentDevicePrefs;
import ble.session.OrderRepository;
import examples.EcgExample;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class EcgDataHandlerTest {
    private static final String MAC = "AA:BB:CC:00:00:12";

    /** An old host's tap-event packet: A0, 0, 0, E1, 0, 0, 0, count, port 0, type 3, payload. */
    private static byte[] tapEvent(int count, int payload) {
        byte[] packet = new byte[10 + payload];
        packet[0] = (byte) 0xA0;
        packet[3] = (byte) 0xE1;
        packet[7] = (byte) count;
        packet[9] = 3;
        // Payload byte i is count × 16 + i + 1, so count 1 gives 17, 18, … and count 2 gives 33,
        // 34, …, which keeps the two packets apart in the log.
        for (int i = 0; i < payload; i++) packet[10 + i] = (byte) (count * 16 + i + 1);
        return packet;
    }

    @Test
    public void anOldHostsTapEventsAreLoggedWithTheirOwnBytes() {
        Application app = Host.start();
        CurrentDevicePrefs.saveCurrentDevice(MAC, "TER012-0012");
        PreferencesUtils.putString(app, "host_system_version", "1.0.3.10");
        ReqCustody custody = new ReqCustody();
        custody.setCustodyNo("C2");
        custody.setDeviceName("TER012-0012");
        custody.setDeviceMac(MAC);
        SdkSession session = SdkSession.SingletonHolder.instance;
        session.getOrCreateOrder(custody);
        session.custodyNo = "C2";
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);

        // one event of six bytes, with four bytes more behind it
        EcgDataHandler.InstanceHolder.instance.onDataReceived(device, tapEvent(1, 10));
        // two events announced, the first six bytes of them in this packet
        EcgDataHandler.InstanceHolder.instance.onDataReceived(device, tapEvent(2, 6));

        byte[] logged = EcgExample.read(OrderRepository.getInstance().getEcgLogFile("C2_0003"));
        // From the first packet only 17 to 22 are kept, and its trailing bytes 23 to 26 are
        // dropped; the second packet adds all six of its bytes, 33 to 38.
        assertArrayEquals(new byte[]{17, 18, 19, 20, 21, 22, 33, 34, 35, 36, 37, 38}, logged);
    }
}
