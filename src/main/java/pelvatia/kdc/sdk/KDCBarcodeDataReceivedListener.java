// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Receives barcode reads (KDCData of type BARCODE), on a worker thread.
 */
public interface KDCBarcodeDataReceivedListener {
    void BarcodeDataReceived(KDCData data);
}
