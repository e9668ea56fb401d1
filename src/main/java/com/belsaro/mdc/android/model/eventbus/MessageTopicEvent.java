package com.belsaro.mdc.android.model.eventbus;

import java.util.Map;

/**
 * Evento inviato quando arriva un messaggio push su un topic sottoscritto: il nome del topic e i
 * dati del messaggio.
 */
public class MessageTopicEvent {

	private String topic;
	private Map<String, String> data;

	/**
	 * @param topic nome del topic (come ricevuto, ad es. "/topics/...")
	 * @param data  dati del messaggio; the map is kept by reference
	 */
	public MessageTopicEvent(String topic, Map<String, String> data) {
		this.topic = topic;
		this.data = data;
	}

	/**
	 * Never null: a missing topic reads as "".
	 */
	public String getTopic() {
		return topic == null ? "" : topic;
	}

	@Override
	public String toString() {
		return "MessageTopicEvent{topic='" + topic + '\'' + ", data=" + data + '}';
	}
}
