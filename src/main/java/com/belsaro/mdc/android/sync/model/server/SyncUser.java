/*
 * Models a sync user: account and group codes, sync timestamps and flags, and a list of device
 * records. Most sync getters take a device id. A blank id returns the user's own field, while any
 * other id scans userDevices for an exact match and returns that device's value. They fall back to
 * 0, false or the empty string when the list is null or no device matches. Copies are built
 * through those same getters.
 */
package com.belsaro.mdc.android.sync.model.server;

import com.belsaro.android.lib.util.StringUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The User
 */
public class SyncUser implements Serializable {
    //----- Attributes ------
    private String userName = "";
    /**
     * Kept in the object but left out of toString.
     */
    private String pwd = "";
    private String descrizione = "";
    private String codagente = "";
    private String codgruppo = "";
    private String codgruppo1 = "";
    private String codgruppo2 = "";
    private boolean superuser = false;

    private long lastSendTs = 0;
    private long lastUpdatedTs = 0;
    private long lastSyncDataConnectionTs = 0;
    /**
     * User-level flag read by isSendAllDataNext, and also folded into isDataAvailable for a blank
     * device id.
     */
    private boolean sendAllDatanNext = false;
    private boolean sendAllDataExecuted = false;
    private String clientAppVersion = "";
    private String appDownloadUrl = ""; // url di download dell'app
    private boolean dataAvailable = false;
    /**
     * Base64 profile photo; toString prints it in full.
     */
    private String b64profilePhoto = "";

    /**
     * Null until set by the full constructor or first created empty by getUserDevices. The
     * per-device getters treat null like an empty list.
     */
    private Vector<SyncUserDevice> userDevices = null;

    /**
     * Costruttore vuoto.
     */
    public SyncUser() {
    }

    public SyncUser(final SyncUser mSyncUser) {
        this.userName = mSyncUser.getUserName();
        this.pwd = mSyncUser.getPwd();
        this.descrizione = mSyncUser.getDescrizione();
        this.codagente = mSyncUser.getCodagente();
        this.codgruppo = mSyncUser.getCodgruppo();
        this.codgruppo1 = mSyncUser.getCodgruppo1();
        this.codgruppo2 = mSyncUser.getCodgruppo2();
        this.superuser = mSyncUser.isSuperuser();
        this.lastSendTs = mSyncUser.getLastSendTs(null);
        this.lastUpdatedTs = mSyncUser.getLastUpdatedTs(null);
        this.lastSyncDataConnectionTs = mSyncUser.getLastSyncDataConnectionTs(null);
        this.sendAllDatanNext = mSyncUser.isSendAllDataNext(null);
        this.sendAllDataExecuted = mSyncUser.isSendAllDataExecuted(null);
        this.clientAppVersion = mSyncUser.getApplicationVersion(null);
        this.appDownloadUrl = mSyncUser.getAppDownloadUrl();
        // At user level, isDataAvailable ORs in sendAllDatanNext, so the copy's dataAvailable
        // becomes true whenever the source had either flag set.
        this.dataAvailable = mSyncUser.isDataAvailable(null);
        this.b64profilePhoto = mSyncUser.getB64profilePhoto();
        // If the source has no device list, getUserDevices creates and stores an empty Vector on
        // it. The clone therefore never fails, but the source is changed. Vector.clone is shallow,
        // so both users share the same SyncUserDevice objects.
        this.userDevices = (Vector<SyncUserDevice>) mSyncUser.getUserDevices().clone();
    }

