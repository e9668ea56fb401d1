// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Receives GPS data, alone or attached to a barcode read, on a worker thread.
 */
public interface KDCGPSDataReceivedListener {
    void GPSDataReceived(KDCData data);
}
