/*
 * Manages the app's login and activation state. Every value is read and written through the
 * AppParams singleton under string keys, except the external login credentials, which live in
 * fields of the single AppLogin instance. Enum choices are stored as private int codes and mapped
 * back by switches, where a code with no matching case yields NONE. login(...) marks the session,
 * records the method, copies the current user into the last-logged-user key and stamps the time,
 * and logout() undoes this. checkActivationOrLoginRequired() combines these values to tell the
 * caller whether activation or login is needed.
 */
package com.belsaro.mdc.android.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.belsaro.android.lib.util.Base64Utils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;

public class AppLogin implements AppParams.ParamsKeys{

    /**
     * Int codes stored under "remotelogin"; 0, which setRemoteLoginEnabled(false) writes, has no
     * case in getRemoteLoginType and so reads back as RemoteLoginType.NONE.
     */
    private final static int REMOTE_LOGIN_TYPE_CHECK_REMOTE_IF_USER_CHANGED = 1;
    private final static int REMOTE_LOGIN_TYPE_CHECK_ALWAYS = 2;

    /**
     * Codes stored under "activationtype"; setActivated writes the same values 0, 1 and 2 as
     * literals, so they must stay in step with these constants.
     */
    private final static int ACTIVATION_TYPE_NONE = 0;
    private final static int ACTIVATION_TYPE_CODE = 1;
    private final static int ACTIVATION_TYPE_SIGNUP = 2;

    /**
     * Login type codes stored under "logintype"; LoginType.NONE is stored as 3, not 0, so a stored
     * 0 reads back as NORMAL.
     */
    private final static int LOGIN_TYPE_NORMAL = 0;
    private final static int LOGIN_TYPE_USER_ONLY = 1;
    private final static int LOGIN_TYPE_NUMERIC_USER_ONLY = 2;
    private final static int LOGIN_TYPE_NO_LOGIN = 3;

    /**
     * Code written for LoginMethod.NONE, both by setLoginMethod and at the end of logout().
     */
    private final static int LOGIN_METHOD_NONE = 0;

    private final static int LOGIN_METHOD_ACTIVATION = 1;
    private final static int LOGIN_METHOD_GUEST = 2;
    private final static int LOGIN_METHOD_CUSTOM = 3;
    private final static int LOGIN_METHOD_FACEBOOK = 4;
    private final static int LOGIN_METHOD_GOOGLE = 5;

    public final static String GUEST_USER = "guest";
    public final static String GUEST_PWD = "guest";

    /**
     * Any last-user value starting with this prefix is a placeholder that isLastLoggedUser treats
     * as no user.
     */
    private final static String NOT_LOGGED_USER_PREFIX = "notlogged-";

    /**
     * External credentials are kept only in these fields, not in AppParams; setExternalLoginParams
     * fills them and logout() clears them.
     */
    private String mExternalUser = "";
    private String mExternalPwd = "";
    private int mExternalSessionTimeout = 0;



    private static AppLogin me;
    /**
     * Creates the single instance on the first call and returns the same object afterwards.
     */
    public static AppLogin getInstance() {
        if (me == null) {
            me = new AppLogin();
        }
        return me;
    }

    private AppLogin() {
    }

    /**
     * Clears the logged-in flag, so after init the login check returns NONE without a new login
     * only when a remembered last user exists.
     */
    public void init() {
        setSessionLoggedIn(false);

        // Make sure the params instance is created
        AppParams.getInstance();
    }


    /**
     * Backs isSessionLogged and the login check in checkActivationOrLoginRequired.
     */
    private void setSessionLoggedIn(boolean sessionLogged){
        AppParams params = AppParams.getInstance();
        params.setValue("loginsessionlogged", sessionLogged);
    }

    private boolean getSessionLoggedIn(){
        AppParams params = AppParams.getInstance();
        return params.getBooleanValue("loginsessionlogged");
    }




    // Server user - password
    public void setUserParams(String user, String password){
        // Save
        AppParams params = AppParams.getInstance();
        // Does not touch the last-logged-user key; that is copied from "serveruser" only when
        // login(...) runs.
        params.setValue("serveruser", StringUtils.trim(user));
        params.setValue("serverpwd", StringUtils.trim(password));
    }





    // Server url - area - user - password
    public void setUserParams(String serverUrl, String serverArea, String user, String password){
        // Save
        AppParams params = AppParams.getInstance();
        params.setValue("serverurl", StringUtils.trim(serverUrl));
        params.setValue("serverarea", StringUtils.trim(serverArea));
        params.setValue("serveruser", StringUtils.trim(user));
        params.setValue("serverpwd", StringUtils.trim(password));
        // The password is logged as *** while the other three values are logged as passed, before
        // trimming.
        Logger.d("AppLogin.setUserParams: " + serverUrl + ", " + serverArea + ", " + user + ", ***");
    }

