package com.belsaro.mdc.android.gui.model;

import android.webkit.JavascriptInterface;

/**
 * Base of the objects given to WebView.addJavascriptInterface, registered under the name
 * returned by getJsInterfaceNameSpace. The summary pages built by AppDataCollectionSummary call
 * showRecordDetail and goToQuestion on it. These run on a WebView background thread, so
 * subclasses override the ones they support and hand the call to the UI thread; the others do
 * nothing.
 */
public abstract class WebviewJsInterface {

    /**
     * @return the name of the JavaScript object, e.g. "htmlsummary"
     */
    public abstract String getJsInterfaceNameSpace();

    /**
     * Called by a lookup value link: shows the record of table tabgenDefName with key
     * tabgenKeyCode.
     */
    @JavascriptInterface
    public void showRecordDetail(String tabgenDefName, String tabgenKeyCode) {
    }

    /**
     * Called by a question title: moves to the question with this idd.
     */
    @JavascriptInterface
    public void goToQuestion(int iddQuestionIdentifier) {
    }

}
