// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Results of KDCReader.StartScan, on the main thread. Each device is reported once per scan.
 */
public interface KDCScanResultListener {
    void onDeviceScanned(KDCDevice device);

    void onScanFailed(int errorCode);
}
