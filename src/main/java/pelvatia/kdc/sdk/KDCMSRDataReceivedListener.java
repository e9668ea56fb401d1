// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Receives magnetic stripe reads, on a worker thread.
 */
public interface KDCMSRDataReceivedListener {
    void MSRDataReceived(KDCData data);
}
