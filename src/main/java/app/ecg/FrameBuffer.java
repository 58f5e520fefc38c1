/*
 * Collects signed 16-bit samples from three frame streams into per-lead queues and serves
 * fixed-size blocks of the first lead to a reader. Each appendSeqN picks a lead and calls one
 * synchronized append, which pads sequence gaps with zeros. pollSamples drains lead 0 under the
 * same lock, so writers and the reader may be on different threads.
 */
package app.ecg;

import java.util.ArrayDeque;

/**
 * The samples of the realtime 55-frames, per lead (status 8, 9 and 10), in arrival order. A
 * sequence jump is filled with zeros so that the samples keep their timing. pollSamples hands
 * out the lead-1 (MII) samples.
 */
public class FrameBuffer {
    /** The longest gap that is filled, in samples. */
    private static final int MAX_GAP = 1000;
    private static FrameBuffer instance;

    /**
     * Index 0 serves appendSeq8 and pollSamples; indexes 1 and 2 serve the other two streams.
     */
    private final Lead[] leads = {new Lead(), new Lead(), new Lead()};

    public static synchronized FrameBuffer getInstance() {
        if (instance == null) instance = new FrameBuffer();
        return instance;
    }

    /** A block of samples. */
    public static class ApplicationComponent {
        public int[] samples;
    }

    private static class Lead {
        final ArrayDeque<Integer> samples = new ArrayDeque<>();
        /**
         * This is the sample number expected next. It stays -1 until the first frame, so the first
         * frame never gets padding.
         */
        int nextSeq = -1;
    }

    public void appendSeq8(int seq, boolean leadOff, int headerLength, byte[] frame) {
        append(leads[0], seq, headerLength, frame);
    }

    public void appendSeq9(int seq, boolean leadOff, int headerLength, byte[] frame) {
        append(leads[1], seq, headerLength, frame);
    }

    public void appendSeq10(int seq, boolean leadOff, int headerLength, byte[] frame) {
        append(leads[2], seq, headerLength, frame);
    }

    private synchronized void append(Lead lead, int seq, int headerLength, byte[] frame) {
        int count = (frame.length - headerLength) / 2;
        // seq counts samples: with nextSeq 100 and a frame at seq 104, four zeros are added first.
        // A repeated or earlier seq, or a jump over MAX_GAP, adds no padding.
        if (lead.nextSeq >= 0 && seq > lead.nextSeq && seq - lead.nextSeq <= MAX_GAP) {
            for (int i = lead.nextSeq; i < seq; i++) lead.samples.add(0);
        }
        for (int i = 0; i < count; i++) {
            int offset = headerLength + i * 2;
            // The samples are big-endian pairs after the header, cast through short to keep the
            // sign: bytes FF 38 give -200. The division above drops an odd trailing byte.
            lead.samples.add((int) (short) (((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF)));
        }
        lead.nextSeq = seq + count;
    }

    /** The next count lead-1 samples, or null while fewer are buffered. */
    public synchronized ApplicationComponent pollSamples(int count) {
        ArrayDeque<Integer> samples = leads[0].samples;
        if (samples.size() < count) return null;
        ApplicationComponent block = new ApplicationComponent();
        block.samples = new int[count];
        for (int i = 0; i < count; i++) block.samples[i] = samples.poll();
        return block;
    }
}
