/*
 * Runs ECG samples through the FilterUtil algorithm for a given handle, or bypasses it when the
 * IS_OPEN_FILTER preference is off. It also sets the filter's sample rate from the device type of
 * the saved device name. One lazily created instance is shared, and filterEcg serialises its work
 * on that instance.
 */
package ble.session;

import com.nortevex.ble.core.base.NortevexBleManager;
import com.nortevex.ble.utils.PreferencesUtils;
import com.nortevex.ecgalgorithm.FilterUtil;
import com.nortevex.nortevex_sdk.SdkSession;

import ble.device.DeviceTypeUtil;

public class EcgFilter {
    public static EcgFilter instance;

    public int deviceType = -1;

    public static EcgFilter getInstance() {
        if (instance == null) {
            synchronized (EcgFilter.class) {
                if (instance == null) {
                    instance = new EcgFilter();
                }
            }
        }
        return instance;
    }

    public int[] filterEcg(int[] ecgData, int handle) {
        // The flag defaults to true, so filtering is on until it is turned off.
        boolean isOpenFilter = PreferencesUtils.getBoolean(SdkSession.SingletonHolder.instance.context, "IS_OPEN_FILTER", true);
        int[] filteredData;
        synchronized (this) {
            if (isOpenFilter) {
                filteredData = FilterUtil.getInstance().getECGDataCh2(handle, ecgData);
            } else {
                // Bypass output doubles each sample, e.g. [5, 7] becomes [5, 5, 7, 7].
                filteredData = new int[ecgData.length * 2];
                for (int i = 0; i < ecgData.length; i++) {
                    filteredData[i * 2] = ecgData[i];
                    filteredData[i * 2 + 1] = ecgData[i];
                }
                // The raw samples are still passed to the filter, but its result is discarded.
                FilterUtil.getInstance().getECGDataCh2(handle, ecgData);
            }
        }
        return filteredData;
    }

    /** Forgets the device type the filter was set up for. */
    public void reset(int handle) {
        // The handle argument is not used.
        deviceType = -1;
    }

    public void applySampleRate(int handle) {
        int deviceType = DeviceTypeUtil.getDeviceType(PreferencesUtils.getString(SdkSession.SingletonHolder.instance.context, "CURRENT_CONNECT_DEVICE_NAME", ""));
        // Types 2, 3 and 4 all get 125; any other type leaves the rate as it was.
        if (deviceType == 2) {
            FilterUtil.getInstance().setSignalSreq(handle, 125);
        }
        if (deviceType == 3) {
            if (NortevexBleManager.isTer010New) {
                FilterUtil.getInstance().setSignalSreq(handle, 125);
            } else {
                FilterUtil.getInstance().setSignalSreq(handle, 125);
            }
        }
        if (deviceType == 4) {
            FilterUtil.getInstance().setSignalSreq(handle, 125);
        }
    }

}
