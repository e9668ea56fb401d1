package com.belsaro.mdc.android.advancedfeatures.iot;

/**
 * Steps and errors of IOTClient.sentMessage, called on the main thread in this order:
 * onIOTStartMessage, onIOTStartConnect, then at most one of the errors, then onIOTEndMessage.
 * onIOTExceptionMessage comes before the error it explains when an exception caused it.
 */
public interface IOTClientMessageListener {

	/**
	 * The connection to the server is being opened
	 */
	public void onIOTStartConnect();

	/**
	 * The server could not be reached (no server URL, bad URL, connection refused)
	 */
	public void onIOTConnectError();

	/**
	 * The server refused the user and password
	 */
	public void onIOTLoginError();

	/**
	 * The answer of the server to the command could not be read
	 */
	public void onIOTRetriveCommandError();

	/**
	 * An exception occurred
	 * @param ex			the exception
	 * @param stringMessage	the step that failed
	 */
	public void onIOTExceptionMessage(Exception ex, String stringMessage);

	/**
	 * The command with the message could not be written to the server, or the server answered
	 * an HTTP status other than OK
	 */
	public void onIOTSendCommandError();

	/**
	 * Sending of a message starts
	 */
	public void onIOTStartMessage();

	/**
	 * The server took the command but did not accept the message
	 */
	public void onIOTMEssageError();

	/**
	 * Sending of a message is over
	 * @param dataIsSend	true if the server accepted the message
	 */
	public void onIOTEndMessage(boolean dataIsSend);
}