    // Server user: Nome
    public void setUserParamsExtName(String name){
        // Save
        AppParams params = AppParams.getInstance();
        params.setValue("nome", StringUtils.trim(name));
    }

    // Server user: Cognome
    public void setUserParamsExtSurname(String surname){
        // Save
        AppParams params = AppParams.getInstance();
        params.setValue("cognome", StringUtils.trim(surname));
    }

    // Server user: eMail
    public void setUserParamsExtEmail(String email){
        // Save
        AppParams params = AppParams.getInstance();
        params.setValue("email", StringUtils.trim(email));
    }

    // Server user: Foto profilo (B64 format)
    public void setUserParamsExtPhoto(String profilePhoto64){
        // Save
        AppParams params = AppParams.getInstance();
        params.setValue("profilephoto", StringUtils.trim(profilePhoto64));
    }

    /**
     * Clears only the profile fields; logout() calls it for Facebook logins.
     */
    private void resetUserParamsExt(){
        // Save
        AppParams params = AppParams.getInstance();
        params.setValue("nome", "");
        params.setValue("cognome", "");
        params.setValue("email", "");
        params.setValue("profilephoto", "");
    }

    public void resetUserParams(){
        // Save
        AppParams params = AppParams.getInstance();
        params.setValue("serveruser", "");
        params.setValue("serverpwd", "");
        // Replacing the last user with a placeholder makes isLastLoggedUser false, so remember-me
        // can no longer skip the login screen.
        resetLastLoggedUser();
    }

    /**
     * Snapshot of the stored user values at the moment getUserParams builds it; later setters
     * change AppParams, not an existing snapshot.
     */
    public static class UserParams {
        private String serverUrl = "";
        private String serverArea = "";
        private String user = "";
        private String password = "";
        private String userId = "";
        private String profilePhotoB64 = "";
        private String name = "";
        private String surname = "";
        private String email = "";
        private long sessionTimeoutMillis = 0;

        private UserParams(String serverUrl, String serverArea, String user, String password, String userId, long sessionTimeoutMillis,
                           String name, String surname, String email, String profilePhoto64){
            super();
            this.serverUrl = serverUrl;
            this.serverArea = serverArea;
            this.user = user;
            this.password = password;
            this.userId = userId;
            this.sessionTimeoutMillis = sessionTimeoutMillis;
            this.name = name;
            this.surname = surname;
            this.email = email;
            this.profilePhotoB64 = profilePhoto64;
        }
        public String getServerUrl() { return serverUrl; }
        public String getServerArea(){ return serverArea; }
        public String getUser(){ return user; }
        public String getPassword(){ return password; }
        public String getUserId(){ return userId; }
        public long getSessionTimeoutMillis(){ return sessionTimeoutMillis; }
        public String getName(){ return name; }
        public String getSurname(){ return surname; }
        public String getEmail(){ return email; }
        public String getProfilePhotoB64(){ return profilePhotoB64; }
        /**
         * Decodes the base64 photo into a bitmap; any exception is logged and null is returned,
         * and BitmapFactory also returns null when the bytes are not an image.
         */
        public Bitmap getProfilePhoto(){
            Bitmap bmp = null;
            try {
                byte[] bArrayAvatar = Base64Utils.decode(profilePhotoB64);
                bmp = BitmapFactory.decodeByteArray(bArrayAvatar, 0, bArrayAvatar.length);
            } catch (Exception e){
                Logger.e(e);
            }
            return bmp;
        }
    }

    /**
     * Reads the ten keys afresh on each call; the timeout is in milliseconds, as written by
     * setLoginSessionTimeout.
     */
    public  UserParams getUserParams(){
        AppParams params = AppParams.getInstance();
        String serverUrl = params.getStringValue("serverurl");
        String serverArea = params.getStringValue("serverarea");
        String user = params.getStringValue("serveruser");
        String password = params.getStringValue("serverpwd");
        String userId = params.getStringValue("serveridagente");
        long sessionTimeoutMillis = params.getLongValue("loginsessiontimeoutms");
        String name  = params.getStringValue("nome");
        String surname  = params.getStringValue("cognome");
        String email  = params.getStringValue("email");
        String profilePhoto64  = params.getStringValue("profilephoto");
        return new UserParams(serverUrl, serverArea, user, password, userId, sessionTimeoutMillis, name, surname, email, profilePhoto64);
    }



