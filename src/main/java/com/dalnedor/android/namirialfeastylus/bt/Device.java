/*
 * Wraps a paired BluetoothDevice, copying its address and name in populate at construction and
 * mapping the Bluetooth name to a display name through setDeviceName. Firmware, software, battery,
 * signal and connection values are stored by package-private setters and returned by public
 * getters, while button count and maximum pressure come from StylusNative on each call. Most
 * methods also rewrite two static counters, phase and sequence, that all instances share, and the
 * parity of the new value picks between branches. decodeString produces every comparison and
 * result string apart from the plain literals.
 */
package com.dalnedor.android.namirialfeastylus.bt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Represents a graphics tablet.
 */
public class Device {

    /**
     * phase and sequence are static and shared by every Device. Accessors set one of them to the
     * other, or to itself, plus a constant, reduced modulo 128, so both stay between 0 and 127.
     */
    private static int phase = 1;
    /**
     * encodingKey and encodedChars are combined character by character in decodeString.
     */
    private static long encodingKey = -5232766518147193124L;
    private static char[] encodedChars = new char[] {};
    private static int sequence;

    private final int flags = 0;

    /** Device's bluetooth address. */
    private String macAddress;

    /** Device's Bluetooth name */
    private String shortName;

    /** Device's name. */
    private String name;

    /** Tablet paired Bluetooth device. */
    private BluetoothDevice bluetoothDevice;

    /** Device's firmware version */
    private String firmwareVersion;

    /** Device's software version */
    private String softwareVersion;

    /** Device's battery level */
    private int batteryLevel;

    /** Device's signal strength */
    private int signalStrength;

    /** Device is connected */
    private boolean connected = false;

    /**
     * Package-private. populate copies the address and names here, so getMacAddress and
     * getShortName are set before any other call.
     */
    Device(BluetoothDevice bluetoothDevice) {
        populate(bluetoothDevice);
    }

    public boolean isCurrentlyConnected() {
        // Both updates start from sequence, so only the second result survives in phase. Example:
        // sequence 10 gives phase 81, then phase 117.
        int msg = sequence + 71;
        phase = msg % 128;
        int obj = msg % 2;
        boolean condition = connected;
        msg = sequence + 107;
        phase = msg % 128;
        int obj1 = msg % 2;
        
        return condition;
    }

    /**
     * Stores the flag returned by isCurrentlyConnected; it also moves sequence to phase plus 39,
     * modulo 128.
     */
    final void setConnected(boolean connected) {
        int msg = phase + 39;
        sequence = msg % 128;
        boolean condition = msg % 2 == 0;
        this.connected = connected;
        if (!condition) {
            ((Object) null).hashCode();
        }
    }

    /**
     * Returns the last value passed to setSignalStrength, or 0 before any call.
     */
    public int getSignalStrenght() {
        int msg = sequence + 121;
        phase = msg % 128;
        int obj = msg % 2;
        int condition = this.signalStrength;
        msg = phase + 105;
        sequence = msg % 128;
        int obj1 = msg % 2;
        
        return condition;
    }
    
    //signal strength
    final void setSignalStrength(int signalStrength) {
        // Both branches store the same value; the parity of phase plus 101 picks which branch
        // runs.
        int msg = phase + 101;
        sequence = msg % 128;
        if ((msg % 2 != 0 ? '=' : '\u001f') != '\u001f') {
            this.signalStrength = signalStrength;
            int obj = ((Object[]) (null)).length;
        } else {
            this.signalStrength = signalStrength;
        }
        msg = phase + 101;
        sequence = msg % 128;
        int obj1 = msg % 2;
    }

    /**
     * Returns the Bluetooth address captured in populate.
     */
    public String getMacAddress() {
        int msg = phase + 45;
        sequence = msg % 128;
        char condition = msg % 2 != 0 ? '\0' : '\001';
        if (condition != 1) {
            String macAddress = this.macAddress;
            ((Object) null).hashCode();
            return macAddress;
        } else {
            return this.macAddress;
        }
    }

    /**
     * Returns the raw Bluetooth name from populate, which can differ from the mapped name returned
     * by getName.
     */
    public String getShortName() {
        int msg = phase + 89;
        sequence = msg % 128;
        boolean condition = msg % 2 == 0;
        String shortName;
        if (!condition) {
            shortName = this.shortName;
            int obj = ((Object[]) (null)).length;
        } else {
            shortName = this.shortName;
        }
        msg = sequence + 95;
        phase = msg % 128;
        if (msg % 2 != 0) {
            return shortName;
        }
        int obj1 = 34 / 0;
        return shortName;
    }

    public String getManufacturerName() {
        // The parity of sequence plus 39 picks the string: even gives 48 characters from offset 1,
        // odd gives 14 from offset 0. Example: sequence 1 gives 40, which is even, so the
        // 48-character form.
        int msg = sequence + 39;
        phase = msg % 128;
        if ((msg % 2 == 0 ? '@' : '\r') == '@') {
            return decodeString('\u1eec', 48, 1).intern();
        } else {
            return decodeString('\u1eec', 14, 0).intern();
        }
    }

