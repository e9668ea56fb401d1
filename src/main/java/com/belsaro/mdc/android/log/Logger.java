package com.belsaro.mdc.android.log;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.bugfender.sdk.Bugfender;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.R;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

/***
 * Classe di logging
 */
public class Logger {

    private static final boolean FORCE_ALL_LOG_OFF = false;

    private static final int PRETTY_PRINT_BORDER_LEN = 160;

    private static Hashtable<String, String> mHsStrings = new Hashtable<>();

    private static String mLogTag = "MDC";                          // Tag che identifica il log del dispositivo
    private static boolean mRemoteLogEnable;                        // E' abilitato il log remoto?

    private static boolean mPrintPackageName = false;                // Stampa il nome del package del metodo che ha generato il messaggio
    private static boolean mPrintClassAndMethodName = false;         // Stampa il nome della classe e del metodo che ha generato il messaggio
    private static boolean mPrintFileName = false;                   // Stampa il nome dei file che ha generato il messaggio
    private static boolean mPrettyPrint = false;
    private static boolean mIsHuawei = false;

    /**
     * Call this before any remote logging, because it sets the tag. The tag is "MDC_" plus the app
     * name with spaces turned into underscores, upper-cased: "My App" gives "MDC_MY_APP". Each
     * call also switches remote logging off again until setRemoteLogEnabled(true).
     */
    public static void init(Context context) {
        // Recupera il tag con cui devono essere loggati i messaggi
        mLogTag = "MDC_" + StringUtils.replace(context.getResources().getString(R.string.appName), " ", "_").toUpperCase();
        // Il log remoto parte disabilitato
        mRemoteLogEnable = false;
        // The model-name check steers d(): on matching devices, debug messages are sent at info
        // level instead.
        mIsHuawei = Build.MODEL.toLowerCase().contains("huawei");
        // Inizializza Crashlytics
        Fabric.with(context, new Crashlytics(), new Answers());
        // Inizializza Bugfender
        Bugfender.init(context.getApplicationContext(), context.getApplicationContext().getResources().getString(R.string.bugfenderapikey), false);
        Bugfender.enableCrashReporting();
    }

