/*
 * Stand-in for the maker's ECG algorithm library (com.nortevex.ecgalgorithm), which no registry
 * here serves. It does the work its callers expect: per handle it removes the baseline wander of
 * the samples it is given and smooths them (two channels out, interleaved), and it finds the
 * R peaks in the filtered signal to give the heart rate at the sample rate set for the handle.
 */
package com.nortevex.ecgalgorithm;

import java.util.HashMap;
import java.util.Map;

public class FilterUtil {
    private static final FilterUtil INSTANCE = new FilterUtil();
    private static final int DEFAULT_RATE = 125;
    /** RR intervals averaged for the rate. */
    private static final int RR_COUNT = 8;

    private final Map<Integer, State> states = new HashMap<>();

    public static FilterUtil getInstance() {
        return INSTANCE;
    }

    private static class State {
        int rate = DEFAULT_RATE;
        double baseline = Double.NaN;
        double smoothed;
        double previous;
        double threshold;
        long sampleIndex;
        long lastPeak = -1;
        final long[] intervals = new long[RR_COUNT];
        int intervalCount;
    }

    private State state(int handle) {
        State state = states.get(handle);
        if (state == null) {
            state = new State();
            states.put(handle, state);
        }
        return state;
    }

    public synchronized void setSignalSreq(int handle, int rate) {
        state(handle).rate = rate;
    }

    public synchronized void resetFilter(int handle) {
        states.remove(handle);
    }

    /**
     * Channel 0 of each pair is the signal without its baseline, channel 1 the same signal
     * smoothed.
     */
    public synchronized int[] getECGDataCh2(int handle, int[] ecg) {
        State s = state(handle);
        // baseline: exponential mean with a time constant of about 0.8 s; smoothing: about 40 ms
        double baselineAlpha = 1.0 / (0.8 * s.rate);
        double smoothAlpha = Math.min(1.0, 1.0 / (0.04 * s.rate));
        int[] out = new int[ecg.length * 2];
        for (int i = 0; i < ecg.length; i++) {
            if (Double.isNaN(s.baseline)) s.baseline = ecg[i];
            s.baseline += baselineAlpha * (ecg[i] - s.baseline);
            double value = ecg[i] - s.baseline;
            s.smoothed += smoothAlpha * (value - s.smoothed);
            out[i * 2] = (int) Math.round(value);
            out[i * 2 + 1] = (int) Math.round(s.smoothed);
            detectPeak(s, s.smoothed);
        }
        return out;
    }

    /**
     * An R peak is the top of a rise above the adaptive threshold, at least 250 ms after the
     * previous one.
     */
    private void detectPeak(State s, double value) {
        s.threshold = Math.max(s.threshold * (1 - 1.0 / (2.0 * s.rate)), 0);
        boolean falling = value < s.previous;
        long index = s.sampleIndex++;
        if (falling && s.previous > s.threshold && s.previous > 0) {
            long peak = index - 1;
            if (s.lastPeak < 0 || peak - s.lastPeak >= s.rate / 4) {
                if (s.lastPeak >= 0) {
                    System.arraycopy(s.intervals, 0, s.intervals, 1, RR_COUNT - 1);
                    s.intervals[0] = peak - s.lastPeak;
                    s.intervalCount = Math.min(s.intervalCount + 1, RR_COUNT);
                }
                s.lastPeak = peak;
                s.threshold = 0.6 * s.previous;
            }
        }
        s.previous = value;
    }

    /** Beats per minute, or -1 while fewer than two R peaks have been seen. */
    public synchronized int getHeartRate(int handle) {
        State s = states.get(handle);
        if (s == null || s.intervalCount == 0) return -1;
        long sum = 0;
        for (int i = 0; i < s.intervalCount; i++) sum += s.intervals[i];
        return (int) Math.round(60.0 * s.rate * s.intervalCount / sum);
    }
}
