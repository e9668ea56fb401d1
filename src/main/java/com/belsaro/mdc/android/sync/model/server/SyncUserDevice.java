/*
 * Holds one device's sync timestamps, flags and client version for a user. Values come only
 * through the full constructor. The empty one leaves every field at its default (empty strings,
 * zero, false), and there are no setters.
 */
package com.belsaro.mdc.android.sync.model.server;

import java.io.Serializable;

/**
 * The per-device values of a SyncUser (one user may work on several devices). The field names are
 * those of the matching user-level fields of SyncUser, since both come from the same server JSON.
 */
public class SyncUserDevice implements Serializable {

    /**
     * The constructor may store null here. getDeviceId turns that into "", but toString prints the
     * raw field.
     */
    private String deviceId = "";
    /**
     * Zero until set: the empty constructor leaves all three timestamps at 0.
     */
    private long lastSendTs = 0;
    private long lastUpdatedTs = 0;
    private long lastSyncDataConnectionTs = 0;
    /**
     * The constructor's sendAllDataNext argument and isSendAllDataNext both go through this field,
     * so it is the one to change for either.
     */
    private boolean sendAllDatanNext = false;
    private boolean sendAllDataExecuted = false;
    private String clientAppVersion = "";
    private boolean dataAvailable = false;

    /**
     * Costruttore vuoto.
     */
    public SyncUserDevice() {
    }

    /**
     * Copies each argument as given, with no null checks.
     */
    public SyncUserDevice(final String deviceId, final long lastSendTs, final long lastUpdatedTs,
                          final long lastSyncDataConnectionTs, final boolean sendAllDataNext,
                          final boolean sendAllDataExecuted, final String clientAppVersion,
                          final boolean dataAvailable) {
        this.deviceId = deviceId;
        this.lastSendTs = lastSendTs;
        this.lastUpdatedTs = lastUpdatedTs;
        this.lastSyncDataConnectionTs = lastSyncDataConnectionTs;
        this.sendAllDatanNext = sendAllDataNext;
        this.sendAllDataExecuted = sendAllDataExecuted;
        this.clientAppVersion = clientAppVersion;
        this.dataAvailable = dataAvailable;
    }

    //---- Getters

    /**
     * Never null, so SyncUser can compare it with equals.
     */
    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public long getLastSendTs() {
        return lastSendTs;
    }

    public long getLastUpdatedTs() {
        return lastUpdatedTs;
    }

    public long getLastSyncDataConnectionTs() {
        return lastSyncDataConnectionTs;
    }

    public boolean isSendAllDataNext() {
        return sendAllDatanNext;
    }

    public boolean isSendAllDataExecuted() {
        return sendAllDataExecuted;
    }

    /**
     * Unlike getDeviceId, this returns the stored value as is, so a null passed to the constructor
     * comes back as null.
     */
    public String getApplicationVersion() {
        return clientAppVersion;
    }

    public boolean isDataAvailable() {
        return dataAvailable;
    }

    //---- To string
    @Override
    public String toString() {
        // Prints the fields themselves rather than the getters, so a null deviceId shows here as
        // null.
        return "SyncUserDevice{" +
                "deviceId='" + deviceId + '\'' +
                ", lastSendTs=" + lastSendTs +
                ", lastUpdatedTs=" + lastUpdatedTs +
                ", lastSyncDataConnectionTs=" + lastSyncDataConnectionTs +
                ", sendAllDatanNext=" + sendAllDatanNext +
                ", sendAllDataExecuted=" + sendAllDataExecuted +
                ", clientAppVersion='" + clientAppVersion + '\'' +
                ", dataAvailable=" + dataAvailable +
                '}';
    }
}
