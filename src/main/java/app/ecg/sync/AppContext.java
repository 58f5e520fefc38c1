/*
 * Holds one AppContext, created when InstanceHolder is first loaded.
 */
package app.ecg.sync;

public class AppContext {
    public static class InstanceHolder {
        public static final AppContext instance = new AppContext();
    }
}
