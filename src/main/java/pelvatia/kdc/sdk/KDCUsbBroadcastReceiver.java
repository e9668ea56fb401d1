// Part of the KDC SDK package of the first commit; written from its callers.
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.ref.WeakReference;

/**
 * Registered by KDCReader.EnableUsbAutoReconnect for USB attach and detach broadcasts. For a
 * supported scanner it tells the reader, which connects the attached device or falls back to
 * Bluetooth after a detach. The reader is held weakly.
 */
@TargetApi(12)
class KDCUsbBroadcastReceiver extends BroadcastReceiver {

    private final WeakReference<KDCReader> wrReader;

    KDCUsbBroadcastReceiver(KDCReader reader) {
        wrReader = new WeakReference<>(reader);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KDCReader reader = wrReader.get();
        if (reader == null || intent == null) return;

        String action = intent.getAction();
        boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action);
        if (!attached && !UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) return;

        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (!KDCUsbConnection.isSupportedDevice(device)) return;

        reader.handleUsbStatusChanged(attached);
    }
}
