package com.belsaro.mdc.android.model.eventbus;

/**
 * Evento inviato sull'EventBus all'inizio (codice 1) e alla fine (codice 2, con o senza errori)
 * di una sincronizzazione dei dati.
 */
public class SyncEvent {

	private int eventCode;

	/**
	 * @param eventCode 1 when the sync starts, 2 when it ends
	 */
	public SyncEvent(int eventCode) {
		this.eventCode = eventCode;
	}

	public int getEventCode() {
		return eventCode;
	}

	@Override
	public String toString() {
		return "SyncEvent{eventCode=" + eventCode + '}';
	}
}
