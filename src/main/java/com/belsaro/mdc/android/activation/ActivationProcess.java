/*
 * Runs activation-server requests on a background thread: activating with a code, signing up a new
 * user, or sending device usage data. Each public method stores its inputs in this object's
 * fields, sets the operation and starts a new ActivationThread. That thread tells each registered
 * listener it has started, runs the one matching request method, and gives every listener's end
 * callback the same success flag. Each request serializes a model with Gson, posts it over
 * HttpURLConnection, reads the whole reply and parses it into a response model, whose return code
 * picks the error or success callback. Failures are logged and become false rather than
 * exceptions.
 */
package com.belsaro.mdc.android.activation;

import com.google.gson.Gson;
import com.belsaro.android.lib.http.HttpURLConnectionHelper;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.log.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

// USO QUESTA CLASSE PER L'ATTIVAZIONE
// DEL SOFTWARE

public abstract class ActivationProcess{
	
	/**
	 * Picks the request that run performs; NONE is only the starting value and goes to the default
	 * branch, which leaves the result false.
	 */
	private enum Operation {
		NONE,
		ACTIVATE,
		SIGNUP,
		SENDUSAGEDATA
	} 

	/**
	 * Both timeouts are in milliseconds and are passed to the connection helper on every request.
	 */
	private final static int CONNECTION_TIMEOUT = 10000; // 10 sec.
	private final static int CONNECTION_READ_TIMEOUT = 10000; // 10 sec.
	
	/**
	 * Listeners are optional and independent: run calls start and end on each one that is set,
	 * whatever the operation, and all callbacks arrive on the background thread.
	 */
	private ActivationProcessSignupListener mSignupListener = null;
	private ActivationProcessActivateListener mActivateListener = null;
	private ActivationProcessUsageDataListener mUsageDataListener = null;

	
	/**
	 * The public methods write this and the input fields below, and the worker thread reads them
	 * while it runs, so they hold the inputs of the most recent call.
	 */
	private Operation mOperation = Operation.NONE;
	
	private String mActivationCode = "";
	
	/**
	 * Signup inputs, which the worker packs into an ActivationSignupModel.
	 */
	private String mName = "";
	private String mSurname = "";
	private String mEmail = "";
	private String mCustomerName = "";
	private String mPassword = "";
	private String mSyncUrl = "";
	private String mArea = "";

	/**
	 * Usage-data inputs; all but the device id go into the ActivationUsageModel, and the device id
	 * is passed to the request model separately.
	 */
	private String mDeviceId = "";
	private String mSo = "";
	private String mSoVersion = "";
	private String mDeviceName = "";
	private String mAppPackage = "";
	private String mAppVersion = "";
	private String mJsonLastSyncs = "";

	public void setActivationProcessSignupListener(ActivationProcessSignupListener listener){
		this.mSignupListener = listener;
	}
	public void setActivationProcessActivateListener(ActivationProcessActivateListener listener){
		this.mActivateListener = listener;
	}
	public void setActivationProcessUsageDataListener(ActivationProcessUsageDataListener listener){
		this.mUsageDataListener = listener;
	}

	/**
	 * mOperation must be set before the thread is built, because the thread's constructor reads it
	 * to decide whether to reset the stored activation.
	 */
	public void activate(String activationCode){
		mOperation = Operation.ACTIVATE;
		mActivationCode = activationCode;
		new ActivationThread().start();
	}

	public void signup(String name, String surname, String email, String password, String customerName, String syncUrl, String area){
		mOperation = Operation.SIGNUP;
		mName = name;
		mSurname = surname;
		mEmail = email;
		mCustomerName = customerName;
		mPassword = password;
		mSyncUrl = syncUrl;
		mArea = area;
		new ActivationThread().start();
	}

