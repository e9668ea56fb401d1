// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import java.nio.charset.StandardCharsets;

/**
 * Outcome of a KDCCommand: whether the scanner acknowledged it ('@' rather than '!' or no reply)
 * and the reply bytes that came before the acknowledgement (null when there were none).
 */
class KDCCommandResult {

    private final KDCCommand command;
    private boolean status;
    private byte[] rawResult;

    KDCCommandResult(KDCCommand command) {
        this.command = command;
    }

    KDCCommand getCommand() {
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

    /** The reply as text, or null when there was no reply data. */
    String getResult() {
        return rawResult == null ? null : new String(rawResult, StandardCharsets.UTF_8);
    }
}