    /**
     * Only the account fields, the three timestamps and the device list are set. sendAllDatanNext,
     * sendAllDataExecuted, dataAvailable, clientAppVersion, appDownloadUrl and b64profilePhoto
     * keep their defaults.
     */
    public SyncUser(final String userName, final String pwd, final String descrizione,
                    final String codagente, final String codgruppo, final String codgruppo1, final String codgruppo2,
                    final boolean superuser, final long lastSendTs, final long lastUpdatedTs,
                    final long lastSyncDataConnectionTs, final Vector<SyncUserDevice> userDevices) {
        this.userName = userName;
        this.pwd = pwd;
        this.descrizione = descrizione;
        this.codagente = codagente;
        this.codgruppo = codgruppo;
        this.codgruppo1 = codgruppo1;
        this.codgruppo2 = codgruppo2;

        this.superuser = superuser;
        this.lastSendTs = lastSendTs;
        this.lastUpdatedTs = lastUpdatedTs;
        this.lastSyncDataConnectionTs = lastSyncDataConnectionTs;
        // The list is stored by reference, not copied, and may be null.
        this.userDevices = userDevices;
    }

    //---------------------------------------------------------------------------------------------------
            /*
            I metodi getX(specificDeviceId) supportano il fatto che lo stesso utente (SYNC_USER)
            può operare su più device, ciascuno con valori diversi;
            con specificDeviceId vuoto si usano i valori dell'utente
             */
    //---------------------------------------------------------------------------------------------------

    //---- Getters
    public String getCodagente() {
        return codagente;
    }

    public String getCodgruppo() {
        return codgruppo;
    }

    public String getCodgruppo1() {
        return codgruppo1;
    }

    public String getCodgruppo2() {
        return codgruppo2;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getUserName() {
        return userName;
    }

    public String getPwd() {
        return pwd;
    }

    public boolean isSuperuser() {
        return superuser;
    }

    public long getLastSendTs(String specificDeviceId) {
        // Only the argument is trimmed. ' dev1 ' matches a device whose id is 'dev1', but not one
        // stored as ' dev1'. The comparison is case-sensitive.
        specificDeviceId = StringUtils.trim(specificDeviceId);
        if (specificDeviceId.isEmpty()) {
            return lastSendTs;
        } else if (userDevices != null) {
            for (SyncUserDevice userDevice : userDevices) {
                // If ids repeat, the first device with a matching id wins.
                if (userDevice.getDeviceId().equals(specificDeviceId)) {
                    return userDevice.getLastSendTs();
                }
            }
        }
        // Also returned when the list is null or no device matches, which cannot be told apart
        // from a real zero.
        return 0L; // default
    }

    /**
     * Same lookup as getLastSendTs: a blank id gives the user value, otherwise the first matching
     * device's value, or 0.
     */
    public long getLastUpdatedTs(String specificDeviceId) {
        specificDeviceId = StringUtils.trim(specificDeviceId);
        if (specificDeviceId.isEmpty()) {
            return lastUpdatedTs;
        } else if (userDevices != null) {
            for (SyncUserDevice userDevice : userDevices) {
                if (userDevice.getDeviceId().equals(specificDeviceId)) {
                    return userDevice.getLastUpdatedTs();
                }
            }
        }
        return 0L; // default
    }

    public long getLastSyncDataConnectionTs(String specificDeviceId) {
        specificDeviceId = StringUtils.trim(specificDeviceId);
        if (specificDeviceId.isEmpty()) {
            return lastSyncDataConnectionTs;
        } else if (userDevices != null) {
            for (SyncUserDevice userDevice : userDevices) {
                if (userDevice.getDeviceId().equals(specificDeviceId)) {
                    return userDevice.getLastSyncDataConnectionTs();
                }
            }
        }
        return 0L; // default
    }

    public boolean isSendAllDataNext(String specificDeviceId) {
        specificDeviceId = StringUtils.trim(specificDeviceId);
        if (specificDeviceId.isEmpty()) {
            return sendAllDatanNext;
        } else if (userDevices != null) {
            for (SyncUserDevice userDevice : userDevices) {
                if (userDevice.getDeviceId().equals(specificDeviceId)) {
                    return userDevice.isSendAllDataNext();
                }
            }
        }
        return false; // default
    }

    /**
     * Like isSendAllDataNext, reads the user field for a blank id and the device's flag otherwise,
     * with false as the default.
     */
    public boolean isSendAllDataExecuted(String specificDeviceId) {
        specificDeviceId = StringUtils.trim(specificDeviceId);
        if (specificDeviceId.isEmpty()) {
            return sendAllDataExecuted;
        } else if (userDevices != null) {
            for (SyncUserDevice userDevice : userDevices) {
                if (userDevice.getDeviceId().equals(specificDeviceId)) {
                    return userDevice.isSendAllDataExecuted();
                }
            }
        }
        return false; // default
    }

    /**
     * Returns the empty string, not null, for an unknown device or a null list.
     */
    public String getApplicationVersion(String specificDeviceId) {
        specificDeviceId = StringUtils.trim(specificDeviceId);
        if (specificDeviceId.isEmpty()) {
            return clientAppVersion;
        } else if (userDevices != null) {
            for (SyncUserDevice userDevice : userDevices) {
                if (userDevice.getDeviceId().equals(specificDeviceId)) {
                    return userDevice.getApplicationVersion();
                }
            }
        }
        return ""; // default
    }

    /**
     * Not tied to a device. Within this class, only the copy constructor fills it.
     */
    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }

