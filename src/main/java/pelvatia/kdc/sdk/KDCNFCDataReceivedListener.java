// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Receives NFC reads and UHF tag lists, on a worker thread.
 */
public interface KDCNFCDataReceivedListener {
    void NFCDataReceived(KDCData data);
}
