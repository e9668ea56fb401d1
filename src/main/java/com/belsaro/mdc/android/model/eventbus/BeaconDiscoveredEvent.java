package com.belsaro.mdc.android.model.eventbus;

import com.belsaro.mdc.android.model.MdcBeacon;

import java.util.Vector;

/**
 * Evento generato quando viene rilevata la presenza di uno o piu' beacon.
 * Vengono salvati in un oggetto {@link Vector} di {@link MdcBeacon}.
 */
public class BeaconDiscoveredEvent {
    private Vector<MdcBeacon> currentBeacons;

    public BeaconDiscoveredEvent(Vector<MdcBeacon> currentBeacons) {
        // The vector is kept by reference, and getBeaconsList returns that same instance, so
        // changes made on either side are visible to both.
        this.currentBeacons = currentBeacons;
    }

    /**
     * Restituisce l'insieme di oggetti MdcBeacon attualmente rilevati
     */
    public Vector<MdcBeacon> getBeaconsList() {
        return currentBeacons;
    }
}
