/*
 * Checked exception with no fields or message of its own; only its type carries meaning.
 */
package com.nortevex.ble.exception;

public class DeviceDisconnectedException extends Exception {
}