    public  enum ActivationOrLoginRequired {NONE, LOGIN, ACTIVATION, GUEST};

    /**
     * Returns ACTIVATION when not activated, LOGIN when login is required, else NONE; GUEST is
     * never returned here. Example: serverurl set, login type NORMAL, externalIdq 0, session flag
     * false, last user "user1" and remember-me true gives NONE; with remember-me false it gives
     * LOGIN.
     */
    public ActivationOrLoginRequired checkActivationOrLoginRequired() {
        ActivationOrLoginRequired result = ActivationOrLoginRequired.NONE;

        // params
        AppParams params = AppParams.getInstance();
        LoginType loginType = getLoginType();

        // Is activated?
        String serverUrl = params.getStringValue("serverurl");
        boolean activationStatus = params.getBooleanValue("activationstatus");
        Logger.d("CHK_ACTIVATE_OR_LOGIN Activated serverurl: " + serverUrl);
        Logger.d("CHK_ACTIVATE_OR_LOGIN Activated activationstatus: " + activationStatus);
        // A stored server url alone counts as activation, so setUserParams with a url has the same
        // effect here as setActivated.
        boolean isActivated = activationStatus || serverUrl.length() > 0;
        Logger.d("CHK_ACTIVATE_OR_LOGIN Activated: " + isActivated);

        if (!isActivated){
            result = ActivationOrLoginRequired.ACTIVATION;
        } else {
            // Is logged?
            int externalIdq = App.getInstance().getExternalIdq();
            boolean isLogged = isSessionLogged();
            Logger.d("CHK_ACTIVATE_OR_LOGIN externalIdq: " + externalIdq);
            // A positive external id from App or a login type of NONE skips the login requirement
            // entirely.
            if (loginType != LoginType.NONE && externalIdq <= 0 && !isLogged){
                // A real last user plus remember-me keeps NONE even though init() cleared the
                // session flag.
                if (isLastLoggedUser() && isRememberMe()) {
                    // Keep logged user
                } else {
                    result = ActivationOrLoginRequired.LOGIN;
                }
            }
        }
        return result;
    }


    public enum LoginType {NONE, NORMAL, USER_ONLY, NUMERIC_USER_ONLY}
    public void setLoginType(LoginType login){
        // NONE has no case below, so it keeps the default code 3.
        int value = LOGIN_TYPE_NO_LOGIN;
        switch (login){
            case NORMAL:
                value = LOGIN_TYPE_NORMAL;
                break;
            case USER_ONLY:
                value = LOGIN_TYPE_USER_ONLY;
                break;
            case NUMERIC_USER_ONLY:
                value = LOGIN_TYPE_NUMERIC_USER_ONLY;
                break;
        }
        AppParams params = AppParams.getInstance();
        params.setValue("logintype", value);
    }

    public LoginType getLoginType(){
        // Any stored code outside 0 to 3 also yields NONE.
        LoginType loginType = LoginType.NONE;
        AppParams params = AppParams.getInstance();
        int value = params.getIntValue("logintype");
        switch (value){
            case LOGIN_TYPE_NORMAL:
                loginType = LoginType.NORMAL;
                break;
            case LOGIN_TYPE_USER_ONLY:
                loginType = LoginType.USER_ONLY;
                break;
            case LOGIN_TYPE_NUMERIC_USER_ONLY:
                loginType = LoginType.NUMERIC_USER_ONLY;
                break;
            case LOGIN_TYPE_NO_LOGIN:
                loginType = LoginType.NONE;
                break;
        }
        return loginType;
    }

    public enum LoginMethod {NONE, B2B_ACTIVATION, B2C_GUEST, B2C_CUSTOM, B2C_FACEBOOK, B2C_GOOGLE}
    /**
     * Private: only login(...) and logout() change the stored method.
     */
    private void setLoginMethod(LoginMethod loginMethod){
        int value = LOGIN_METHOD_NONE;
        switch (loginMethod){
            case B2B_ACTIVATION:
                value = LOGIN_METHOD_ACTIVATION;
                break;
            case B2C_GUEST:
                value = LOGIN_METHOD_GUEST;
                break;
            case B2C_CUSTOM:
                value = LOGIN_METHOD_CUSTOM;
                break;
            case B2C_FACEBOOK:
                value = LOGIN_METHOD_FACEBOOK;
                break;
            case B2C_GOOGLE:
                value = LOGIN_METHOD_GOOGLE;
                break;
        }
        AppParams params = AppParams.getInstance();
        params.setValue("loginmethod", value);
    }