	public void sendUsageData(String actcodeId, String deviceId,
							  String so, String soVersion, String deviceName,
							  String appPackage, String appVersion,
							  String jsonLastSyncs){
		mOperation = Operation.SENDUSAGEDATA;
		
		// The activation id shares the field used for the activation code, and usageData sends it
		// to the request model.
		mActivationCode = actcodeId;

		mDeviceId = deviceId;
		mSo = so;
		mSoVersion = soVersion;
		mDeviceName = deviceName;
		mAppPackage = appPackage;
		mAppVersion = appVersion;
		mJsonLastSyncs = jsonLastSyncs;
		new ActivationThread().start();
	}

	private class ActivationThread extends Thread{

		/**
		 * Runs on the calling thread before start(); activation and signup clear the current login
		 * activation first, while sending usage data leaves it as it is.
		 */
		public ActivationThread(){
			if (mOperation != Operation.SENDUSAGEDATA){
				AppLogin.getInstance().resetActivation();
			}
		}

		/**
		 * Close errors are ignored so cleanup cannot replace a result that was already read.
		 */
		private void closeStream(Closeable stream) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}

		private void closeConnection(HttpURLConnection urlConnection) {
			try {
				urlConnection.disconnect();
			} catch (Exception e) {
			}
		}

		public void run(){

			boolean done = false;

			ActivationUserModel activationUser = null;

			if (mSignupListener != null)
				mSignupListener.onAPSStart();

			if (mActivateListener != null)
				mActivateListener.onAPAStart();

			if (mUsageDataListener != null)
				mUsageDataListener.onAPUDStart();

			switch (mOperation) {
				case ACTIVATE:

					// Returns null when the connection cannot be created, the server answers 1001
					// or 1002, the reactivation check fails or anything throws; the listener sees
					// the result, null included, and can stop a non-null user by returning false.
					activationUser = activationGetUser();
					if (mActivateListener != null) {
						done = mActivateListener.onAPAActivationUser(activationUser);
					}
					else {
						done = true;
					}
					// Example: the listener returns true but the user is null, so done becomes
					// false and the second request is never sent; with no listener, a non-null
					// user goes straight to the second request.
					if (done && activationUser != null) {
						done = activationSetUserActivated(activationUser);
					}
					else {
						done = false;
					}

					break;
				case SIGNUP:
					done = signup();
					break;
				case SENDUSAGEDATA:
					done = usageData();
					break;
				default:
					break;
			}

			// Every listener gets the same flag here, even one unrelated to the current operation.
			if (mSignupListener != null)
				mSignupListener.onAPSEnd(done);

			if (mActivateListener != null)
				mActivateListener.onAPAEnd(done);

			if (mUsageDataListener != null)
				mUsageDataListener.onAPUDEnd(done);
		}

		private ActivationUserModel activationGetUser(){
			ActivationUserModel retUser = null;

			try{

				// request 1000: get the activation user
				ActivationRequestModel actReqModel = new ActivationRequestModel(1000, mActivationCode);

				Gson gson = new Gson();
				String jsonActReqModel = gson.toJson(actReqModel);

				HttpURLConnection httpURLConnection = null;

				String url = "http://activationsmart.example/activation";
				boolean created = false;
				try {
					httpURLConnection = HttpURLConnectionHelper.getHttpURLConnection(url, CONNECTION_READ_TIMEOUT, CONNECTION_TIMEOUT);
					created = true;
				} catch (Exception e) {
					Logger.e(e);
				}

				// If the helper threw, no request is sent and the method returns null without
				// calling onAPAError.
				if (created){

					// Closing the PrintWriter flushes the JSON body to the connection, which must
					// happen before the response stream is opened.
					PrintWriter writer = new PrintWriter(httpURLConnection.getOutputStream());
					writer.write(jsonActReqModel);
					closeStream(writer);

					StringBuffer buffer = new StringBuffer();

					BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
					String line = "";
					// Each line gets a carriage return appended, so a multi-line reply keeps its
					// line breaks as whitespace for Gson.
					while( (line = reader.readLine()) != null ){
						buffer.append(line);
						buffer.append('\r');
					}

					closeStream(reader);

					closeConnection(httpURLConnection);

					String jsonActRespModel = buffer.toString();

					ActivationResponseModel resp = gson.fromJson(jsonActRespModel, ActivationResponseModel.class);

					Logger.d("actResp: " + resp);

					// 1001 and 1002 are error responses
					if (resp.getRetCode() == 1001 || resp.getRetCode() == 1002){
						if (mActivateListener != null)
							mActivateListener.onAPAError(resp.getRetCode());
					}
					else {

						ActivationUserModel activationUserModel = resp.getActivationUser();

						boolean areAllCheckPassed = true;

						// already activated and not allowed to reactivate
						if (activationUserModel.getActivationstatus() > 0 && activationUserModel.getCanreactivate() <= 0){
							areAllCheckPassed = false;
						}

						if (areAllCheckPassed){
							retUser = activationUserModel;
						}
						else{
							if (mActivateListener != null)
								mActivateListener.onAPAError(100003);
						}

					}

				}

			}
			catch (Exception ex){
				Logger.e(ex);
			}

			return retUser;
		}

