/*
 * Stand-in for the maker's library class belsaro.com.gulliverbeaconlibrary.Beacon (not served by
 * any registry), written from its callers in this app.
 */
package belsaro.com.gulliverbeaconlibrary;

/** One sighting of a Bluetooth LE beacon, as reported by {@link BeaconScanner}. */
public class Beacon {

    private final int mBeaconTypeCode;
    private final Identifier mId1;
    private final Identifier mId2;
    private final Identifier mId3;
    private final int mServiceUuid;
    private final int mManufacturer;
    private final int mRssi;
    private final int mTxPower;

    Beacon(int beaconTypeCode, Identifier id1, Identifier id2, Identifier id3, int serviceUuid,
           int manufacturer, int rssi, int txPower) {
        mBeaconTypeCode = beaconTypeCode;
        mId1 = id1;
        mId2 = id2;
        mId3 = id3;
        mServiceUuid = serviceUuid;
        mManufacturer = manufacturer;
        mRssi = rssi;
        mTxPower = txPower;
    }

    /** The two type bytes of the advertisement, e.g. 0x0215. */
    public int getBeaconTypeCode() {
        return mBeaconTypeCode;
    }

    /** First identifier (the UUID). */
    public Identifier getId1() {
        return mId1;
    }

    /** Second identifier (major). */
    public Identifier getId2() {
        return mId2;
    }

    /** Third identifier (minor). */
    public Identifier getId3() {
        return mId3;
    }

    /** 16-bit service UUID of the advertisement, or -1 when it has none. */
    public int getServiceUuid() {
        return mServiceUuid;
    }

    /** Bluetooth company id of the manufacturer data the beacon was read from. */
    public int getManufacturer() {
        return mManufacturer;
    }

    /** Received signal strength, in dBm. */
    public int getRssi() {
        return mRssi;
    }

    /** Signal strength the beacon advertises for 1 m, in dBm. */
    public int getTxPower() {
        return mTxPower;
    }

    /**
     * Estimated distance in metres, from the loss between the advertised 1 m power and the
     * received power (free-space loss: 20 dB per tenfold distance).
     */
    public double getDistance() {
        if (mRssi == 0 || mTxPower == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (mTxPower - mRssi) / 20.0);
    }
}
