package com.belsaro.mdc.android.advancedfeatures.script.core;

/**
 * This interface will be called when you interact with the class //JSEvaluator
 */
public interface JSEvaluatorListener {

	/**
	 * If you use loadUrl/loadData method this methos indicate when page has complete load
	 */
	public void onPageLoaded();
}