    /**
     * Address and short name are always copied; a display name is chosen only when the Bluetooth
     * name is non-null, otherwise name keeps its earlier value.
     */
    final void populate(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        macAddress = bluetoothDevice.getAddress();
        shortName = bluetoothDevice.getName();
        final String deviceName = bluetoothDevice.getName();
        if (deviceName != null) {
            int msg = phase + 5;
            sequence = msg % 128;
            // The first comparison string depends on the parity of phase plus 5: odd compares
            // against 70 characters from offset 37, even against 7 from offset 14.
            char condition = msg % 2 != 0 ? '!' : '&';
            boolean unmatched;
            if (condition != '!') {
                unmatched = !deviceName.equals(decodeString('\0', 7, 14).intern());
            } else {
                unmatched = !deviceName.equals(decodeString('\0', 70, 37).intern());
            }
            // Names that differ from the first string are tried in order. An exact match with the
            // string at offset 45 falls through to the default; a match at offset 74 maps to the
            // 17-character string at 81; a name containing the string at 98 maps to that string;
            // one containing Stylus5 maps to a fixed literal; anything else gets the 22-character
            // default at 52.
            if (unmatched) {
                if (!deviceName.equals(decodeString('\u39c6', 7, 45).intern())) {
                    if (deviceName.equals(decodeString('\uea54', 7, 74).intern())) {
                        setDeviceName(decodeString('\u14fe', 17, 81).intern());
                        return;
                    }
                    if (deviceName.contains(decodeString('\0', 17, 98).intern())) {
                        msg = sequence + 39;
                        phase = msg % 128;
                        int obj = msg % 2;
                        setDeviceName(decodeString('\0', 17, 98).intern());
                        msg = sequence + 17;
                        phase = msg % 128;
                        int obj1 = msg % 2;
                        return;
                    }
                    if (deviceName.contains("Stylus5")) {
                        msg = phase + 109;
                        sequence = msg % 128;
                        int obj2 = msg % 2;
                        setDeviceName("Bamboo Fineline 3");
                        return;
                    }
                }
                setDeviceName(decodeString('\0', 22, 52).intern());
            } else
            {
                // A match with the first string maps to the 24-character string at offset 21.
                setDeviceName(decodeString('\u9b38', 24, 21).intern());
            }
        }
    }

    /**
     * Returns the paired device given to populate.
     */
    final BluetoothDevice getBluetoothDevice() {
        int msg = sequence + 83;
        phase = msg % 128;
        char condition = msg % 2 == 0 ? '3' : '\r';
        if (condition == '\r')
            return bluetoothDevice;
        BluetoothDevice bluetoothDevice = this.bluetoothDevice;
        int obj = ((Object[]) (null)).length;
        return bluetoothDevice;
    }

    /**
     * Returns the mapped name from setDeviceName, which stays null until a non-null Bluetooth name
     * has been handled.
     */
    public String getName() {
        int msg = phase + 21;
        sequence = msg % 128;
        int obj = msg % 2;
        String name = this.name;
        msg = sequence + 113;
        phase = msg % 128;
        if ((msg % 2 == 0 ? 'N' : '+') == '+')
            return name;
        int obj1 = ((Object[]) (null)).length;
        return name;
    }

    /**
     * A null name skips the matching block below and is stored as null.
     */
    final void setDeviceName(String deviceName) {
        int msg = sequence + 77;
        phase = msg % 128;
        int obj = msg % 2;
        boolean condition = obj == 0;
        label0: {
            if (condition) {
                ((Object) null).hashCode();
                if (deviceName == null)
                    break label0;
            } else
            if (deviceName == null)
                break label0;
            msg = sequence + 101;
            phase = msg % 128;
            obj = msg % 2;
            // The parity of sequence plus 101 picks which substring to look for. A hit, or an
            // exact match with either 8-character string at offsets 115 and 123, stores the
            // 17-character string at offset 98 instead of the input.
            boolean matches = obj == 0
                    ? deviceName.contains(decodeString('\0', 65, 48).intern())
                    : deviceName.contains(decodeString('\0', 17, 98).intern());
            if (matches
                    || deviceName.equals(decodeString('\u201d', 8, 115).intern())
                    || deviceName.equals(decodeString('\u71c9', 8, 123).intern())) {
                this.name = decodeString('\0', 17, 98).intern();
                // The log records the incoming name, not the stored one.
                Log.e("NAME", deviceName);
                return;
            }
        }
        // The bare literal without its trailing 3 is widened to the same literal populate uses for
        // Stylus5 names; any other name is stored as given.
        if (deviceName == null || !deviceName.equals("Bamboo Fineline")) {
            this.name = deviceName;
            msg = phase + 87;
            sequence = msg % 128;
            int obj1 = msg % 2;
        } else {
            this.name = "Bamboo Fineline 3";
            msg = sequence + 3;
            phase = msg % 128;
            int obj2 = msg % 2;
        }
        Log.e("NAME", deviceName);
    }

    /**
     * No field backs this value; the method returns the constant 0.
     */
    public int getMinimumPressure() {
        int msg = phase + 85;
        sequence = msg % 128;
        int len = msg % 2;
        msg = phase + 119;
        sequence = msg % 128;
        boolean condition = msg % 2 == 0;
        if (!condition) {
            ((Object) null).hashCode();
        }
        return 0;
    }

