/*
 * Host side (Robolectric), test source root stubs/host: the test-side step "behind-activation".
 * The activation (a licence check) stays in force and its server stand-in always refuses; tries
 * and tests begin behind it: this stores what a SUCCESSFUL activation stores, nothing more.
 */
package com.belsaro.mdc.host;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stores what a successful activation stores, through the app's own public methods, so the values
 * land where and how the app keeps them: {@code AppLogin} writes through {@code AppParams.setValue},
 * which keeps each value in its cache and in the app's SQLite database (table {@code configtable},
 * one record per key through {@code AppDb}'s DAOConfig; {@code serverpwd} encrypted by
 * {@code Security.encryptMsg}). What is mirrored, in order:
 * <ol>
 * <li>{@code activation/ActivationProcess.java}, {@code ActivationThread()} (any activation, before it
 * asks the server): {@code AppLogin.getInstance().resetActivation();} (activationstatus false,
 * activationtype 0, activationcode "", serverlluser "notlogged-&lt;millis&gt;");</li>
 * <li>{@code gui/dialog/ActivationDialog.java}, {@code onAPAActivationDone(serverUrl, user,
 * securityToken, areaRes)} (the server accepted):
 * {@code AppLogin.getInstance().setActivated(AppLogin.ActivationType.CODE, getActivationCode());}
 * (activationstatus true, activationtype 1, activationcode = the code, {@code email|password} of the
 * activation form) and
 * {@code AppLogin.getInstance().setUserParams(serverUrl, areaRes, user, securityToken);}
 * (serverurl, serverarea, serveruser, serverpwd).</li>
 * </ol>
 * What the dialog does next (toast, remote login, first data sync, restart prompt) is the app's own
 * work against the sync server, done from the app by the user (e.g. the drawer's sync). After this,
 * {@code AppLogin.checkActivationOrLoginRequired} finds {@code activationstatus} true and
 * {@code serverurl} set, so no ActivationDialog appears.
 * <p>
 * The app's classes are reached by name (the driver compiles without them).
 */
@DoNotInstrument
final class BehindActivation {

    static final String APP_LOGIN = "com.belsaro.mdc.android.app.AppLogin";
    static final String ACTIVATION_TYPE = APP_LOGIN + "$ActivationType";
    static final String APP_PARAMS = "com.belsaro.mdc.android.app.AppParams";

    private BehindActivation() {
    }

    /** Stores the values; returns a line saying what now stands in the app's parameters. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String store(String serverUrl, String user, String password, String area, String activationCode) {
        try {
            Class<?> appLogin = Class.forName(APP_LOGIN);
            Object login = appLogin.getMethod("getInstance").invoke(null);
            // ActivationProcess.ActivationThread(): AppLogin.getInstance().resetActivation();
            appLogin.getMethod("resetActivation").invoke(login);
            // ActivationDialog.onAPAActivationDone:
            //   AppLogin.getInstance().setActivated(AppLogin.ActivationType.CODE, getActivationCode());
            Class<? extends Enum> typeClass = (Class<? extends Enum>) Class.forName(ACTIVATION_TYPE);
            Object code = Enum.valueOf(typeClass, "CODE");
            appLogin.getMethod("setActivated", typeClass, String.class).invoke(login, code, activationCode);
            //   AppLogin.getInstance().setUserParams(serverUrl, areaRes, user, securityToken);
            appLogin.getMethod("setUserParams", String.class, String.class, String.class, String.class)
                    .invoke(login, serverUrl, area, user, password);
            return readBack(appLogin, login);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("behind-activation: the app's " + e.getMessage()
                    + " is not built (still excluded in pom.xml?)", e);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause() == null ? e : e.getCause();
            throw new IllegalStateException("behind-activation: the app failed storing the activation: " + c, c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("behind-activation: " + e, e);
        }
    }

    private static String readBack(Class<?> appLogin, Object login) throws ReflectiveOperationException {
        Object params = appLogin.getMethod("getUserParams").invoke(login);
        Class<?> up = params.getClass();
        Method url = up.getMethod("getServerUrl");
        Method area = up.getMethod("getServerArea");
        Method user = up.getMethod("getUser");
        Object type = appLogin.getMethod("getActivationType").invoke(login);
        Object code = appLogin.getMethod("getActivationCode").invoke(login);
        Class<?> appParams = Class.forName(APP_PARAMS);
        Object p = appParams.getMethod("getInstance").invoke(null);
        Object status = appParams.getMethod("getBooleanValue", String.class).invoke(p, "activationstatus");
        return "activation stored (AppParams -> configtable): serverurl=" + url.invoke(params)
                + " serverarea=" + area.invoke(params) + " serveruser=" + user.invoke(params)
                + " serverpwd=*** activationstatus=" + status + " activationtype=" + type + " activationcode=" + mask(code);
    }

    private static String mask(Object code) {
        String s = String.valueOf(code);
        int bar = s.indexOf('|');
        return bar < 0 ? s : s.substring(0, bar) + "|***";
    }
}
