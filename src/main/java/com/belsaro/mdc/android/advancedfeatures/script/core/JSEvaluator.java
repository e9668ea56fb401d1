package com.belsaro.mdc.android.advancedfeatures.script.core;

import android.content.Context;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class allow to call javascript function and get back in Java the return value
 */
public class JSEvaluator implements ScriptWebViewListener {

	private static final String UNDEFINED = "UNDEFINED";

	private final ConcurrentLinkedQueue<FunctionData> _que = new ConcurrentLinkedQueue<>();

	private ScriptWebView mScriptWebView;

	private FunctionResult mFunctionResult;
	private JSEvaluatorListener mListener;
	private Context mContext;

	private long mTs;
	private String mLastFunction = UNDEFINED;

	public JSEvaluator(Context context, WebView webView, boolean useCache, JSEvaluatorListener listener) {
		mContext = context;
		mListener = listener;

		if (webView==null) mScriptWebView = new ScriptWebView(mContext);
		else mScriptWebView = new ScriptWebView(mContext, webView, useCache);
		mScriptWebView.setScriptWebViewListener(this);

		mFunctionResult = new FunctionResult();
		addJavascriptInterface(mFunctionResult, "Result");
	}

	public JSEvaluator(Context context, JSEvaluatorListener listener) {
		this(context, null, false, listener);
	}

	public void loadFile(File file) {
		mScriptWebView.loadFile(file);
	}

	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		mScriptWebView.loadUrl(url, additionalHttpHeaders);
	}

	public void loadUrl(String url) {
		mScriptWebView.loadUrl(url);
	}

	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		mScriptWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	public void loadData(String data, String mimeType, String encoding) {
		mScriptWebView.loadData(data, mimeType, encoding);
	}

	public void addJavascriptInterface(Object object, String name) {
		mScriptWebView.addJavascriptInterface(object,name);
	}

	public synchronized void callFunction(String function) {
		callFunction(function, null);
	}

	/**
	 * Call function wih Callback
	 * @param function
	 * @param callBack
	 */
	public synchronized void callFunction(String function, JSReturnCallBack callBack) {
		callFunction(function, callBack, new String[0]);
	}

	/**
	 * Call function with callback and with arguments
	 * @param function
	 * @param args
	 * @param callBack
	 */
	public synchronized void callFunction(String function, JSReturnCallBack callBack, String... args) {
		_que.add(new FunctionData(function, callBack, args));
		// Add the function to the queue. If it is the only one in the queue, immediately call the function.
		// By splitting function calls with a queue we ensure that we have only one call for each time invoking the callFunction
		if(_que.size()==1) {
			callFunction(new FunctionData(function,callBack,args));
		}
	}

	private void callFunction(FunctionData fd) {
		String function = fd.getFunction();
		JSReturnCallBack callBack = fd.getCallBack();
		String[] args = fd.getArgs();

		// Call the function with arguments (if passed)
		Logger.d("JSEvaluator.callFunction function: " + function + " callback: " + callBack);
		mLastFunction = function;
		mTs = System.currentTimeMillis();

		String fcall = function + "(";
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (i == 0)
					fcall = fcall + args[i];
				else
					fcall = fcall + "," + args[i];
			}
		}
		// Add and call callback
		fcall = fcall + ")";
		mFunctionResult.setCallback(callBack);
		String call = String.format("javascript:Result.setIntResult(%s);", fcall);
		mScriptWebView.callJavascriptFuncion(call);
	}

	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	//  CALLBACK METHOD
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// -----------------------------------------------------------

	@Override
	public void onConsoleMessage(String message, boolean error) {
		if (error)
			mFunctionResult.setErrorResult(message);
	}

	@Override
	public void onScriptLoaded() {
		Logger.d("JSEvaluator.onScriptLoaded");
		if (mListener != null)
			mListener.onPageLoaded();
	}



	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	//  PRIVATE CLASS
	// -----------------------------------------------------------
	// -----------------------------------------------------------
	// -----------------------------------------------------------

	private class FunctionResult {

		private JSReturnCallBack mCallback;
		private String mConsoleError; // console error of the running call, which still returns

		public FunctionResult(){

		}

		// This handler receive the return from JSM function, and it has to set result directly on Java Thread
		private MdcHandler mHandlerOnReturn  = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Set the result switching javascript invocation to Java
				Logger.d("JSEvaluator.FunctionResult.handleMessage.onReturn function: " + mLastFunction + " timespent: " + (System.currentTimeMillis() - mTs));
				int code = msg.arg1;
				String consoleError = mConsoleError;
				mConsoleError = null;
				if (mCallback != null && consoleError != null)
					mCallback.onError(consoleError);
				else if (mCallback != null)
					mCallback.onReturn(code, true);
				synchronized (JSEvaluator.this) {
					// Remove the function in the TOP of the queue
					_que.poll();
					// Try to call the top element if exist.
					FunctionData fd = _que.peek();
					if (fd!=null) {
						callFunction(fd);
					}
				}
			}			
		};

		// This handler receive the error generated into JSM, and it has to set the error directly on Java Thread
		private MdcHandler mHandlerOnError  = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
				// Set the error into Java
				Logger.d("JSEvaluator.FunctionResult.handleMessage.onError function: " + mLastFunction + " timespent: " + (System.currentTimeMillis() - mTs));
				String message = (String)msg.obj;
				mConsoleError = null;
				if (mCallback != null)
					mCallback.onError(message);

				synchronized (JSEvaluator.this) {
					// Remove the function in the TOP of the queue
					_que.poll();
					// Try to call the top element if exist.
					FunctionData fd = _que.peek();
					if (fd!=null) {
						callFunction(fd);
					}
				}
			}			
		};

		public void setCallback(JSReturnCallBack callback) {
			mCallback = callback; 
		}
		public void setErrorResult(String message) {
			Logger.d("JSEvaluator.setErrorResult function: " + mLastFunction + " message: " + message);
			// No call running: nothing to fail. A console.error of a call that goes on fails it when
			// its result comes (queued behind this message); an uncaught error ends the call now.
			if (_que.isEmpty()) return;
			if (!message.startsWith("Uncaught")) { mConsoleError = message; return; }
			Message msg = mHandlerOnError.obtainMessage();
			msg.obj = message;
			mHandlerOnError.sendMessage(msg);
		}		
		@JavascriptInterface
		public void setIntResult(int value) {
			Logger.d("JSEvaluator.setIntResult function: " + mLastFunction + " result: " + value);
			Message msg = mHandlerOnReturn.obtainMessage();
			msg.arg1 = value;
			mHandlerOnReturn.sendMessage(msg);
		}
	}

	private class FunctionData {
		private String function;
		private JSReturnCallBack callBack;
		private String[] args;

		public FunctionData(String function, JSReturnCallBack callBack, String[] args){
			this.function = function;
			this.callBack = callBack;
			this.args = args;
		}	
		public String getFunction() {
			return function;
		}
		public JSReturnCallBack getCallBack() {
			return callBack;
		}
		public String[] getArgs() {
			return args;
		}	

	}
}
