/*
 * Ends the link; it completes on the disconnection event, or at once when nothing is connected.
 */
package com.nortevex.ble.core;

public class DisconnectRequest extends TimeoutableRequest {
    DisconnectRequest() {
        super(Type.DISCONNECT);
    }
}
