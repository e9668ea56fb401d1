/*
 * Login screen activity that authenticates a user against locally stored credentials, through the
 * remote sync server, or through Google or Facebook sign-in, and then finishes with a result
 * bundle. onCreate binds the views, adapts them to the configured login type and may start an
 * automatic login from external parameters. customLoginOnclick checks the credentials, and it may
 * first sync a previous user's pending data and then re-run itself. The social paths are a chain
 * of asynchronous steps, each continued through an MdcHandler: account signup, sync signup,
 * activation, then a full data sync. The back press and every successful path end in returnData,
 * which records the login in the shared AppLogin singleton, sets the result and finishes the
 * activity.
 */
package com.belsaro.mdc.android.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.belsaro.android.lib.gui.helper.color.ColorHelper;
import com.belsaro.android.lib.util.Base64Utils;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.fancybuttons.FancyButton;
import com.belsaro.mdc.android.activation.ActivationProcessActivateListener;
import com.belsaro.mdc.android.activation.ActivationProcessSignupListener;
import com.belsaro.mdc.android.activation.ActivationUserModel;
import com.belsaro.mdc.android.advancedfeatures.crypto.MD5;
import com.belsaro.mdc.android.app.AppActivation;
import com.belsaro.mdc.android.app.AppDateTime;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppLogin.LoginMethod;
import com.belsaro.mdc.android.app.AppLogin.LoginType;
import com.belsaro.mdc.android.app.AppLogin.RemoteLoginType;
import com.belsaro.mdc.android.app.AppLogin.UserParams;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppSync;
import com.belsaro.mdc.android.gui.dialog.RecoverPasswordDialog;
import com.belsaro.mdc.android.gui.helper.MainThreadUtil;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.helper.PrivacyAndTerms;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MdcHandler;
import com.belsaro.mdc.android.sync.SyncProcessLoginListener;
import com.belsaro.mdc.android.sync.SyncProcessSignupListener;
import com.belsaro.mdc.android.sync.SyncProcessSyncDataListener;
import com.belsaro.mdc.android.sync.model.SyncUserDescription;
import com.belsaro.mdc.android.sync.model.server.LoginExtraData;
import com.belsaro.mdc.android.sync.model.server.SignupExtraData;
import com.belsaro.mdc.android.sync.model.server.SyncUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FrmLogin extends FrmModel {

	// Variables
	private boolean mSocialLoginEnabled 	= false;
	/**
	 * The two social flags, together with mSocialLoginEnabled, gate every social path: button
	 * visibility, the init calls in onCreate and the dispatch in onActivityResult. onCreate
	 * assigns all three.
	 */
	private boolean mFacebookLoginEnabled	= false;
	private boolean mGoogleLoginEnabled 	= false;		
	
	// Social login
	private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 8659;
	/**
	 * Created only by initGoogleLogin. googleLoginOnClick and socialLogout dereference it, so they
	 * rely on Google login being enabled and initialised first.
	 */
	private GoogleSignInClient mGoogleSignInClient;
	
	// Fields
	private LinearLayout 	llSocialLogin 			= null;
	/**
	 * These view references are bound once in onCreate and read later by click handlers and
	 * asynchronous callbacks, which therefore assume onCreate has already run.
	 */
	private TextInputLayout txtUserIL 				= null;
    private TextInputLayout txtPwdIL 				= null;
	private EditText 		txtUser 				= null;
	private EditText 		txtPwd 					= null;
	private CheckBox 		chkRememberMe 			= null;	
	private TextView 		lblSpacer				= null;
	private TextView 		lblExtraButtonCH 		= null;
	private TextView 		lblSignupCH 			= null;
	private TextView 		lblPasswordRecoverCH 	= null;
	private TextView 		txtMessage 				= null;
	private FancyButton 	btnCustomLogin 			= null;
	private FancyButton 	btnFacebookLogin 		= null;	
	private FancyButton 	btnGoogleLogin 			= null;	
	
	
	// Facebook
	private CallbackManager mFacebookCallbackManager	= null;		

	// Keys constants
	public static final String RETURN_LOGGEDIN				= "keyreturnloggedin";
	/**
	 * The caller reads these result extras: RETURN_LOGGEDIN carries returnData's loggedIn argument
	 * and RETURN_SYNCALLDATA its syncDirect argument.
	 */
	public static final String RETURN_SYNCALLDATA			= "keyreturnsyncalldata";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.frm_login);
            
            // Set accent color for ui components
            ColorHelper.applyAccentColor(getRootView(), getResources().getColor(R.color.signInSignUpForeground));            	
			
			mGoogleLoginEnabled		= false;
			mFacebookLoginEnabled	= false;		
            // Derived from the two flags just assigned. With both false, the social layout, both
            // buttons and both init calls further down stay off.
            mSocialLoginEnabled = (mGoogleLoginEnabled || mFacebookLoginEnabled);

			// Main layout
			LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);			
            
            // Get reference
            AppLogin appLogin = AppLogin.getInstance();
            
			// Hide header items, then show only the main logo
			ImageView imgHeaderIcon = (ImageView)findViewById(R.id.headerIcon);
	    	// Every header element is hidden first, and only the about logo is made visible again
	    	// a few lines below.
	    	imgHeaderIcon.setVisibility(View.GONE);
	    	
	    	ImageView imgHeaderLogoAbout = (ImageView) findViewById(R.id.headerLogoAbout);
			imgHeaderLogoAbout.setVisibility(View.GONE);
			
			ImageView imgHeaderLogoLogin = (ImageView)findViewById(R.id.headerLogoLogin);
			imgHeaderLogoLogin.setVisibility(View.GONE);

			TextView headerText = (TextView) findViewById(R.id.headerText);
			headerText.setVisibility(View.GONE);							            
	    	
			// Show MDC main logo 
			imgHeaderLogoAbout.setVisibility(View.VISIBLE);
			
			// Login controls
		    txtUserIL 	= (TextInputLayout)findViewById(R.id.txtUserIL);
    		txtPwdIL	= (TextInputLayout)findViewById(R.id.txtPwdIL);
		    txtUser 	= (EditText) findViewById(R.id.txtUser);
		    txtPwd 		= (EditText) findViewById(R.id.txtPwd);
			txtMessage 	= (TextView) findViewById(R.id.txtMessage);
		    // Starts empty; message() fills it during the social signup steps and clears it again
		    // at the end of the sync signup.
		    txtMessage.setText("");	
		    
		    chkRememberMe 	= (CheckBox)findViewById(R.id.chkRememberMe);
			chkRememberMe.setVisibility(View.GONE);
			// The checkbox is hidden, pre-checked and disabled, and nothing in this form unchecks
			// it. So returnData reads it as checked and sets remember-me on every login.
			chkRememberMe.setChecked(true);
			chkRememberMe.setEnabled(false);
			
			// Social login
			llSocialLogin = (LinearLayout)findViewById(R.id.llSocialLogin);

			llSocialLogin.setVisibility(View.GONE);
			if (mSocialLoginEnabled) {
				llSocialLogin.setVisibility(View.VISIBLE);
			}				

			// Facebook
			btnFacebookLogin = (FancyButton)findViewById(R.id.facebook_login_button);
			btnFacebookLogin.setVisibility(View.GONE);
			if (mFacebookLoginEnabled) {
				btnFacebookLogin.setVisibility(View.VISIBLE);
			}
			btnFacebookLogin.setOnClickListener(v -> {	
                // The key is specific to this control. When PreventDblClick refuses the key, the
                // tap is dropped and no second Facebook login starts.
                if (!PreventDblClick.canClick("FrmLogin.btnFacebookLogin")) return;	
				facebookLoginOnclick();
			});
				
			// Google
			btnGoogleLogin = (FancyButton)findViewById(R.id.google_login_button);
			btnGoogleLogin.setVisibility(View.GONE);
			if (mGoogleLoginEnabled) {
				btnGoogleLogin.setVisibility(View.VISIBLE);
			}
			btnGoogleLogin.setOnClickListener(v -> {
				// Unlike the other clickable controls here, this button is not guarded by
				// PreventDblClick.
				googleLoginOnClick();
			});														
				
			// Custom login
			btnCustomLogin = (FancyButton)findViewById(R.id.custom_signin_button);
			btnCustomLogin.setOnClickListener(v -> {
                if (!PreventDblClick.canClick("FrmLogin.btnCustomLogin")) return;	
                customLoginOnclick();
			});

			// Spacer label
			lblSpacer = (TextView)findViewById(R.id.lblSpacer);
			lblSpacer.setVisibility(View.GONE);			
			
		    // Custom button (inside login layout)
			lblExtraButtonCH  = (TextView)findViewById(R.id.lblExtraButtonCH);										
			lblExtraButtonCH.setVisibility(View.GONE);
			// The extra button appears only when the lblExtraButton string resource is non-empty.
			// A tap opens extraButtonLink in the embedded web view and does nothing if that
			// resource is empty. A remote login response can later replace the title and target.
			final String labelExtraButton = getString(R.string.lblExtraButton);			
			if (!labelExtraButton.isEmpty()) {
					lblExtraButtonCH.setVisibility(View.VISIBLE);				
					lblExtraButtonCH.setText(labelExtraButton);
					lblExtraButtonCH.setOnClickListener(v -> {
						final String extraButtonLink = getString(R.string.extraButtonLink);
						if (!extraButtonLink.isEmpty()) {
							openEmbeddedWebPage(lblExtraButtonCH.getText().toString(), extraButtonLink);
						}
					});																	
			}		    		

			// Signup label
			lblSignupCH = (TextView)findViewById(R.id.lblSignupCH);
			// Signup opens the embedded web view rather than a native form; see signup().
			lblSignupCH.setOnClickListener(v -> {
                if (!PreventDblClick.canClick("FrmLogin.lblSignupCH")) return;	
			    signup();
			});
			
			// Recover password label
			lblPasswordRecoverCH = (TextView)findViewById(R.id.lblPasswordRecoverCH);
			lblPasswordRecoverCH.setOnClickListener(v -> {
                if (!PreventDblClick.canClick("FrmLogin.lblPasswordRecoverCH")) return;	
			    recoverPassword();
			});

			// Hide signup and password recover links
			lblSignupCH.setVisibility(View.GONE);
			// Both links are hidden unconditionally here, so the spacer check below finds them not
			// visible and the spacer stays hidden.
			lblPasswordRecoverCH.setVisibility(View.GONE);;
			
			// Set but must call after "lblSignupCH" and "lblPasswordRecoverCH" properties
			TextInputLayout til = (TextInputLayout)findViewById(R.id.txtUserIL);
			til.setHint(getString(R.string.hintEnterEmail)); 
			
			// Any login type other than NORMAL hides the password field. customLoginOnclick then
			// skips its required-password check, because that check tests visibility, and the
			// remote branch reuses the user value as the password.
			if (appLogin.getLoginType() != LoginType.NORMAL) {	
				txtPwd.setVisibility(View.GONE);
				txtPwdIL.setVisibility(View.GONE);
			}
			if (appLogin.getLoginType() == LoginType.NUMERIC_USER_ONLY) {
				// NUMERIC_USER_ONLY also hides the password (it is not NORMAL) and restricts the
				// user field to digits.
				txtUser.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			
			// Show the spacer only when both links are visible
			if (lblSignupCH.getVisibility() == View.VISIBLE && lblPasswordRecoverCH.getVisibility() == View.VISIBLE) {
				lblSpacer.setVisibility(View.VISIBLE);
			}				 		    
		    
		    // Add label for "Privacy and Terms"	    
		    PrivacyAndTerms.setPrivacyAndTermsPanel(this,
		    										llMain,
		    										PrivacyAndTerms.Type.B2B_LOGIN,
		    										getResources().getColor(R.color.signInSignUpForeground),
		    					                    new CompoundButton.OnCheckedChangeListener() {
								                        @Override
								                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								                        	// Checking the privacy and terms box enables the
								                        	// Facebook and custom login buttons and both text
								                        	// fields. Unchecking disables them and clears the
								                        	// typed user and password. The Google button is not
								                        	// touched by this listener.
								                        	if (isChecked) {
											                	btnFacebookLogin.setEnabled(true);
											    				btnCustomLogin.setEnabled(true);
											    				txtUser.setEnabled(true);
											    				txtPwd.setEnabled(true);								                        		
								                        	} else {
								                        		btnFacebookLogin.setEnabled(false);
												    			btnCustomLogin.setEnabled(false);
												    			txtUser.setEnabled(false); txtUser.setText("");
												    			txtPwd.setEnabled(false); txtPwd.setText("");								                        		
								                        	}
								                        }
								                    });
		    
			try {	
				// Fill user field
				if (appLogin.isRememberUserAtLogin() && appLogin.isLastLoggedUser()) {
				        // The last user is prefilled only when remembering is on and a last user
				        // is stored. The value guest, compared ignoring case, is never prefilled.
				        String sParamLastLoggedUser = appLogin.getLastLoggedUser();
				        if (!sParamLastLoggedUser.equalsIgnoreCase("guest")) {
				            txtUser.setText(sParamLastLoggedUser);
				        }
				}
				
				// If there are external parameters force the login by calling the
				// customLoginOnclick() handler with delay (reflect external credential)  
				if (appLogin.hasExternalLoginParams()) {						
					// External credentials overwrite whatever was prefilled above, including a
					// remembered user.
					txtUser.setText(appLogin.getExternalUser()); 
					txtPwd.setText(appLogin.getExternalPwd());
					
					// The login runs through a handler 100 ms later instead of inside onCreate.
					// The external parameters are reset first, and customLoginOnclick then reads
					// the values copied into the fields above.
					new MdcHandler() {
						@Override
						public void handleMessage(Message msg) {
							// Reset parameters for external login
							appLogin.resetExternalLoginParams();
							customLoginOnclick();
						}
					}.sendEmptyMessageDelayed(0, 100);					
				}			
			} catch (Exception error) {
			    // Any failure while prefilling or scheduling the external login is only logged,
			    // and the form stays open for manual input.
			    Logger.e(error);
			}
			
			// Init FacebookLogin
			if (mFacebookLoginEnabled) {
				// Registers the Facebook callback before any button tap. Without this registration
				// onActivityResult would have no CallbackManager to forward to.
				initFacebookLogin();
			}
			
			// Init GoogleLogin
			if (mGoogleLoginEnabled) {
				initGoogleLogin();
			}
		}
	
	@Override
	public void onBackPressed() {
		// Back closes the form without a login: loggedIn and syncDirect are false and nothing is
		// written to AppLogin. The result code is still RESULT_OK, so callers must read
		// RETURN_LOGGEDIN to tell the outcomes apart.
		returnData(LoginMethod.NONE, false, false, false);   // Finish and return NO_LOGGED
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Google results are recognised by REQUEST_CODE_GOOGLE_SIGN_IN. Any other result goes to
		// the Facebook CallbackManager, which exists only when Facebook login is enabled; with
		// both social flags false nothing is dispatched.
		if (mGoogleLoginEnabled && requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			googleHandleSignInResult(task);
		} else if (mFacebookLoginEnabled) {
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}		
	}

	private void message(final String msg) {
		// The text is set through MainThreadUtil, so the sync and activation listener callbacks
		// that call message can update the view whatever thread they run on.
		MainThreadUtil.runOnMainThread(() -> {
			txtMessage.setText(msg);
		});
	}

	private void message(int resID) {
		try {
			// A failing resource lookup is logged instead of thrown, and the previous message
			// stays on screen.
			message(getString(resID));
		} catch (Exception error) {
			Logger.e(error);
		}
	}			
	
	//
	// -- Facebook login --
	//
	
	private void initFacebookLogin() {
		// Registers a single callback on the LoginManager singleton. Only onSuccess continues the
		// flow; cancel and error are just logged and leave the form as it is.
		LoginManager loginManager = LoginManager.getInstance();
		mFacebookCallbackManager = CallbackManager.Factory.create();
		loginManager.registerCallback(mFacebookCallbackManager,
			    new FacebookCallback<LoginResult>() {
			        @Override
			        public void onSuccess(LoginResult loginResult) {
						Logger.d("FrmLogin.initFacebookLogin.registerCallback onSuccess: " + loginResult);
						facebookLoginOnSuccess(loginResult);
			        }
			
			        @Override
			        public void onCancel() {
						Logger.d("FrmLogin.initFacebookLogin.registerCallback onCancel");
			        }
			
			        @Override
			        public void onError(FacebookException exception) {
						Logger.d("FrmLogin.initFacebookLogin.registerCallback onError");
			        }
					});
	}	

	private void initGoogleLogin() {
		// The e-mail scope is requested besides default sign-in because the e-mail becomes the
		// base of the social username and of the derived password.
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions);
	}

    // ** HIDE SOFT KEYBOARD HELPER METHOD
    private void hideKeyboard(View view) {
        try {
            // Any exception is swallowed, so a failure here only leaves the soft keyboard visible.
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception error) {
        }
    }

	//
	// -- Signup --
	//
	
	private void signup() {
		// Opens the embedded web page with the signup label text as title and an empty URL.
		String userSignupTitle = lblSignupCH.getText().toString(); 
		openEmbeddedWebPage(userSignupTitle, "");
	}	

	/**
	 * Per-day counter of password recovery requests. Gson stores it as JSON in AppParams under the
	 * recoverpasswordcount key.
	 */
	private class RecoverPasswordCount {

		private long	yyyymmdd 	= 0;	//	Date in format yyyyMMdd (e.g. 20170102) 
		private int 	count 		= 0;	// 	Number of times password has been recovered
		
		public RecoverPasswordCount(long yyyymmdd, int count) {
			this.yyyymmdd = yyyymmdd;
			this.count = count;
		}
		
		public long getYyyymmdd() {
			return yyyymmdd;
		}
		public int getCount() {
			return count;
		}		
	}
	
	/**
	 * Counts recovery requests per calendar day and shows RecoverPasswordDialog only for the first
	 * three of the same day. The count is saved before the limit check, so later requests that day
	 * keep raising the stored value.
	 */
	private void recoverPassword() {
	    // Check if maximum number of password recovery has been reached
		final int 		PASSWORD_RECOVERY_MAX 	= 3;
		AppParams 		appParams 				= AppParams.getInstance();
		String 			sParamRecoverCount 		= appParams.getStringValue("recoverpasswordcount");
		RecoverPasswordCount recoverCount = null;
		Gson gson = new Gson();
		try {
			// An absent value makes Gson return null, and a malformed one throws and is logged.
			// Both leave recoverCount null, which restarts the count at 1.
			recoverCount = gson.fromJson(sParamRecoverCount, RecoverPasswordCount.class); 
		} catch (Exception error) {
			Logger.e(error);
		}
		
		// Retrieve date
		int DATE_FORMAT = 7;	// yyyyMMdd
    	Date date = new Date(); 
		long yyyymmdd = 0;
		try {
			// If formatting or parsing the date fails, yyyymmdd stays 0 and is compared and stored
			// as 0.
			yyyymmdd = Long.parseLong(AppDateTime.convertDateToString(date, DATE_FORMAT));
		} catch (Exception error) {
			Logger.e(error);
		}
		
		int count = 1;
		if (recoverCount == null) {
			count = 1;
			recoverCount = new RecoverPasswordCount(yyyymmdd, count);
		} else {
			// Same day: increment counter
			if (recoverCount.getYyyymmdd() == yyyymmdd) {
				// For example, a stored {20170102, 2} with today 20170102 gives count 3 and the
				// dialog still shows; the next request gives 4 and no dialog. A record from
				// another day keeps count at 1 and restarts the day.
				count = recoverCount.getCount() + 1;
			} 
			recoverCount = new RecoverPasswordCount(yyyymmdd, count);
		}
		
		// Save
		try {
			// If serialisation fails, the string read earlier is written back unchanged.
			sParamRecoverCount = gson.toJson(recoverCount, RecoverPasswordCount.class);
		} catch (Exception error) {
			Logger.e(error);
		}
		appParams.setValue("recoverpasswordcount", sParamRecoverCount);
		
		// Show dialog
		if (count <= PASSWORD_RECOVERY_MAX) {
			RecoverPasswordDialog recoverPassDialog = new RecoverPasswordDialog(this);
			recoverPassDialog.show();	
		}
	}

	
	
	private void openEmbeddedWebPage(String title, String url) {
        Bundle data = new Bundle();	

        // FrmWebView reads the url, title and builtinzoom keys; built-in zoom is always off for
        // pages opened from this form.
        data.putSerializable("url", url);	
        data.putSerializable("title", title);	
        data.putSerializable("builtinzoom", false);
        showForm(FrmWebView.class, 0, data, true, false);		
	}
	
	
	//
	// -- Google login --
	//
	
	private void googleLoginOnClick() {
		// The result returns through onActivityResult under REQUEST_CODE_GOOGLE_SIGN_IN and is
		// handled by googleHandleSignInResult.
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);		
	}
	
	// Extract data if sign in was successful
	private void googleHandleSignInResult(Task<GoogleSignInAccount> completedTask) {
		String firstname, lastname, email, pictureUrl, fakePwd;
		
		try {
			// getResult throws ApiException when the sign-in failed or was cancelled. That
			// exception is logged and the social flow stops here with the form still open.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			firstname 	= StringUtils.trim(account.getGivenName());
			lastname 	= StringUtils.trim(account.getFamilyName());			
			email		= StringUtils.trim(account.getEmail());						
			// The password is derived rather than typed: the MD5 of the trimmed e-mail. The same
			// account therefore yields the same credentials on every sign-in.
			fakePwd	 	= StringUtils.trim(MD5.toMD5(email));
			try {
				// An exception anywhere in this block, for example from an account with no photo
				// URL, causes a Google sign-out and is logged. Execution still continues
				// afterwards with socialActivationSignup.
				pictureUrl = StringUtils.trim(account.getPhotoUrl().toString());
				Logger.d("GOOGLE", "pictureUrl: " + pictureUrl);
				
				// The picture downloads asynchronously as profile_google.jpg. When it arrives it
				// is shrunk, Base64-encoded and stored as the external photo, independently of the
				// signup chain that runs meanwhile.
				AppResources.with(this)
					.visibility(AppResources.ResourceVisibility.PUBLIC)						
					.load(pictureUrl, "profile_google.jpg")
					.listener(new AppResources.Callback() {									
							@Override
							public void onFinish(boolean loaded, Uri filePathUri, Object userData) {
								if (filePathUri != null) {
									File file = new File( filePathUri.getPath() );
									String img = getBase64DecodedProfileImg(file);
									AppLogin appLogin = AppLogin.getInstance();
									appLogin.setUserParamsExtPhoto(img);
								}
							}									
						}
					).getResource();
			} catch (Exception error) {			    
				socialLogout(LoginMethod.B2C_GOOGLE);
				Logger.e(error);
			}

			// Starts the chain socialActivationSignup, then socialSyncSignup, then
			// socialActivationActivate, then socialLoginDone, where each step starts the next from
			// its handler.
			socialActivationSignup(LoginMethod.B2C_GOOGLE, firstname, lastname, email, fakePwd);
			
		} catch (ApiException error) {
			Logger.e(error);
		}		

	}

	
	//
	// -- Facebook login --
	//
	
	private void facebookLoginOnclick() {	
		// Requests only the email read permission. The outcome reaches the callback registered in
		// initFacebookLogin via onActivityResult.
		List<String> permissionNeeds = Arrays.asList("email");
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
	}	
	
			
	
	// Start an asynchronous function to retrieve facebook profile data
	private void facebookLoginOnSuccess(LoginResult loginResult) {		
		// Sign-in successful!
		
		// Facebook profile data retrieve handler
		MdcHandler handler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {
                // The Graph callback delivers the profile JSON here as msg.obj. A missing
                // first_name, last_name or email makes getString throw, which is logged and ends
                // the flow without signup.
                try {
					// Get facebook user data						                        
	                JSONObject jsonProfile = (JSONObject) msg.obj;
	                Logger.d("FACEBOOK", "JSONObject jsonProfile: " + jsonProfile.toString());

					String pictureUrl;
					String firstname = StringUtils.trim(jsonProfile.getString("first_name"));
					String lastname	= StringUtils.trim(jsonProfile.getString("last_name"));
					String	email		= StringUtils.trim(jsonProfile.getString("email"));
					String	fakePwd	= StringUtils.trim(MD5.toMD5(email));
					try {
						// The picture URL is nested at picture.data.url, and each level is
						// re-parsed from its string form. Any failure here only skips the photo;
						// the signup below still runs.
						JSONObject pictureJSON = new JSONObject(StringUtils.trim(jsonProfile.getString("picture")));
						JSONObject dataJSON = new JSONObject(StringUtils.trim(pictureJSON.getString("data")));																
						pictureUrl = StringUtils.trim(dataJSON.getString("url"));

						AppResources.with(FrmLogin.this)
							.visibility(AppResources.ResourceVisibility.PUBLIC)						
							.load(pictureUrl, "profile_facebookprofile.jpg")
							.listener(new AppResources.Callback() {
									@Override
									public void onFinish(boolean loaded, Uri filePathUri, Object userData) {
										if (filePathUri != null) {
											File file = new File( filePathUri.getPath() );
											String img = getBase64DecodedProfileImg(file);
											AppLogin appLogin = AppLogin.getInstance();
											appLogin.setUserParamsExtPhoto(img);
										}
									}									
								}
							).getResource();
					} catch (Exception error) {
						Logger.e(error);
					}

					// Sign-in and signup social
					socialActivationSignup(LoginMethod.B2C_FACEBOOK, firstname, lastname, email, fakePwd);
					
				} catch (Exception e) {
                    Logger.e(e);
				}
			
			}
		};	
		
		
		// The me request runs asynchronously with the login's access token. Its completion posts
		// response.getJSONObject() to the handler above, and an exception while posting signs out
		// of Facebook.
		GraphRequest request = GraphRequest.newMeRequest(
				loginResult.getAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
			            @Override
			            public void onCompleted(JSONObject object, GraphResponse response) {
							Logger.d("FACEBOOK", "FrmLogin.facebookLoginOnSuccess.GraphRequest.newMeRequest response: " + response.toString());
			                try {		                	
							handler.sendMessage(
								handler.obtainMessage(
									response.getJSONObject()
								)
							);		                	
			                } catch (Exception error) {
			                	// Facebook login social handler error
			                	socialLogout(LoginMethod.B2C_FACEBOOK);			                	
			                	Logger.e(error); 
			                }

			            }
                   });
		
		// Set of profile data to be required to Facebook platform
		Bundle parameters = new Bundle();
		// Requested profile fields. The handler reads first_name, last_name, email and picture; id
		// and name are only logged as part of the JSON.
		parameters.putString("fields", "id,name,first_name,last_name,email,picture");
		request.setParameters(parameters);
		request.executeAsync();		
	}	
	
    
    //
    // -- Social sign in and signup --
    //
	
	private void socialLoginDone(final LoginMethod loginType) {
		// Final step fired by login successful:
		// - Sync all data from the server
		// - Close form with login successful
		
		MdcHandler handler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {				
				// Close form with login successful
				returnData(loginType, true, true, true);
			}
		};
		
		// Final social step: a full data sync. When it ends, the handler closes the form with
		// loggedIn, syncDirect and forceSyncDirect all true.
		boolean waitForAsyncSync;
        AppSync appSync = AppSync.getInstance();
        try {
	        // The end callback fires the handler without looking at success or the error code, so
	        // the form closes after any completed sync run.
	        waitForAsyncSync = appSync.asyncSyncAllData(this, new SyncProcessSyncDataListener() {										
					@Override
					public void onSyncProcessStartSync() {}										
					@Override
					public void onSyncProcessShowMessage(String message) {}										
					@Override
					public void onSyncProcessEndSyncData(boolean success,
														 boolean syncHasMessages,
														 boolean syncHasQuestionnaires,
														 int syncErrorCode,
														 int syncTransmissionLogID,
														 boolean syncWithError) {
						handler.sendEmptyMessage();	
					}										
			});
	        
			// The sync dialog is shown only when asyncSyncAllData returns true. With false, the
			// form waits for the listener without a dialog.
			if (waitForAsyncSync) {
				showSyncDialog();
			}	        
	        
        } catch (Exception error) {
           Logger.e(error);
        }
	}
	
	private void socialActivationActivate(final LoginMethod loginType) {
	    // Activate app for server
		AppLogin appLogin = AppLogin.getInstance();
		String activationUser = appLogin.getUserParams().getUser() + "|" + appLogin.getUserParams().getServerArea();
		
		// Handler to finish operation
		MdcHandler handler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {								
				// Continue with sync of the data and close login
				socialLoginDone(loginType);
			}
		};
		
		// Do activation and call the handler method when done
		AppActivation appActivation = AppActivation.getInstance();
		// The flow continues only on onAPAActivationDone or on error 100003. Any other error is
		// logged and stops the chain with the form still open.
		appActivation.activate(activationUser, new ActivationProcessActivateListener() {						
			@Override
			public void onAPAStart() { }																						
			@Override
			public boolean onAPAActivationUser(ActivationUserModel activationUserModel) { return true; }													
			@Override
			public void onAPAError(final int errorNumber) {
				Logger.d("SOCIAL", "FrmLogin.socialActivationActivate.onAPAError: " + ActivationProcessActivateListener.retCodeToString(errorNumber));
				// Already activated: continue anyway
				if (errorNumber == 100003) {		
					handler.sendEmptyMessage();
				}
			}	
			@Override
			public void onAPAEnd(final boolean success) { }			
			@Override
			public void onAPAActivationDone(String activationId, String name, String userId, String groupName) {
				handler.sendEmptyMessage();
			}			
		});			
	}
	
	private void socialSyncSignup(final LoginMethod loginType) {

		// Handler to continue (next step)
		MdcHandler handler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {				
				socialActivationActivate(loginType);
			}
		};		
	
		// Sync signup
		AppSync appSync = AppSync.getInstance();
	    // The handler moves on to activation whether signedUp is true or false. The status text is
	    // set when the sync starts and cleared when it ends.
	    appSync.asyncSignup(this, new SyncProcessSignupListener() {			
			@Override
			public void onSyncProcessStartSync() {
				message(R.string.msgSignupSyncServerConnection);
			}
			@Override
			public void onSyncProcessShowMessage(String message) {
			}
			@Override
			public void onSyncProcessEndSignup(final boolean signedUp, final SignupExtraData signupExtraData) {								
				message("");				
				Logger.d("SOCIAL", "FrmLogin.socialSyncSignup signedUp: " + signedUp);
				handler.sendEmptyMessage(0);
			}
		});
	    
	}			
	
	
	private void socialActivationSignup(final LoginMethod loginType, 
										final String firstName,
										final String lastName,
										final String email,
										final String fakePwd) {
				
		MdcHandler handler = new MdcHandler() {
			@Override
			public void handleMessage(Message msg) {								
				// Continue with sync signup
				socialSyncSignup(loginType);
			}
		};			
		
		
		
		String username = email + (loginType == LoginMethod.B2C_GOOGLE ? "_GOG" : (loginType == LoginMethod.B2C_FACEBOOK ? "_FB" : ""));		
		
		// Set member var for temporary login
		AppLogin appLogin = AppLogin.getInstance();			
		// Stores the credentials in AppLogin before signup starts, so the later sync and
		// activation steps read this username through getUserParams.
		appLogin.setUserParams("", "", username, fakePwd);

        appLogin.setUserParamsExtName(firstName);	                    // Extra data
        appLogin.setUserParamsExtSurname(lastName);                 // Extra data
        appLogin.setUserParamsExtEmail(email);                      // Extra data
		
		// Get reference
		AppActivation appActivation = AppActivation.getInstance();
		
		// Start asynchronous signup
		appActivation.signup(firstName, lastName, username, fakePwd, "", "", "", new ActivationProcessSignupListener() {
	
		public void onStart() { 
		}
	
		@Override
		public void onAPSStart() {
			message(R.string.msgSignupActivationServerConnection);
		}
	

		@Override
		public void onAPSSignupDone(final String deviceActivationId, final String name, final String userId, final String groupName) {									
			// A successful account signup continues with the sync signup step through the handler.
			handler.sendEmptyMessage();
		}		
		
		@Override
		public void onAPSError(final int errorNumber) {
			Logger.d("SOCIAL", "FrmLogin.socialActivationSignup.onAPSError: " + ActivationProcessSignupListener.retCodeToString(errorNumber));
			
			// An existing user is handled like a successful signup, so returning social users go
			// on to sync and activation. The other errors show a message and sign out of the
			// provider, which ends the flow.
			switch (errorNumber) {
                case 1010:		// User already exists
                    handler.sendEmptyMessage();
                    break;
                case 1020:		// Signup not allowed
        			message(R.string.msgSignupNotAllowedError);
        			socialLogout(loginType);
                    break;	
                default:
                	message(R.string.msgSignupActivationError);
                	socialLogout(loginType);
                	break;							
				}
		}		

		@Override
		public void onAPSEnd(final boolean success) { }
		
		
		});
	}	
	
	
	private void socialLogout(LoginMethod loginType) {
		// Only Facebook and Google sessions are closed; other login methods do nothing here. The
		// Google branch needs mGoogleSignInClient from initGoogleLogin.
		if (loginType == LoginMethod.B2C_FACEBOOK) {
			LoginManager.getInstance().logOut();
		} else if (loginType == LoginMethod.B2C_GOOGLE) {
			mGoogleSignInClient.signOut();
		}
	}
	
	
    //
    // -- Custom login --
    //	
	
	@SuppressLint("SetTextI18n")
    private void customLoginOnclick() {
		// Get reference
		AppLogin appLogin = AppLogin.getInstance();

        // Hide keyboard
        hideKeyboard(txtUser);

		// Remote login
        final boolean remoteLogin = (appLogin.getRemoteLoginType() != RemoteLoginType.NONE);
        // Any remote login type other than NONE takes the server branch. CHECK_ALWAYS additionally
        // disables the shortcut that accepts a returning user's stored password without contacting
        // the server.
        final boolean checkRemoteLoginAllTime = (appLogin.getRemoteLoginType() == RemoteLoginType.CHECK_ALWAYS);
        

        final LoginType loginType = appLogin.getLoginType();
		

		// Local login
		String sTypedUser = StringUtils.trim(txtUser.getText().toString());
		// Typed values are trimmed before every comparison, so surrounding spaces never cause a
		// mismatch.
		String sTypedPwd  = StringUtils.trim(txtPwd.getText().toString());

		UserParams up 		= appLogin.getUserParams();
		String sParamUser 	= up.getUser();
		String sParamPwd 	= up.getPassword();
		
		// The last logged user decides between the local shortcut, the check for a previous user's
		// pending data, and the final sync after a remote login.
		String sParamLastLoggedUser = appLogin.getLastLoggedUser();

		// Required fields
		if (txtUser.getVisibility() == View.VISIBLE) {
			// Only visible fields are required. An empty field sets an inline error and aborts
			// before anything is compared or sent.
			if (sTypedUser.isEmpty()) {
				txtUser.setError(getString(R.string.msgValueRequired));
				return;
			}
		}
		// With the password field hidden, as for every non-NORMAL type, an empty password passes
		// this check.
		if (txtPwd.getVisibility() == View.VISIBLE) {  
			if (sTypedPwd.isEmpty()) {
				txtPwd.setError(getString(R.string.msgValueRequired));
				return;
			}
		}
		
		// Hide extra button (shown again after login if needed)
		lblExtraButtonCH.setVisibility(View.INVISIBLE);
		
		// Compare user and password entered (local login)
		if (!remoteLogin) {
			
			// Local login: the typed values are compared only with the credentials already stored
			// in AppLogin, and the server is never contacted.
			boolean isAuthenticated = false;
			
			// The user-only types ignore the password entirely. NORMAL requires both values to
			// match exactly, with case-sensitive comparison.
			if (loginType == LoginType.USER_ONLY) {
				isAuthenticated = (sTypedUser.equals(sParamUser)) ? true : false;
			} else if (loginType == LoginType.NUMERIC_USER_ONLY) {
				isAuthenticated = (sTypedUser.equals(sParamUser)) ? true : false;					
			} else {
				isAuthenticated = (sTypedUser.equals(sParamUser) && sTypedPwd.equals(sParamPwd)) ? true : false;
			}
			
			// On a mismatch the form stays open with a toast, and nothing in AppLogin changes.
			if (!isAuthenticated) {
				// Password ERROR
				showToast(getString(R.string.msgLoginError));	
				
			} else {
				// These are passed positionally: loggedIn true, syncDirect false, forceSyncDirect
				// false.
				boolean isLoggedInWithRemoteLogin 	= true;
				boolean isLoggedInWithLocalLogin 	= false;
				boolean isSyncAllData 				= false;
				returnData(LoginMethod.B2B_ACTIVATION, isLoggedInWithRemoteLogin, isLoggedInWithLocalLogin, isSyncAllData);				
			}
			
		} else { 

			// ==
			// Compare remotly
			// ==
			
			if (loginType == LoginType.USER_ONLY || loginType == LoginType.NUMERIC_USER_ONLY) {
				// For user-only types the user value doubles as the password. For example, typed
				// user 1234 is sent and compared as password 1234.
				sTypedPwd = sTypedUser;
			}
			
			// NOTE: if there is any locale sync data. Avoid to remove old user unsynced data.
			boolean oldUserDataToSync = false;
			// Only switching to a different user (ignoring case) while a previous user is known
			// triggers the check for pending data.
			if (!sParamLastLoggedUser.equals("") && !sParamLastLoggedUser.equalsIgnoreCase(sTypedUser)) {
				oldUserDataToSync = existOldAccountDataToSync();
			}
				
			if (oldUserDataToSync) {
				// Avoid to remove old user unsynced data. Enforce to sync all data for old user.	
				try {
					MdcHandler positiveActionPerformedHandler = new MdcHandler() {
						@Override
						public void handleMessage(Message msg) {
							customLoginOnclick();
						}
					};  							
					
					boolean waitForAsyncSync = false;
					AppSync appSync = AppSync.getInstance();
					
					// The previous user's pending data is synced before the new user logs in.
					// After a successful sync the whole login is re-run 100 ms later from the
					// current field values; a failed sync leaves the form waiting.
					waitForAsyncSync = appSync.asyncSyncData(this, new SyncProcessSyncDataListener() {										
						@Override
						public void onSyncProcessStartSync() { }										
						@Override
						public void onSyncProcessShowMessage(String message) { }										
						@Override
						public void onSyncProcessEndSyncData(boolean successSyncData,
															 boolean withSettings,
															 boolean withQuestionnaires,
															 int errorMessageCode,
															 int syncTransmissionLogID,
															 boolean syncWithError) {
							// Retry the login once the old user data has been synchronized
							if (successSyncData) {
								positiveActionPerformedHandler.sendEmptyMessageDelayed(0, 100);
							} 
						}										
					});
					
					if (waitForAsyncSync) {
						showSyncDialog();
					}	        							
				} catch (Exception error) {
				   Logger.e(error);
				}					
			} else {
				// A returning user (same name as the last login, ignoring case) without
				// CHECK_ALWAYS has the stored password checked locally, and the server is not
				// contacted.
				if (!sParamLastLoggedUser.equals("") && sTypedUser.equalsIgnoreCase(sParamLastLoggedUser) && !checkRemoteLoginAllTime) {	
					// Use local login without remote login control
					if (sParamPwd.equals(sTypedPwd) || (loginType != LoginType.NORMAL && sParamPwd.equalsIgnoreCase(sTypedPwd))) {
						// Non-NORMAL types compare ignoring case, because their password is the
						// user value. NORMAL requires an exact match. On success the form closes
						// with loggedIn true and syncDirect false.
						boolean isLoggedInWithRemoteLogin 	= true;
						boolean isLoggedInWithLocalLogin 	= false;
						boolean isSyncAllData 				= false;
						returnData(LoginMethod.B2B_ACTIVATION, isLoggedInWithRemoteLogin, isLoggedInWithLocalLogin, isSyncAllData);						
					} else {
						// Show retry message
						showToast(getString(R.string.msgLoginError));
					}
				} else {
					// Otherwise shifts control to the remote server
					// Save user and password typed
					appLogin.setUserParams(sTypedUser, sTypedPwd);
					
					// Handler to show the login error
					MdcHandler handlerWithError = new MdcHandler() {
						// Each handler below receives its data from the login end callback. The
						// typed credentials were stored just above so the server login can read
						// them from AppLogin.
						@Override
						public void handleMessage(Message msg) {
							showToast(getString(R.string.msgLoginError));
						}
					};	
					
					// Shows the server's info message in a dialog. Any failure while reading the
					// extra data is ignored.
					MdcHandler handlerWithInfo = new MdcHandler() {
						@SuppressLint("SetTextI18n")
						@Override
						public void handleMessage(Message msg) {
							try {
								String msgText;
								LoginExtraData loginExtraData = (LoginExtraData)msg.obj;
								msgText = loginExtraData.getInfoMessage();
								
								showDialog(msgText, getResources().getString(R.string.ok));
							} catch (Exception error) { }
						}
					};		
					
					MdcHandler handlerWithExtraButton = new MdcHandler() {
						@SuppressLint("SetTextI18n")
						@Override
						public void handleMessage(Message msg) {
							try {
								String extraButtonURL;
								String extraButtonTitle;
								LoginExtraData loginExtraData = (LoginExtraData)msg.obj;
								extraButtonTitle = loginExtraData.getExtraButtonTitle();
								extraButtonURL = loginExtraData.getExtraButtonUrl();
								
								// Shows the extra button again after it was hidden before login,
								// and points it at the server-supplied title and URL instead of
								// the resource defaults.
								lblExtraButtonCH.setVisibility(View.VISIBLE);
								lblExtraButtonCH.setText(extraButtonTitle);          
						        lblExtraButtonCH.setOnClickListener(v -> {
									openEmbeddedWebPage(lblExtraButtonCH.getText().toString(), extraButtonURL);
								});										
							} catch (Exception error) { }
						}
					};	
					
					MdcHandler handlerWithAutoOpenURL = new MdcHandler() {
						@SuppressLint("SetTextI18n")
						@Override
						public void handleMessage(Message msg) {
							try {
								LoginExtraData loginExtraData = (LoginExtraData)msg.obj;
								String autoOpenURLtitle = loginExtraData.getAutoOpenUrlTitle();
								String autoOpenURL = loginExtraData.getAutoOpenUrl();
								
						        // Opens the server-supplied URL in the embedded web view
						        // immediately after login, without waiting for a tap.
						        openEmbeddedWebPage(autoOpenURLtitle, autoOpenURL);										
							} catch (Exception error) { }
						}
					};															
					
					// Handler to sync data after a successful remote login
					MdcHandler handlerWithSync = new MdcHandler() {
						@Override
						public void handleMessage(Message msg) {	
							// Runs 500 ms after a successful login for CHECK_ALWAYS or for a new
							// user. Only a successful sync closes the form, passing withSettings
							// as syncDirect; a failed sync leaves it open.
							boolean waitForAsyncSync = false;
							AppSync appSync = AppSync.getInstance();
						
							waitForAsyncSync = appSync.asyncSyncData(FrmLogin.this, new SyncProcessSyncDataListener() {										
								@Override
								public void onSyncProcessStartSync() {}										
								@Override
								public void onSyncProcessShowMessage(String message) {}										
								@Override
								public void onSyncProcessEndSyncData(boolean successSyncData,
																	 boolean withSettings,
																	 boolean withQuestionnaires,
																	 int errorMessageCode,
																	 int syncTransmissionLogID,
																	 boolean syncWithError) {
									if (successSyncData) {
										boolean isLoggedInWithRemoteLogin 	= true;				// Done with remote login
										boolean isLoggedInWithLocalLogin 	= withSettings;		// Done with local login (in this case done only when calling onSyncProcessEndSyncData
										boolean isSyncAllData 				= false;			// Using remote login direct sync of all data is not possible
										returnData(LoginMethod.B2B_ACTIVATION, isLoggedInWithRemoteLogin, isLoggedInWithLocalLogin, isSyncAllData);
									}
								}										
							});
							
							if (waitForAsyncSync) {
								showSyncDialog();
							}			
						}
					};								
							
					
					boolean waitForAsyncSync = false;
					// Index order matters: the login end callback uses 0 for the error toast, 1
					// for the info message, 2 for the extra button and 3 for the auto-open URL.
					MdcHandler handlers [] = {handlerWithError, handlerWithInfo, handlerWithExtraButton, handlerWithAutoOpenURL};
					AppSync appSync = AppSync.getInstance();
					
					// Server login. Its end callback decides the outcome and hands UI work to the
					// handlers above. The sync dialog appears only when asyncLogin returns true.
					waitForAsyncSync = appSync.asyncLogin(this, new SyncProcessLoginListener() {										
						@Override
						public void onSyncProcessStartSync() { }										
						@Override
						public void onSyncProcessShowMessage(String message) { }										
						@Override
						public void onSyncProcessEndLogin(boolean successSyncData, 
														  SyncUser syncUser,
														  LoginExtraData loginExtraData) {

							// Reset session expiration time
							appLogin.setLoginSessionTimeout(0);
							
							// Handle extra data returned (info message and/or extra button)
							// ** loginExtraData may be null
							boolean infoMessaageShown = false;
							// The session timeout was cleared to 0 just before, so it is set again
							// only when this response carries a session expiration. loginExtraData
							// may be null, in which case no extra handling runs.
							if (loginExtraData != null) {
								if (
									(loginExtraData.getInfoMessage() != null) && 
									(!loginExtraData.getInfoMessage().isEmpty())
								   ) 
								{
									// Remembered so that a failed login with an info message does
									// not also show the generic error toast.
									infoMessaageShown = true;
									Message msg = handlers[1].obtainMessage();
									msg.obj = loginExtraData;
									handlers[1].sendMessage(msg);
								}
								
								if (
										(loginExtraData.getExtraButtonTitle() != null) && 
										(!loginExtraData.getExtraButtonTitle().isEmpty()) &&
										(loginExtraData.getExtraButtonUrl() != null) &&
										(!loginExtraData.getExtraButtonUrl().isEmpty())	 
								   ) 
								{
									Message msg = handlers[2].obtainMessage();
									msg.obj = loginExtraData;
									handlers[2].sendMessage(msg);
								}		
								
								// Save session expiration time 
								if (loginExtraData.getSessionExpiration() != null) {
									// The expiration interval in seconds replaces the 0 set at the
									// start of this callback.
									long intervalSec = loginExtraData.getSessionExpiration().getIntervalSec();
									appLogin.setLoginSessionTimeout(intervalSec);
								}
								

								// Handle auto open URL
								if (
										(loginExtraData.getAutoOpenUrl() != null) && 
										(!loginExtraData.getAutoOpenUrl().isEmpty())
								   ) 
								{
									Message msg = handlers[3].obtainMessage();
									msg.obj = loginExtraData;
									handlers[3].sendMessage(msg);
								}
								
							}
							
							if (successSyncData) {
								// Save name, surname and other user info
								if (syncUser != null) {
									// Save name and surname
									SyncUserDescription userDescription = null;
									try {
										Gson gson = new Gson();
										// The description may be JSON holding name and surname. If
										// parsing throws or yields null, the raw description is
										// used for both name and surname.
										userDescription = gson.fromJson(syncUser.getDescrizione(), SyncUserDescription.class);
									} catch (Exception error) { }
									String name, surname, email, photo;
									name 	= 	(userDescription != null) ? userDescription.getName() : syncUser.getDescrizione();
									surname = 	(userDescription != null) ? userDescription.getSurname() : syncUser.getDescrizione();
		                	    	// The user name reported by the server is stored as the
		                	    	// e-mail, and the server's Base64 profile photo as the photo.
		                	    	email 	= 	syncUser.getUserName();
		                	    	photo 	=	syncUser.getB64profilePhoto();
									appLogin.setUserParamsExtName(name);
	    							appLogin.setUserParamsExtSurname(surname);
	    							appLogin.setUserParamsExtEmail(email);
	    							appLogin.setUserParamsExtPhoto(photo);
								}								
								
								
								// CHECK_ALWAYS or a user other than the last one gets a data sync
								// before the form closes. Otherwise the form closes at once with
								// syncDirect false.
								if (appLogin.getRemoteLoginType() == RemoteLoginType.CHECK_ALWAYS || !sTypedUser.equalsIgnoreCase(sParamLastLoggedUser)) {
									// Sync data before closing the form
									handlerWithSync.sendEmptyMessageDelayed(0, 500);
								} else {
									// Valida dati locali
									boolean isLoggedInWithRemoteLogin 	= true;				// Done with remote login
									boolean isLoggedInWithLocalLogin 	= false;			// Done with local login (in this case done only when calling onSyncProcessEndSyncData
									boolean isSyncAllData 				= false;			// Using remote login direct sync of all data is not possible
									returnData(LoginMethod.B2B_ACTIVATION, isLoggedInWithRemoteLogin, isLoggedInWithLocalLogin, isSyncAllData);									
								}												
								
							} else {
								// Without an info message a generic error toast is shown, so a
								// failed login always produces one of the two.
								if (!infoMessaageShown) {
									// If there  are no info message lets handlerWithError
									handlers[0].sendEmptyMessage(0);	
								}
								// Clears the credentials that were stored in AppLogin before the
								// request was sent.
								appLogin.resetUserParams();					    // Reset user params
							}
						}										
					});
					
					if (waitForAsyncSync) {
						showSyncDialog();
					}						
				}
			}
			
		}
		
	}

	// Close form with login successful
	private void returnData(LoginMethod loginMethod, boolean loggedIn, boolean syncDirect, boolean forceSyncDirect) {
		// If logged
		if (loggedIn) {
			
			// Get reference
			AppLogin appLogin = AppLogin.getInstance();
			
			// Update temporary values
			boolean rememberMe = (chkRememberMe.isChecked() || forceSyncDirect);	
			// forceSyncDirect only widens remember-me here; it is not sent back to the caller.
			appLogin.setRememberMe(rememberMe);
		
			// Send login message (start job if needed)
			appLogin.login(loginMethod);		
		}
		
		// Set result data
        Bundle bundle = new Bundle();
        // The result is always RESULT_OK with exactly these two flags, whichever path led here.
        bundle.putBoolean(RETURN_LOGGEDIN, loggedIn);	
        bundle.putBoolean(RETURN_SYNCALLDATA, syncDirect);	
		Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, returnIntent);	
		
      	// Closing here also ends any pending handler work tied to this form's views.
      	finish();	
	}

	
	/**
	 * Decodes the downloaded image file, scales it with BitmapUtils to 300 by 300, compresses it
	 * as JPEG at quality 80 and returns the bytes Base64-encoded. An undecodable file or any
	 * exception yields an empty string.
	 */
	private String getBase64DecodedProfileImg(File profileImgFile) {
		String base64photo = "";
		
		try {
	        // Create a bitmap object
	        BitmapFactory.Options opt = new BitmapFactory.Options();

	        // Load the image into a bitmap
	        Bitmap bitmap = BitmapFactory.decodeFile(profileImgFile.getAbsolutePath(), opt);
	        if (bitmap != null) {
		        // Resize the image
		        Bitmap resizedBitmap = BitmapUtils.createScaledBitmap(bitmap, 300, 300, 1); 
		     
		        // Encode the resized image as a Base64 JPEG string
	        	ByteArrayOutputStream out = new ByteArrayOutputStream();
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				byte[] byteArray = out.toByteArray();
				base64photo = Base64Utils.encode(byteArray);	
			    Logger.d("Decoded profile photo size: " + base64photo.length());
				
	        }
		} catch (Exception error) { 
			// no error
		}	        
		
		return base64photo;
	}
	
	/**
	 * Pending data means at least one answers-group record in the local database; no other table
	 * is consulted.
	 */
	private boolean existOldAccountDataToSync() {
		// Only check the existence of answers groups
		return AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().getRecordCount() > 0;
	}	
	
	// Not an auto sync form
	@Override
	protected boolean isAutoSyncForm() {
		// Returns false for FrmModel's isAutoSyncForm query on this form.
		return false;
	}

}