    private static String getFormattedMessage(String message) {
        String classeDaCuiSonoStatoChiamato = "";
        String nomeClasseDaCuiSonoStatoChiamato = "";
        String methodName = "";
        if (mPrintClassAndMethodName) {
            StackTraceElement[] callers = Thread.currentThread().getStackTrace();
            // The frame at a fixed depth of 5 is taken as the caller, so adding or removing a
            // wrapper method changes which frame is reported. A stack of 5 frames or fewer falls
            // back to its last frame.
            int idx = 5;
            if (callers.length <= 5) {
                // Stack troppo corto: usa l'ultimo elemento disponibile
                idx = callers.length - 1;
            }
            StackTraceElement ste = callers[idx];
            if (mPrintPackageName) {
                nomeClasseDaCuiSonoStatoChiamato = ste.getClassName();
            } else {
                // Without package names, "a.b.Foo" becomes "Foo". A name with no dot, or with a
                // dot only at the start, is kept whole.
                int lastDot = ste.getClassName().lastIndexOf('.');
                nomeClasseDaCuiSonoStatoChiamato = (lastDot > 0) ? ste.getClassName().substring(lastDot + 1) : ste.getClassName();
            }
            if (mPrintFileName) {
                classeDaCuiSonoStatoChiamato = "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")";
            }
            methodName = ste.getMethodName();
        }
        if (mPrettyPrint) {
            StringBuilder sb = new StringBuilder();
            // Create header
            sb.append("  \n");
            sb.append(StringUtils.getStringOf('-', PRETTY_PRINT_BORDER_LEN));
            // Create information
            if (mPrintClassAndMethodName) {
                sb.append("\n"); sb.append("| CLASS..... : "); sb.append(nomeClasseDaCuiSonoStatoChiamato);
                sb.append("\n"); sb.append("| METHOD.... : "); sb.append(methodName);
            }
            if (mPrintFileName) {
                // Append information file
                sb.append("\n"); sb.append("| FILE...... : "); sb.append(classeDaCuiSonoStatoChiamato);
            }
            // Append information message
            if (message.indexOf('\n') >= 0) {
                StringBuilder sbMessage = new StringBuilder();
                boolean isFirstLine = true;
                StringTokenizer st = new StringTokenizer(message, "\n");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    if (isFirstLine) {
                        sbMessage.append(s);
                        isFirstLine = false;
                    } else {
                        sbMessage.append("\n|\t"); sbMessage.append(s);
                    }
                }
                message = sbMessage.toString();
            }
            sb.append("\n"); sb.append("| MESSAGE... :" + "\n");
            sb.append("|\t"); sb.append(message);
            // Append tail
            sb.append("\n");
            sb.append(StringUtils.getStringOf('-', PRETTY_PRINT_BORDER_LEN));
            // Return to string
            return sb.toString();
        } else {
            // Return a single line
            return (nomeClasseDaCuiSonoStatoChiamato + "." + methodName + " " + message);
        }
    }

    /**
     * A null throwable gives a fixed text instead of failing.
     */
    private static String getThrowableStackTraceAsString (Throwable exception) {
        String message = "";
        if (exception != null) {
            StringWriter errors = new StringWriter(); exception.printStackTrace(new PrintWriter(errors));
            message = errors.toString();
        } else {
            message = "Exception is null";
        }
        return message;
    }

    public static void trace(String s) {
    }

    /**
     * The pair goes to Crashlytics and Bugfender and is also kept in the local table, where a
     * repeated key replaces the earlier value. Hashtable throws NullPointerException for a null
     * key or value, and that only happens after both remote calls.
     */
    public static void addString(String key, String value) {
        Crashlytics.setString(key, value);
        Bugfender.setDeviceString(key, value);
        mHsStrings.put(key, value);
    }

    public static void setRemoteLogEnabled(boolean enabled) {
        mRemoteLogEnable = enabled;
    }

    /***
     * @return Ritorna TRUE se il log remoto è stato abilitato, altrimenti FALSE
     */
    public static boolean isRemoteLogEnabled() {
        return mRemoteLogEnable;
    }

    // LOG !!!

    /**
     * Send a debug message to remote logger
     * @param message
     */
    public static void d(String message) {
        d("", message);
    }

    /**
     * Send a debug message to remote logger
     * @param tag
     * @param message
     */
    public static void d(@NonNull String tag, String message) {
        // While remote logging is off, debug, warning and error calls are dropped silently. The r*
        // methods below skip this check.
        if (mRemoteLogEnable) {
            if (mIsHuawei) {
                ri(tag, message);
            } else {
                rd(tag, message);
            }
        }
    }

    /**
     * Send a warning message to remote logger
     * @param message
     */
    public static void w(String message) {
        if (mRemoteLogEnable) {
            rw(message);
        }
    }

    /**
     * Send a error message to remote logger
     * @param exception
     */
    public static void e(Throwable exception) {
        if (mRemoteLogEnable) {
            re(exception);
        }
    }

    /**
     * Send a error message to remote logger
     * @param message
     */
    public static void e(String message) {
        if (mRemoteLogEnable) {
            re(message);
        }
    }


// REMOTE LOGGING !!!

    public static void rd(String  message) {
        rd("", message);
    }

    public static void rd(@NonNull String  tag, String  message) {
        try {
            // An empty tag logs under the base tag, otherwise under base tag + "_" + tag. Any
            // exception here, including one from a null tag, is only printed and not passed on.
            Bugfender.d(tag.isEmpty() ? mLogTag : (mLogTag + "_" + tag), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ri (@NonNull String tag, String message) {
        try {
            Bugfender.i(tag.isEmpty() ? mLogTag : (mLogTag + "_" + tag), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void rw(String message) {
        try {
            // Warnings and errors always use the base tag, with no sub-tag.
            Bugfender.w(mLogTag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void re(Throwable exception) {
        try {
            String message = getThrowableStackTraceAsString(exception);
            Bugfender.e(mLogTag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void re(String message) {
        try {
            Bugfender.e(mLogTag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void flushRemote() {
        Bugfender.forceSendOnce();
    }

}
