package com.dalnedor.android.namirialfeastylus.bt;

/**
 * Represents a Listener class to observe tablet devices discovered
 * events.
 */
public interface DeviceDiscoveredListener {
    
    public void onDeviceDiscovered(Device device, boolean connectable,
            boolean newDevice);
    
    public void onDeviceStatusChange(Device device, int status);
    
    public void onDeviceBatteryLevelChange(Device device, int level);

}
