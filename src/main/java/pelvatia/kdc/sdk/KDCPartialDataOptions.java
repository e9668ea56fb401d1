// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * Partial data setting: which part of the data (start position and length) the action applies to.
 */
public class KDCPartialDataOptions {

    private final int startingPosition;
    private final int length;
    private final KDCConstants.PartialDataAction dataAction;

    public KDCPartialDataOptions(int startingPosition, int length, KDCConstants.PartialDataAction dataAction) {
        this.startingPosition = startingPosition;
        this.length = length;
        this.dataAction = dataAction;
    }

    public int GetStartingPosition() {
        return startingPosition;
    }

    public int GetLength() {
        return length;
    }

    public KDCConstants.PartialDataAction GetDataAction() {
        return dataAction;
    }
}
