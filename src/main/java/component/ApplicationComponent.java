package component;

import app.ecg.sync.CrcChecker;

/**
 * A component that receives the CRC check's results.
 */
public interface ApplicationComponent extends CrcChecker.CrcCallback {
}