    public LoginMethod getLoginMethod(){
        LoginMethod loginMethod = LoginMethod.NONE;
        AppParams params = AppParams.getInstance();
        int value = params.getIntValue("loginmethod");
        switch (value){
            case LOGIN_METHOD_ACTIVATION:
                loginMethod = LoginMethod.B2B_ACTIVATION;
                break;
            case LOGIN_METHOD_GUEST:
                loginMethod = LoginMethod.B2C_GUEST;
                break;
            case LOGIN_METHOD_CUSTOM:
                loginMethod = LoginMethod.B2C_CUSTOM;
                break;
            case LOGIN_METHOD_FACEBOOK:
                loginMethod = LoginMethod.B2C_FACEBOOK;
                break;
            case LOGIN_METHOD_GOOGLE:
                loginMethod = LoginMethod.B2C_GOOGLE;
                break;
        }
        return loginMethod;
    }


    public enum RemoteLoginType {NONE, CHECK_REMOTE_IF_USER_CHANGED, CHECK_ALWAYS}
    public void setRemoteLoginEnabled(boolean enabled){
        AppParams params = AppParams.getInstance();
        // true stores 1 (CHECK_REMOTE_IF_USER_CHANGED) and false stores 0; code 2 for CHECK_ALWAYS
        // is never written by this method.
        params.setValue("remotelogin", enabled ? REMOTE_LOGIN_TYPE_CHECK_REMOTE_IF_USER_CHANGED : 0);
    }
    public RemoteLoginType getRemoteLoginType(){
        RemoteLoginType remoteLoginType = RemoteLoginType.NONE;
        AppParams params = AppParams.getInstance();
        int value = params.getIntValue("remotelogin");
        switch (value){
            case REMOTE_LOGIN_TYPE_CHECK_REMOTE_IF_USER_CHANGED:
                remoteLoginType = RemoteLoginType.CHECK_REMOTE_IF_USER_CHANGED;
                break;
            case REMOTE_LOGIN_TYPE_CHECK_ALWAYS:
                remoteLoginType = RemoteLoginType.CHECK_ALWAYS;
                break;
        }
        return remoteLoginType;
    }

    public void login(LoginMethod loginMethod){
        // LoginMethod.NONE is ignored: no flag, method, last user or timestamp is written.
        if (loginMethod != LoginMethod.NONE) {
            setSessionLoggedIn(true);
            setLoginMethod(loginMethod);

            AppParams params = AppParams.getInstance();
            // Copies whatever "serveruser" holds now, so setUserParams must run before login for
            // the right name to become the last logged user.
            params.setValue("serverlluser", params.getStringValue("serveruser"));
            // Starts the window that isSessionExpired measures against the stored timeout.
            params.setValue("lastlogints", System.currentTimeMillis());
        }
    }

    public boolean isSessionLogged(){
        return getSessionLoggedIn();
    }


    public boolean isUserDefined(){
        // Params
        AppParams params = AppParams.getInstance();
        String user = params.getStringValue("serveruser");
        String pwd = params.getStringValue("serverpwd");
        // Both stored values must be non-empty; the setters trim them, so whitespace-only input
        // counts as empty.
        return (!user.isEmpty() && !pwd.isEmpty());
    }



    public void logout(){
        // Zeroing "lastlogints" below makes isSessionExpired return false until the next login.
        setSessionLoggedIn(false);
        setRememberMe(false);
        resetExternalLoginParams();
        AppParams.getInstance().setValue("lastlogints", 0);
        // The method is read before setLoginMethod(NONE) at the end; reversing that order would
        // skip both provider sign-outs.
        if (getLoginMethod() == LoginMethod.B2C_FACEBOOK) {
            LoginManager.getInstance().logOut();
            // Only the Facebook branch clears stored credentials and profile fields; the Google
            // branch signs out but keeps them.
            resetUserParams();
            resetUserParamsExt();
        } else if  (getLoginMethod() == LoginMethod.B2C_GOOGLE) {
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(App.getInstance(), gso);
            googleSignInClient.signOut();
        }
        setLoginMethod(LoginMethod.NONE);
    }



    public String getLastLoggedUser(){
        return AppParams.getInstance().getStringValue("serverlluser");
    }

    public void resetLastLoggedUser(){
        // The current time makes each placeholder different, and the prefix keeps isLastLoggedUser
        // false.
        AppParams.getInstance().setValue("serverlluser", NOT_LOGGED_USER_PREFIX + System.currentTimeMillis());
    }

