// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * State changes of the EzVSP service binding.
 */
public interface KVSPServiceStateListener {
    void onServiceStateChanged(KVSPServiceInfo info);
}
