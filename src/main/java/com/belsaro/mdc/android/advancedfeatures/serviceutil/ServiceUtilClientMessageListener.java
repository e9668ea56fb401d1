/*
 * Callbacks ServiceUtilClient fires during one request: start, then connect, then any error
 * callbacks, and finally onServiceUtilEndMessage with the success flag.
 */
package com.belsaro.mdc.android.advancedfeatures.serviceutil;

public interface ServiceUtilClientMessageListener {

	void onServiceUtilStartMessage();
	void onServiceUtilConnectError();
	void onServiceUtilRetriveCommandError();
	void onServiceUtilLoginError();
	void onServiceUtilSendCommandError();
	void onServiceUtilMessageError();
	void onServiceUtilExceptionMessage(Exception e, String msg);
	void onServiceUtilStartConnect();
	void onServiceUtilEndMessage(boolean msgSended);
}
