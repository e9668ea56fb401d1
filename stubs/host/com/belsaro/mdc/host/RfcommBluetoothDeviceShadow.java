/*
 * Host part (Robolectric on the JVM): the phone's Bluetooth stack for an RFCOMM client. Robolectric
 * 4.18.1's ShadowBluetoothDevice serves createRfcommSocketToServiceRecord with its fake socket (the
 * bytes written are read back through ShadowBluetoothSocket.getOutputStreamSink(), answers fed
 * through getInputStreamFeeder()), but leaves createInsecureRfcommSocketToServiceRecord to the
 * framework, whose socket reaches no Bluetooth service on the JVM. An insecure socket differs only
 * in pairing security: this shadow serves it like the secure one (the same fake socket).
 *
 * Register: @Config(shadows = RfcommBluetoothDeviceShadow.class).
 */
package com.belsaro.mdc.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class RfcommBluetoothDeviceShadow extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
