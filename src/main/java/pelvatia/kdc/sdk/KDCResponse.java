/*
 * Pairs a returned byte array with a success flag, both set once in the constructor.
 */
package pelvatia.kdc.sdk;

public class KDCResponse {
    protected byte[] result;
    private boolean status;

    KDCResponse(byte returnData[], boolean status) {
        this.result = returnData;
        this.status = status;
    }

    boolean GetStatus() {
        return status;
    }

    byte[] GetResult() {
        return result;
    }

}
