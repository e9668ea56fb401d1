// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Receives parsed POS events, on a worker thread.
 */
public interface KPOSDataReceivedListener {
    void POSDataReceived(KPOSData data);
}
