// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Connection state changes with the KDCDevice of any transport; same states as
 * KDCConnectionListener. When set, it replaces KDCConnectionListener.
 */
public interface KDCConnectionListenerEx {
    void ConnectionChangedEx(KDCDevice device, int state);
}
