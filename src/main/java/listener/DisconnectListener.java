/*
 * Reacts to the result of a device disconnect on behalf of one SdkSession and logs the outcome to
 * that session.
 */
package listener;

import com.nortevex.ble.core.base.NortevexProductManager;
import com.nortevex.nortevex_sdk.SdkSession;

/**
 * Disconnects the device before endCustody scans and reconnects to it.
 */
public class DisconnectListener implements NortevexProductManager.DisconnectCallback {
    private final SdkSession session;

    public DisconnectListener(SdkSession session) {
        this.session = session;
    }

    @Override
    public void onSucc() {
        // The session's connecting flag is cleared only on success; after a failed disconnect it
        // keeps its value.
        SdkSession.setConnecting(session, false);
        session.log("断开设备，准备重连");
    }

    @Override
    public void onFail() {
        session.log("断开设备失败");
    }
}
