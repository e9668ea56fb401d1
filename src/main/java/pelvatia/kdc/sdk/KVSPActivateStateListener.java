// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Told, on the main thread, when KDCReader.ActivateVSPCommunication has finished.
 */
public interface KVSPActivateStateListener {
    void onActivated();
}