    public boolean isLastLoggedUser(){
        String lastLoggedUser = getLastLoggedUser();
        // Example: "user1" gives true; an empty value or a "notlogged-" placeholder gives false.
        return (!lastLoggedUser.equals("") && !lastLoggedUser.startsWith(NOT_LOGGED_USER_PREFIX));
    }

    public boolean isRememberUserAtLogin(){
        return AppParams.getInstance().getBooleanValue("guirememberlastuseratlogin");
    }




    public void setLoginSessionTimeout(long timeoutSec){
        // Stored in milliseconds: a timeout of 30 seconds is saved as 30000.
        AppParams.getInstance().setValue("loginsessiontimeoutms", timeoutSec * 1000);
    }

    /**
     * No timeout (0 or less) or no login timestamp means never expired. Example: timeout 30000,
     * last login at 1,000,000 and now 1,030,000 gives a difference of 30000, which is expired
     * because the check uses >=.
     */
    public boolean isSessionExpired(){
        boolean sessionExpired = false;
        AppParams params = AppParams.getInstance();
        long sessionTimeout = params.getLongValue("loginsessiontimeoutms");
        if (sessionTimeout > 0) {
            long lastLoginTs = params.getLongValue("lastlogints");
            if (lastLoginTs > 0) {
                if (System.currentTimeMillis() - lastLoginTs >= sessionTimeout) {
                    sessionExpired = true;
                }
            }
        }
        return sessionExpired;
    }



    // Login session data
    public void setRememberMe(boolean rememberMe){
        AppParams.getInstance().setValue("loginrememberme", rememberMe);
    }

    public boolean isRememberMe(){
        return AppParams.getInstance().getBooleanValue("loginrememberme");
    }


    // Login type activation
    public void resetActivation(){
        // Clears the activation flag but not "serverurl", so checkActivationOrLoginRequired still
        // reports activated while a server url is stored.
        AppParams.getInstance().setValue("activationstatus", false);
        AppParams.getInstance().setValue("activationtype", ACTIVATION_TYPE_NONE);
        AppParams.getInstance().setValue("activationcode", "");
        // Also clears the last logged user so a remembered user cannot skip login after
        // re-activation.
        resetLastLoggedUser();
    }
    public enum ActivationType {NONE, CODE, SIGNUP}
    public void setActivated(ActivationType activationType, String activationCode){
        // ActivationType.NONE has no case and keeps 0, matching ACTIVATION_TYPE_NONE.
        int type = 0;
        switch (activationType){
            case CODE:
                type = 1;
                break;
            case SIGNUP:
                type = 2;
                break;
        }
        // Setting the flag makes checkActivationOrLoginRequired treat the app as activated even
        // with no server url stored.
        AppParams.getInstance().setValue("activationstatus", true);
        AppParams.getInstance().setValue("activationtype", type);
        AppParams.getInstance().setValue("activationcode", activationCode);
    }

    public String getActivationCode(){
        return AppParams.getInstance().getStringValue("activationcode");
    }

    public ActivationType getActivationType(){
        ActivationType result = ActivationType.NONE;
        int type = AppParams.getInstance().getIntValue("activationtype");
        // Codes other than 0, 1 and 2 leave the default NONE.
        switch (type){
            case ACTIVATION_TYPE_NONE:
                result = ActivationType.NONE;
                break;
            case ACTIVATION_TYPE_CODE:
                result = ActivationType.CODE;
                break;
            case ACTIVATION_TYPE_SIGNUP:
                result = ActivationType.SIGNUP;
                break;
        }
        return result;
    }


    // External login params
    public void setExternalLoginParams(String externalUser, String externalPwd, int sessionTimeout){
        this.mExternalUser = externalUser;
        this.mExternalPwd = externalPwd;
        // The timeout is stored as given, with no unit conversion, unlike setLoginSessionTimeout.
        this.mExternalSessionTimeout = sessionTimeout;
    }

    public void resetExternalLoginParams(){
        this.mExternalUser = "";
        this.mExternalPwd = "";
        this.mExternalSessionTimeout = 0;
    }

    public boolean hasExternalLoginParams(){
        // Only the user is checked: a set password with an empty or null user still counts as no
        // external login.
        return mExternalUser != null && mExternalUser.length() > 0;
    }

    public String getExternalUser(){
        return mExternalUser;
    }

    public String getExternalPwd(){
        return mExternalPwd;
    }

    public int getExternalSessionTimeout(){
        return mExternalSessionTimeout;
    }


}
