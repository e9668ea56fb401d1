// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Outcome of a KPOSCommand: the reply packet (see KPOSCommand for the frame) and whether it came.
 */
class KPOSCommandResult {

    /** Result code when no reply packet, or one too short to hold a code, was received. */
    static final int NO_RESPONSE = 1;

    private final KPOSCommand command;
    private boolean status;
    private byte[] rawResult;

    KPOSCommandResult(KPOSCommand command) {
        this.command = command;
    }

    KPOSCommand getCommand() {
        return command;
    }

    void setStatus(boolean status) {
        this.status = status;
    }

    boolean getStatus() {
        return status;
    }

    void setRawResult(byte[] rawResult) {
        this.rawResult = rawResult;
    }

    byte[] getRawResult() {
        return rawResult;
    }

    /** The device's 16-bit result code at offset 10 (0 is success), or NO_RESPONSE. */
    int getResultCode() {
        if (rawResult == null || rawResult.length < 12) {
            return NO_RESPONSE;
        }
        return ((rawResult[10] & 0xFF) << 8) | (rawResult[11] & 0xFF);
    }
}
