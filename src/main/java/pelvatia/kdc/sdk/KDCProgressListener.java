// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Progress of KDCReader.GetStoredDataSingle, called on its worker thread.
 */
public interface KDCProgressListener {
    void onStarted();

    /** index is the 0-based record just received, of total records. */
    void onProgress(int total, int index);

    void onCompleted();

    /** received is the number of records fully received before the failure. */
    void onFailed(int received);
}