		/**
		 * Sends the second request and treats any readable reply as success: the body is read but
		 * not parsed, and the sync data passed to onAPAActivationDone comes from the user that the
		 * first request fetched.
		 */
		private boolean activationSetUserActivated(ActivationUserModel activationUser){
			boolean done = false;

			try{

				// request 1001: mark the activation user as activated
				ActivationRequestModel actReqModel = new ActivationRequestModel(1001, mActivationCode);

				Gson gson = new Gson();
				String jsonActReqModel = gson.toJson(actReqModel);

				HttpURLConnection httpURLConnection = null;

				String url = "http://activationsmart.example/activation";
				boolean created = false;
				try {
					httpURLConnection = HttpURLConnectionHelper.getHttpURLConnection(url, CONNECTION_READ_TIMEOUT, CONNECTION_TIMEOUT);
					created = true;
				} catch (Exception e) {
					Logger.e(e);
				}

				if (created){

					PrintWriter writer = new PrintWriter(httpURLConnection.getOutputStream());
					writer.write(jsonActReqModel);
					closeStream(writer);

					StringBuffer buffer = new StringBuffer();

					BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
					String line = "";
					while( (line = reader.readLine()) != null ){
						buffer.append(line);
						buffer.append('\r');
					}

					closeStream(reader);

					closeConnection(httpURLConnection);

					if (mActivateListener != null)
						mActivateListener.onAPAActivationDone(activationUser.getSyncurl(), activationUser.getSyncuser(), activationUser.getSyncpwd(), activationUser.getArea());

					done = true;

				}

			}
			catch (Exception ex){
				Logger.e(ex);
			}

			return done;
		}

