/*
 * Wraps an Android BluetoothDevice or UsbDevice with string type and subtype tags and display
 * names, so the SDK can pass one Parcelable device handle around. The public constructor inspects
 * the wrapped object to fill the tags. Package-private constructors and setters let SDK code build
 * or adjust instances directly. writeToParcel and the Parcel constructor keep every field in one
 * Bundle under fixed keys, so the two must use the same key names.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KDCDevice<T extends Parcelable> implements Parcelable {

    private static final String TAG = "KDCDevice";

    public static final Parcelable.Creator<KDCDevice> CREATOR
            = new Parcelable.Creator<KDCDevice>() {
        public KDCDevice createFromParcel(Parcel in) {
            return new KDCDevice(in);
        }

        public KDCDevice[] newArray(int size) {
            return new KDCDevice[size];
        }
    };

    public static class Type {
        public static final String UNKNOWN = "UNKNOWN";
        public static final String BLUETOOTH = "BLUETOOTH";
        public static final String USB = "USB";
    }

    public static class Subtype {
        public static final String UNKNOWN = "UNKNOWN";
        public static final String BLUETOOTH_CLASSIC = "CLASSIC";
        public static final String BLUETOOTH_SMART = "SMART";
        public static final String USB_DEVICE = "USBDEVICE";
    }

    /**
     * These defaults stay until a constructor or setter replaces them. A device object that is
     * neither Bluetooth nor USB leaves both tags UNKNOWN and device null.
     */
    private String type = Type.UNKNOWN;
    private String subtype = Subtype.UNKNOWN;
    private String deviceName;
    private String kdcName;
    private T device;

    KDCDevice() {
    }

    /**
     * Reads back the single Bundle written by writeToParcel. The class loader passed to readBundle
     * is used to rebuild the Parcelable stored under "device".
     */
    protected KDCDevice(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        this.type = bundle.getString("type");
        this.subtype = bundle.getString("subtype");
        this.deviceName = bundle.getString("deviceName");
        this.kdcName = bundle.getString("kdcName");
        this.device = bundle.getParcelable("device");
    }

    /**
     * Fields are filled only for a BluetoothDevice, or for a UsbDevice on API 12 and above. For
     * USB, kdcName stays null.
     */
    public KDCDevice(T deviceObj)
    {
        if (deviceObj != null) {
            if (deviceObj instanceof BluetoothDevice) {
                BluetoothDevice btDevice = (BluetoothDevice) deviceObj;
                this.type = Type.BLUETOOTH;
                this.device = deviceObj;
                this.deviceName = btDevice.getName();
                this.kdcName = btDevice.getName();
                // CLASSIC is the starting value. It is never refined below API 18, where getType
                // is not called, and a DEVICE_TYPE_CLASSIC report matches no case below, so it
                // keeps this value.
                this.subtype = Subtype.BLUETOOTH_CLASSIC;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    int deviceType = btDevice.getType();
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_DEVICE, TAG, "Bluetooth Type: " + deviceType);
                    switch (btDevice.getType()) {
                        case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                            // Type not reported, decide by the UUID check
                            if (!KDCBluetoothConnection.isClassicDevice(btDevice)) {
                                this.subtype = KDCDevice.Subtype.BLUETOOTH_SMART;
                            }
                            break;
                        // Dual-mode devices are tagged SMART, the same as LE-only ones.
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            this.subtype = KDCDevice.Subtype.BLUETOOTH_SMART;
                            break;
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                if (deviceObj instanceof UsbDevice) {
                    UsbDevice device = (UsbDevice) deviceObj;
                    this.type = Type.USB;
                    this.subtype = Subtype.USB_DEVICE;
                    this.device = deviceObj;
                    this.deviceName = device.getDeviceName();
                }
            }
        }
    }

    /**
     * Builds a device without names; deviceName and kdcName stay null until their setters run.
     */
    KDCDevice(String type, String subtype, T deviceObj)
    {
        this.type =         type;
        this.subtype =      subtype;
        this.device =       deviceObj;
    }

    KDCDevice(String type, String subtype)
    {
        this.type =         type;
        this.subtype =      subtype;
    }

    KDCDevice(String type) {
        this.type =         type;
    }

    public String GetType() { return this.type;}

    public String GetSubType() { return this.subtype;}

    public String GetDeviceName() { return this.deviceName; }

    public String GetKdcName() { return this.kdcName; }

    public T GetDevice() {
        return this.device;
    }

    void setType(String type) {
        this.type = type;
    }

    void setSubType(String subType) {
        this.subtype = subType;
    }

    void setDeviceName(String name) { this.deviceName = name; }

    void setKdcName(String name) {
        this.kdcName = name;
    }

    void setDevice(T device) {
        this.device = device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field, null or not, is stored by key, so reading depends only on the keys matching the
     * Parcel constructor and not on the order of the puts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("type", this.type);
        bundle.putString("subtype", this.subtype);
        bundle.putString("deviceName", this.deviceName);
        bundle.putString("kdcName", this.kdcName);
        bundle.putParcelable("device", device);
        dest.writeBundle(bundle);
    }
}
