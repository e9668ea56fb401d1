// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing of a wake-up test (KDCReader.doWakeupTest): when it started, when each "W" was sent and
 * when each acknowledgement arrived, in System.currentTimeMillis() milliseconds. A test that did
 * not run has start time 0 and empty lists.
 */
public class WakeResult {

    private long startTime;
    private final List<Long> tryTimestamps = new ArrayList<>();
    private final List<Long> ackTimestamps = new ArrayList<>();

    WakeResult() {
    }

    void start() {
        startTime = System.currentTimeMillis();
    }

    void addTryTimestamp() {
        tryTimestamps.add(System.currentTimeMillis());
    }

    void addAckTimestamp() {
        ackTimestamps.add(System.currentTimeMillis());
    }

    public long GetStartTime() {
        return startTime;
    }

    public List<Long> GetTryTimestamps() {
        return new ArrayList<>(tryTimestamps);
    }

    public List<Long> GetAckTimestamps() {
        return new ArrayList<>(ackTimestamps);
    }
}