		/**
		 * Serializes the signup data to a JSON string first, then passes that string into the
		 * request model, which is serialized again as the body.
		 */
		private boolean signup(){
			boolean done = false;

			try {

				Gson gson = new Gson();

				ActivationSignupModel signupModel = new ActivationSignupModel(mName, mSurname, mEmail, mPassword, mCustomerName, mSyncUrl, mArea);
				String jsonSignupModel = gson.toJson(signupModel);

				// request 1002: signup
				ActivationRequestModel actReqModel = new ActivationRequestModel(1002, "", mActivationCode, jsonSignupModel);
				String jsonActReqModel = gson.toJson(actReqModel);

				HttpURLConnection httpURLConnection = null;

				String url = "http://activationsmart.example/activation";
				boolean created = false;
				try {
					httpURLConnection = HttpURLConnectionHelper.getHttpURLConnection(url, CONNECTION_READ_TIMEOUT, CONNECTION_TIMEOUT);
					created = true;
				} catch (Exception e) {
					Logger.e(e);
				}

				if (created) {

					PrintWriter writer = new PrintWriter(httpURLConnection.getOutputStream());
					writer.write(jsonActReqModel);
					closeStream(writer);

					StringBuffer buffer = new StringBuffer();

					BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
					String line = "";
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
						buffer.append('\r');
					}

					closeStream(reader);

					closeConnection(httpURLConnection);

					String jsonActRespModel = buffer.toString();

					ActivationResponseModel resp = gson.fromJson(jsonActRespModel, ActivationResponseModel.class);

					Logger.d("actResp: " + resp);

					// Return codes 1001, 1010 and 1020 each go to onAPSError and leave done false;
					// any other code counts as success and sends the returned user's sync data to
					// onAPSSignupDone.
					if (resp == null || resp.getRetCode() == 1001) {
						if (mSignupListener != null)
							mSignupListener.onAPSError(resp.getRetCode());
					} else if (resp.getRetCode() == 1010){
						if (mSignupListener != null)
							mSignupListener.onAPSError(resp.getRetCode());
					} else if (resp.getRetCode() == 1020){
						if (mSignupListener != null)
							mSignupListener.onAPSError(resp.getRetCode());
					} else {

						ActivationUserModel activationUserModel = resp.getActivationUser();

						done = true;

						if (mSignupListener != null)
							mSignupListener.onAPSSignupDone(activationUserModel.getSyncurl(), activationUserModel.getSyncuser(), activationUserModel.getSyncpwd(), activationUserModel.getArea());
					}

				}

			}
			catch (Exception ex){
				// Any exception, such as a failed read or a reply that cannot be parsed, is logged
				// and leaves done false, so the end callbacks report failure.
				Logger.e(ex);
			}

			return done;
		}

		/**
		 * Posts device and app details with the last sync data; only return code 1001 counts as
		 * failure, and any other code calls onAPUDSendUsageDataDone.
		 */
		private boolean usageData(){
			boolean done = false;

			try{

				Gson gson = new Gson();

				ActivationUsageModel usageModel = new ActivationUsageModel(mSo, mSoVersion, mDeviceName, mAppPackage, mAppVersion, mJsonLastSyncs);
				String jsonUsageModel = gson.toJson(usageModel);

				// request 1003: update usage data
				ActivationRequestModel actReqModel = new ActivationRequestModel(1003, mActivationCode, mDeviceId, jsonUsageModel);
				String jsonActReqModel = gson.toJson(actReqModel);

				HttpURLConnection httpURLConnection = null;

				String url = "http://activationsmart.example/activation";
				boolean created = false;
				try {
					httpURLConnection = HttpURLConnectionHelper.getHttpURLConnection(url, CONNECTION_READ_TIMEOUT, CONNECTION_TIMEOUT);
					created = true;
				} catch (Exception e) {
					Logger.e(e);
				}

				if (created){

					PrintWriter writer = new PrintWriter(httpURLConnection.getOutputStream());
					writer.write(jsonActReqModel);
					closeStream(writer);

					StringBuffer buffer = new StringBuffer();

					BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
					String line = "";
					while( (line = reader.readLine()) != null ){
						buffer.append(line);
						buffer.append('\r');
					}

					closeStream(reader);

					closeConnection(httpURLConnection);

					String jsonActRespModel = buffer.toString();

					ActivationResponseModel resp = gson.fromJson(jsonActRespModel, ActivationResponseModel.class);

					Logger.d("actResp: " + resp);

					if (resp.getRetCode() == 1001){
						if (mUsageDataListener != null)
							mUsageDataListener.onAPUDError(resp.getRetCode());
					}
					else {
						done = true;
						if (mUsageDataListener != null)
							mUsageDataListener.onAPUDSendUsageDataDone();
					}

				}

			}
			catch (Exception ex){
				Logger.e(ex);
			}

			return done;
		}

	}
}
