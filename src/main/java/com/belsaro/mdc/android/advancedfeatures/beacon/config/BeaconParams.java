/*
 * Keeps its own copy of the beacon settings, copied out of AppParams by reload() and saved as a
 * serialized Hashtable in the private app file beacon.config. The single instance from
 * getInstance() holds the table in memory. Each set() puts one pair, rewrites the whole file and
 * flags a reload, so the next get() reads the file again before answering. The public getters turn
 * the stored strings back into booleans and ints, and raise the two alarm timings to their
 * minimums.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.config;

import android.content.Context;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppParams;
import com.belsaro.mdc.android.log.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class BeaconParams implements AppParams.ParamsKeys {

    /**
     * Floor for getAlarmBeaconCancelAlarmtimeoutSec: a stored value of 4 is returned as 10.
     */
    public final static int MIN_ALARM_BEACON_CANCEL_ALARM_TIMEOUT_SEC = 10;
    /**
     * Floor for getAlarmBeaconAlarmIntervalSec, applied the same way: a stored 20 is returned as
     * 30.
     */
    public final static int MIN_ALARM_BEACON_ALARM_INTERVAL_SEC = 30;

    private static final String configFileName = "beacon.config";
    /**
     * Set by the constructor and by set() so that the next get() calls readConfig first;
     * readConfig clears it whether or not the read succeeds.
     */
    private boolean reloadNeeded = false;
    private Hashtable<String, String> mListOfConfig = null;
    private static BeaconParams me = null;

    private BeaconParams() {
        // Attiva la rilettura del file
        reloadNeeded = true;

        // Inizializza le variabili
        mListOfConfig = new Hashtable<String, String>();
    }

    // reads the file with the parameters previously stored in writeConfig method
    @SuppressWarnings("unchecked")
    private void readConfig() {

        Logger.d("BeaconParams.readConfig");

        FileInputStream fis = null;
        try {
            boolean fileExists = App.getInstance().fileExists(configFileName);
            // When the file is absent the table is left as it was, so a fresh instance answers
            // from its empty table.
            if ( fileExists ) {

                fis = App.getInstance().openFileInput(configFileName);

                ObjectInputStream inputStream = new ObjectInputStream(fis);
                // The table is replaced only if the whole object is read; on any exception it
                // keeps its previous contents.
                mListOfConfig = (Hashtable<String, String>) inputStream.readObject();
            }

        } catch (Exception e) {
            Logger.e(e);

        } finally {
            try {
                // Chiudo il file (sempre)
                fis.close();
            } catch (Exception e) {
            }
        }

        reloadNeeded = false;
    }

    // writes the parameters
    private void writeConfig() {

        Logger.d("BeaconParams.writeConfig");
        FileOutputStream fos = null;

        try {
            // MODE_PRIVATE replaces the file, so every write stores the full current table rather
            // than appending one pair.
            fos = App.getInstance().openFileOutput(configFileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(mListOfConfig);
            os.flush();

        } catch (Exception e) {
            Logger.e(e);

        } finally {
            try {
                // Chiudo il file (sempre)
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    // write a pair key/value on the store
    private void set(String key, String value) {

        // Every call rewrites the whole file, so one reload() performs eight full writes.
        Logger.d("BeaconParams.set: " + key + "=" + value);

        // insert the obtained pair into the store
        mListOfConfig.put(key, value);

        // Perform the save of the data into file
        writeConfig();

        // set the reaload needed
        reloadNeeded = true;
    }

    // get a value corresponding to the given key
    private String get(String key) {

        // After any set() the value is taken from the file just written, not from memory alone.
        if ( reloadNeeded ) {
            // reload needed (checks that the store has been initialised)
            readConfig();
        }

        String value = "";
        if (mListOfConfig != null ) {
            value = StringUtils.trim(mListOfConfig.get(key));
        }

        Logger.d("BeaconParams.get: " + key + "=" + value);

        return value;
    }

    public static BeaconParams getInstance() {

        // Created on first use, with no locking; later calls return the same instance.
        if ( me == null ) {
            me = new BeaconParams();
        }

        return me;
    }

    /**
     * Copies the eight beacon keys from AppParams under the same names, as strings that the
     * getters below parse back. The getters only see what was last stored here, so values changed
     * in AppParams show up only after this runs.
     */
    public void reload() {
        AppParams p = AppParams.getInstance();
        boolean enabledBeaconScan = p.getBooleanValue("enablebeacons");
        boolean enabledBeaconBackgroundScan = p.getBooleanValue("enablebeaconsbackground");
        boolean enabledAlarmBeacon = p.getBooleanValue("alarmbeaconenabled");
        int alarmBeaconCancelAlarmTimoutSec = p.getIntValue("alarmbeaconcancelalarmtimeout");
        int alarmBeaconAlarmIntervalSec = p.getIntValue("alarmbeaconalarminterval");
        String alarmBeaconUuid = p.getStringValue("alarmbeaconuuid");
        int alarmBeaconMajor = p.getIntValue("alarmbeaconmajor");
        int alarmBeaconMinor = p.getIntValue("alarmbeaconminor");

        // Salva i parametri
        set("enablebeacons", Boolean.toString(enabledBeaconScan));
        set("enablebeaconsbackground", Boolean.toString(enabledBeaconBackgroundScan));
        set("alarmbeaconenabled", Boolean.toString(enabledAlarmBeacon));
        set("alarmbeaconcancelalarmtimeout", Integer.toString(alarmBeaconCancelAlarmTimoutSec));
        set("alarmbeaconalarminterval", Integer.toString(alarmBeaconAlarmIntervalSec));
        set("alarmbeaconuuid", alarmBeaconUuid);
        set("alarmbeaconmajor", Integer.toString(alarmBeaconMajor));
        set("alarmbeaconminor", Integer.toString(alarmBeaconMinor));
    }

    public boolean isBeaconEnabled() {
        return Boolean.parseBoolean(get("enablebeacons"));
    }

    public boolean isBeaconBackgroundEnabled() {
        // Background scanning is also reported as on whenever the alarm beacon is enabled, even if
        // enablebeaconsbackground is false.
        return (Boolean.parseBoolean(get("enablebeaconsbackground")) || isAlarmBeaconEnabled());
    }

    public boolean isAlarmBeaconEnabled() {
        return Boolean.parseBoolean(get("alarmbeaconenabled"));
    }

    public int getAlarmBeaconCancelAlarmtimeoutSec() {
        int val = NumberUtils.convertStringToInteger(get("alarmbeaconcancelalarmtimeout"));
        // Example: a stored "5" parses to 5, which is below 10, so 10 is returned; a stored "45"
        // is returned unchanged.
        if (val<MIN_ALARM_BEACON_CANCEL_ALARM_TIMEOUT_SEC) {
            val = MIN_ALARM_BEACON_CANCEL_ALARM_TIMEOUT_SEC;
        }
        return val;
    }

    public int getAlarmBeaconAlarmIntervalSec() {
        int val = NumberUtils.convertStringToInteger(get("alarmbeaconalarminterval"));
        if (val<MIN_ALARM_BEACON_ALARM_INTERVAL_SEC) {
            val = MIN_ALARM_BEACON_ALARM_INTERVAL_SEC;
        }
        return val;
    }

    public String getAlarmBeaconUuid() {
        return get("alarmbeaconuuid");
    }

    public int getAlarmBeaconMajor() {
        return NumberUtils.convertStringToInteger(get("alarmbeaconmajor"));
    }

    public int getAlarmBeaconMinor() {
        return NumberUtils.convertStringToInteger(get("alarmbeaconminor"));
    }

    /**
     * Produce una stringa con tutte le variabili dello store.
     */
    @Override
    public String toString() {
        return "BeaconParams{" +
                "mListOfConfig=" + mListOfConfig +
                '}';
    }
}
