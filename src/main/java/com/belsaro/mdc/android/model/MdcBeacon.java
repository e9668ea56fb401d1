/*
 * Holds one beacon sighting: type code, three id strings, service UUID, manufacturer, signal
 * strength, transmit power and estimated distance. It has getters and no setters, so values fixed
 * at construction cannot change through this class. clone copies every field into a new instance.
 */
package com.belsaro.mdc.android.model;

public class MdcBeacon implements Cloneable{

    private int
            typeCode,
            serviceUuid,
            manufacturer,
            rssi,
            txPower;

    private double
        distance;

    private String
            id1,
            id2,
            id3;

    /**
     * The parameter order differs from the field order, with distance placed between serviceUuid
     * and manufacturer. Several neighbouring ints share a type, so swapped arguments still
     * compile.
     */
    public MdcBeacon(int typeCode, String id1, String id2, String id3, int serviceUuid, double distance, int manufacturer, int rssi, int txPower) {
        this.typeCode = typeCode;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.serviceUuid = serviceUuid;
        this.distance = distance;
        this.manufacturer = manufacturer;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public String getId1() {
        return id1;
    }

    public String getId2() {
        return id2;
    }

    public String getId3() {
        return id3;
    }

    public int getServiceUuid() {
        return serviceUuid;
    }

    public double getDistance() {
        return distance;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * Builds the copy through the constructor instead of super.clone, so no
     * CloneNotSupportedException arises. The fields are primitives and immutable Strings, so the
     * copy shares no mutable state with the original.
     */
    @Override
    public MdcBeacon clone () {
        MdcBeacon clone = new MdcBeacon(typeCode, id1, id2, id3, serviceUuid, distance, manufacturer, rssi, txPower);
        return clone;
    }

    @Override
    public String toString() {
        return "MdcBeacon{" +
                "typeCode=" + typeCode +
                ", id1='" + id1 + '\'' +
                ", id2='" + id2 + '\'' +
                ", id3='" + id3 + '\'' +
                ", serviceUuid=" + serviceUuid +
                ", distance=" + distance +
                ", manufacturer=" + manufacturer +
                ", rssi=" + rssi +
                ", txPower=" + txPower +
                '}';
    }
}
