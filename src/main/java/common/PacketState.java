/*
 * Holds the supplement's shared flags and offsets as public volatile fields of one instance,
 * reached through InstanceHolder.instance.
 */
package common;

/**
 * Process-wide state of the data supplement, shared by the BLE, timer and session threads.
 */
public class PacketState {
    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used; volatile makes each single write visible to
         * other threads, but two fields are not updated together as one atomic step.
         */
        public static final PacketState instance = new PacketState();
    }

    /** 0 idle, 1 supplement running, 2 supplement finished. */
    public volatile int state;
    /** Time of the last supplement packet (or of the supplement's start); 0 = none. */
    public volatile long timestamp;
    /** The range the running supplement asked for. */
    public volatile long startOffset;
    public volatile long endOffset;
    /** A multi-packet tap-event download is in progress. */
    public volatile boolean inProgress;
}
