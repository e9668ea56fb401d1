// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * State of the EzVSP service binding, passed to KVSPServiceStateListener.
 */
public class KVSPServiceInfo {

    public enum KVSPState {
        DISCONNECTED,
        CONNECTED,
        /** No service answers the start or bind action. */
        SERVICE_NOT_EXIST,
        /** More than one service answers the action, so none is trusted. */
        SECURITY_PROBLEM,
        START_SERVICE_FAILED,
        BIND_SERVICE_FAILED,
        /** No context (or package manager answer) was available. */
        NULL_POINTER
    }

    private KVSPState stateCode = KVSPState.DISCONNECTED;

    KVSPServiceInfo() {
    }

    void setStateCode(KVSPState stateCode) {
        this.stateCode = stateCode;
    }

    public KVSPState GetStateCode() {
        return stateCode;
    }
}
