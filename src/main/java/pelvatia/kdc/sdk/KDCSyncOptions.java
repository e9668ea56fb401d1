// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

/**
 * What KDCReader puts into the record it builds for each read. Nothing is attached and no
 * delimiter is used until the reader's Enable/Set methods change these fields.
 */
class KDCSyncOptions {
    boolean _attachType;
    boolean _attachSerialNumber;
    boolean _attachTimestamp;
    boolean _attachLocation;
    boolean _attachAppQuantity;
    KDCConstants.DataDelimiter _dataDelimiter;
    KDCConstants.RecordDelimiter _recordDelimiter;
}
