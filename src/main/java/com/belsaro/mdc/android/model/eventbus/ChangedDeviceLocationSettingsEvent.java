package com.belsaro.mdc.android.model.eventbus;

/**
 * Evento inviato quando cambiano le impostazioni di localizzazione del dispositivo (provider GPS o
 * rete attivati o disattivati). Non trasporta dati: chi lo riceve rilegge lo stato corrente.
 */
public class ChangedDeviceLocationSettingsEvent {

	@Override
	public String toString() {
		return "ChangedDeviceLocationSettingsEvent{}";
	}
}
