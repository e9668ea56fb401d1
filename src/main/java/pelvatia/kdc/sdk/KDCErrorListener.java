// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Transport errors (for example 62464: no USB permission), on the reporting thread.
 */
public interface KDCErrorListener {
    void ErrorReceived(KDCDevice device, int errorCode);
}
