/*
 * Holds optional extras the backend can return on login: an info message, a button with its URL
 * and title, a URL to open automatically with its title, and a session expiration rule. The class
 * has only getters, so its fields stay null until something outside these methods fills them.
 * toString prints all of the fields, including the nested expiration.
 */
package com.belsaro.mdc.android.sync.model.server;

import java.io.Serializable;

/**
 * Dati di tipo 'extra' che il backend può fornire durante l'operazione di login.
 */
public class LoginExtraData implements Serializable {

    private String infoMessage;
    private String extraButtonUrlTitle;
    private String extraButtonUrl;
    private String autoOpenUrl;
    private String autoOpenUrlTitle;
    private SessionExpiration sessionExpiration;

    public LoginExtraData() {
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    /**
     * Returns extraButtonUrlTitle, despite the shorter getter name.
     */
    public String getExtraButtonTitle() {
        return extraButtonUrlTitle;
    }

    public String getExtraButtonUrl() {
        return extraButtonUrl;
    }

    public String getAutoOpenUrl() {
        return autoOpenUrl;
    }

    public String getAutoOpenUrlTitle() {
        return autoOpenUrlTitle;
    }

    /**
     * Null unless filled, since the field has no initializer.
     */
    public SessionExpiration getSessionExpiration() {
        return sessionExpiration;
    }

    @Override
    public String toString() {
        return "LoginExtraData{" +
                "infoMessage='" + infoMessage + '\'' +
                ", extraButtonUrlTitle='" + extraButtonUrlTitle + '\'' +
                ", extraButtonUrl='" + extraButtonUrl + '\'' +
                ", autoOpenUrl='" + autoOpenUrl + '\'' +
                ", autoOpenUrlTitle='" + autoOpenUrlTitle + '\'' +
                ", sessionExpiration=" + sessionExpiration +
                '}';
    }

    /**
     * Scadenza della sessione inerente l'utente.
     */
    public static final class SessionExpiration implements Serializable {

        /**
         * Possible values of command, per its field comment; nothing in this class enforces them.
         */
        public static final String CMD_TIMEOUT = "TIMEOUT";
        public static final String CMD_DATE = "DATE";
        public static final String CMD_INACTIVE_TIMEOUT = "INACTIVITY";


        /**
         * Tipo di scadenza: CMD_TIMEOUT, CMD_DATE o CMD_INACTIVE_TIMEOUT
         */
        private String command = "";

        /**
         * La data di scadenza
         */
        private String date = "";

        /**
         * L'intervallo in secondi
         */
        private long intervalSec = 0;

        /**
         * Starts as the empty string rather than null, as date does, and intervalSec starts at 0.
         * An instance that is never filled therefore returns "" and 0.
         */
        public String getCommand() {
            return command;
        }

        public String getDate() {
            return date;
        }

        public long getIntervalSec() {
            return intervalSec;
        }

        @Override
        public String toString() {
            return "SessionExpiration{" +
                    "command='" + command + '\'' +
                    ", date='" + date + '\'' +
                    ", intervalSec=" + intervalSec +
                    '}';
        }
    }


}