    public boolean isDataAvailable(String specificDeviceId) {
        // true se ci sono dati disponibili o se è richiesto l'invio di tutti i dati
        specificDeviceId = StringUtils.trim(specificDeviceId);
        if (specificDeviceId.isEmpty()) {
            // At user level, the result is true if dataAvailable or sendAllDatanNext is set. For
            // example, dataAvailable false with sendAllDatanNext true gives true.
            return (dataAvailable == true || isSendAllDataNext("") == true);
        } else if (userDevices != null) {
            for (SyncUserDevice userDevice : userDevices) {
                if (userDevice.getDeviceId().equals(specificDeviceId)) {
                    // The same OR is applied to the matching device's own flags, ignoring the
                    // user-level ones.
                    return (userDevice.isSendAllDataNext() == true || userDevice.isDataAvailable() == true);
                }
            }
        }
        return false; // default
    }

    public String getB64profilePhoto() {
        return b64profilePhoto;
    }

    public Vector<SyncUserDevice> getUserDevices() {
        // Lazily creates and keeps an empty list, so callers always get a non-null Vector they can
        // add to, and their changes go straight into this user.
        if (userDevices == null) {
            userDevices = new Vector<SyncUserDevice>();
        }
        return userDevices;
    }

    //---- To string
    @Override
    public String toString() {
        String lnBreak = "\n";
        /*
            NB manca volontariamente il field 'pwd'
         */
        String esito = "SyncUser{" +
                "userName='" + userName + '\'' +
                ", descrizione='" + descrizione + '\'' +
                ", codagente='" + codagente + '\'' +
                ", codgruppo='" + codgruppo + '\'' +
                ", codgruppo1='" + codgruppo1 + '\'' +
                ", codgruppo2='" + codgruppo2 + '\'' +
                ", superuser=" + superuser +
                ", lastSendTs=" + lastSendTs +
                ", lastUpdatedTs=" + lastUpdatedTs +
                ", lastSyncDataConnectionTs=" + lastSyncDataConnectionTs +
                ", sendAllDatanNext=" + sendAllDatanNext +
                ", sendAllDataExecuted=" + sendAllDataExecuted +
                ", clientAppVersion='" + clientAppVersion + '\'' +
                ", appDownloadUrl='" + appDownloadUrl + '\'' +
                ", dataAvailable=" + dataAvailable +
                ", b64profilePhoto='" + b64profilePhoto + '\'' +
                '}';
        // Each device's own toString follows on its own line after the user fields. With a null
        // list, nothing follows.
        if (userDevices != null) {
            for (SyncUserDevice userDevice : userDevices) {
                esito = esito + lnBreak + userDevice.toString();
            }
        }
        return esito;
    }
}
