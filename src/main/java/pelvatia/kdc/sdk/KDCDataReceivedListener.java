// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Receives data that has no dedicated listener set, on a worker thread.
 */
public interface KDCDataReceivedListener {
    void DataReceived(KDCData data);
}
