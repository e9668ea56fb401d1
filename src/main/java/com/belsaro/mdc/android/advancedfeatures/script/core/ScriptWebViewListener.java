package com.belsaro.mdc.android.advancedfeatures.script.core;

/**
 * Events of a //ScriptWebView: the page with the script has finished loading, and the
 * WebView has written a console message. Both come on the thread the ScriptWebView was built on.
 */
public interface ScriptWebViewListener {

	/**
	 * A console message of the page. For an error the message carries the line number too.
	 * @param message	the text written to the console
	 * @param error		true if the message level is ERROR
	 */
	public void onConsoleMessage(String message, boolean error);

	/**
	 * The page has finished loading, so functions of the script can be called
	 */
	public void onScriptLoaded();
}
