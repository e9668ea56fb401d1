package com.belsaro.mdc.android.advancedfeatures.iot;

/**
 * A message for another IoT client (e.g. a board) registered on the server: the id of that client
 * and the payload to hand it. IOTClient sends it as Gson JSON:
 * {"destinationClientId":"...","payload":{"command":"...","pin":"...","value":"...","interval":0}}
 */
public class IOTMessage {

	private final String destinationClientId;
	private final IOTPayload payload;

	public IOTMessage(String destinationClientId, IOTPayload payload) {
		this.destinationClientId = destinationClientId;
		this.payload = payload;
	}

	/**
	 * What the destination client has to do: a command (e.g. set or pulse), the pin it applies
	 * to, the value to set and an interval (its meaning is the command's, e.g. pulse milliseconds).
	 */
	public static class IOTPayload {

		private final String command;
		private final String pin;
		private final String value;
		private final int interval;

		public IOTPayload(String command, String pin, String value, int interval) {
			this.command = command;
			this.pin = pin;
			this.value = value;
			this.interval = interval;
		}
	}
}