    public int getButtonCount() {
        int msg = phase + 105;
        sequence = msg % 128;
        char condition = msg % 2 != 0 ? '\t' : 'Q';
        if (condition != 'Q') {
            // The count comes from StylusNative.n called with this device; no field caches it.
            int buttonCount = StylusNative.n(this);
            int obj = ((Object[]) (null)).length;
            return buttonCount;
        } else {
            return StylusNative.n(this);
        }
    }

    public int getMaximumPressure() {
        int msg = phase + 117;
        sequence = msg % 128;
        int obj = msg % 2;
        // Read from StylusNative.k on each call rather than cached.
        int maximumPressure = StylusNative.k(this);
        msg = phase + 13;
        sequence = msg % 128;
        int len = msg % 2;
        
        return maximumPressure;
    }

    public String getFirmwareVersion() {
        int msg = phase + 61;
        sequence = msg % 128;
        int firmwareVersion = msg % 2;
        // Returns whatever setFirmwareVersion last stored, or null before that.
        String firmwareVersion1 = this.firmwareVersion;
        msg = phase + 47;
        sequence = msg % 128;
        int obj = msg % 2;
        
        
        return firmwareVersion1;
    }

    final void setFirmwareVersion(String firmwareVersion) {
        int msg = sequence + 61;
        phase = msg % 128;
        int len = msg % 2;
        // Stored as given, with no check on its content; null is accepted.
        this.firmwareVersion = firmwareVersion;
        msg = sequence + 81;
        phase = msg % 128;
        if ((msg % 2 != 0 ? '8' : 'A') == '8')
            return;
        int obj = 15 / 0;
    }

    public String getSoftwareVersion() {
        int msg = sequence + 45;
        phase = msg % 128;
        int obj = msg % 2;
        // Returns whatever setSoftwareVersion last stored, or null before that.
        String softwareVersion = this.softwareVersion;
        msg = sequence + 87;
        phase = msg % 128;
        int softwareVersion1 = msg % 2;
        
        return softwareVersion;
    }

    final void setSoftwareVersion(String softwareVersion) {
        int msg = sequence + 51;
        phase = msg % 128;
        boolean condition = msg % 2 == 0;
        if (!condition) {
            // Both branches store the value; the parity of sequence plus 51 selects which branch
            // runs.
            this.softwareVersion = softwareVersion;
        } else {
            this.softwareVersion = softwareVersion;
            int obj = ((Object[]) (null)).length;
        }
        msg = sequence + 67;
        phase = msg % 128;
        int obj1 = msg % 2;
        int on;
        if (obj1 == 0)
            on = 'c';
        else
            on = 'D';
        
        if (on != 99)
            return;
        obj1 = 68 / 0;
    }

    public int getBatteryLevel() {
        int msg = phase + 113;
        sequence = msg % 128;
        char condition = msg % 2 == 0 ? '\0' : '\001';
        int batteryLevel;
        if (condition != '\001') {
            // Returns the last level from setBatteryLevel, or 0 before any call.
            batteryLevel = this.batteryLevel;
        }
        else {
            batteryLevel = this.batteryLevel;
            ((Object) null).hashCode();
        }
        msg = phase + 89;
        sequence = msg % 128;
        int obj = msg % 2;
        if (obj != 0) {
            obj = 20 / 0;
        }
        return batteryLevel;
    }

    final void setBatteryLevel(int batteryLevel) {
        int msg = sequence + 13;
        phase = msg % 128;
        int obj = msg % 2;
        // No range check is made, so any int is kept.
        this.batteryLevel = batteryLevel;
        msg = sequence + 35;
        phase = msg % 128;
        if ((msg % 2 != 0 ? 'D' : '@') == 'D')
            return;
        int com = ((Object[]) (null)).length;
    }

    /**
     * Builds num1 characters from encodedChars starting at index num2, so num2 plus num1 must not
     * exceed the length of encodedChars.
     */
    private static String decodeString(char char0, int num1, int num2) {
        int msg = sequence + 33;
        phase = msg % 128;
        int noise = msg % 2;
        
        char word[] = new char[num1];
        msg = phase + 65;
        sequence = msg % 128;
        noise = msg % 2;
        
        
        int i = 0;
        // The nested loops run i from 0 up to num1 and exit only through label0.
        label0: do {
            do {
                if (i >= num1)
                    break label0;
                msg = sequence + 85;
                phase = msg % 128;
                int obj3 = msg % 2;
                
                // Each character is the stored one XOR char0 XOR the low bits of i times
                // encodingKey, and the char cast keeps 16 bits. At i 0 the key term is 0, so the
                // first character is just the stored one XOR char0.
                word[i] = (char) ((int) encodedChars[num2 + i] ^ (int) char0 ^ (int) ((long) i * encodingKey));
                msg = sequence + 15;
                phase = msg % 128;
                int com = msg % 2;
                i++;
            } while (true);
            
        } while (true);

        
        return new String(word);
    }

}
