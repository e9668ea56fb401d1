package com.belsaro.mdc.android.advancedfeatures.location.config;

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

/**
 * Singleton that copies the location tracker settings from AppParams into the private file
 * "location.config", stored as a serialized Hashtable, as BeaconParams does for the beacons.
 * Getters read from that file, so the tracker service keeps its settings between starts;
 * reload() (after a sync that received the configtable) copies the server's values again, and
 * setType (scripts starting or stopping the tracker) changes the stored type only.
 * Before the first reload the file is missing and every getter gives its default.
 */
public class LocationParams implements AppParams.ParamsKeys {

    /**
     * Location types: only TYPE_TRACKER starts the tracker (AppLocation.isLocationTrackerEnabled).
     */
    public final static int TYPE_NONE = 0;
    public final static int TYPE_TRACKER = 2;

    /**
     * Defaults, used when a value is missing, unparsable or not positive.
     */
    public final static int DEF_INTERVAL_SEC = 60;
    public final static int DEF_SYNC_INTERVAL_SEC = 300;
    public final static int DEF_POSITION_VALID_FOR_SEC = 60;
    public final static int DEF_ACCURACY_METERS = 100;
    /**
     * LocationService asks high accuracy for mode 101 and balanced power for any other value.
     */
    public final static int DEF_MODE = 102;

    private static final String configFileName = "location.config";
    /**
     * True at start and after every set, so the next get rereads the file.
     */
    private boolean reloadNeeded = false;
    private Hashtable<String, String> mListOfConfig = null;
    private static LocationParams me = null;

    private LocationParams() {
        // Attiva la rilettura del file
        reloadNeeded = true;

        // Inizializza le variabili
        mListOfConfig = new Hashtable<String, String>();
    }

    public static LocationParams getInstance() {

        if ( me == null ) {
            me = new LocationParams();
        }

        return me;
    }

    // reads the file with the parameters previously stored in writeConfig method
    @SuppressWarnings("unchecked")
    private void readConfig() {

        Logger.d("LocationParams.readConfig");

        FileInputStream fis = null;
        try {
            if ( App.getInstance().fileExists(configFileName) ) {
                fis = App.getInstance().openFileInput(configFileName);
                ObjectInputStream inputStream = new ObjectInputStream(fis);
                mListOfConfig = (Hashtable<String, String>) inputStream.readObject();
            }
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            try {
                // Chiudo il file (sempre)
                if (fis != null) fis.close();
            } catch (Exception e) {
            }
        }

        reloadNeeded = false;
    }

    // writes the parameters
    private void writeConfig() {

        Logger.d("LocationParams.writeConfig");
        FileOutputStream fos = null;

        try {
            fos = App.getInstance().openFileOutput(configFileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(mListOfConfig);
            os.flush();
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            try {
                // Chiudo il file (sempre)
                if (fos != null) fos.close();
            } catch (Exception e) {
            }
        }
    }

    // write a pair key/value on the store
    private void set(String key, String value) {

        Logger.d("LocationParams.set: " + key + "=" + value);

        if ( reloadNeeded ) {
            // keep the other stored values
            readConfig();
        }

        mListOfConfig.put(key, value == null ? "" : value);

        writeConfig();

        reloadNeeded = true;
    }

    // get a value corresponding to the given key
    private String get(String key) {

        if ( reloadNeeded ) {
            readConfig();
        }

        String value = "";
        if (mListOfConfig != null ) {
            value = StringUtils.trim(mListOfConfig.get(key));
        }

        return value;
    }

    private int getPositiveInt(String key, int defaultValue) {
        int val = NumberUtils.convertStringToInteger(get(key), defaultValue);
        return (val > 0) ? val : defaultValue;
    }

    /**
     * Copies the current AppParams location values into the file.
     */
    public void reload() {
        AppParams p = AppParams.getInstance();
        set(PARAM_KEY_LOCATION_TYPE, Integer.toString(p.getIntValue(PARAM_KEY_LOCATION_TYPE, TYPE_NONE)));
        set(PARAM_KEY_LOCATION_INTERVAL_SEC, Integer.toString(p.getIntValue(PARAM_KEY_LOCATION_INTERVAL_SEC, DEF_INTERVAL_SEC)));
        set(PARAM_KEY_LOCATION_SYNC_INTERVAL_SEC, Integer.toString(p.getIntValue(PARAM_KEY_LOCATION_SYNC_INTERVAL_SEC, DEF_SYNC_INTERVAL_SEC)));
        set(PARAM_KEY_LOCATION_MODE, Integer.toString(p.getIntValue(PARAM_KEY_LOCATION_MODE, DEF_MODE)));
        set(PARAM_KEY_LOCATION_POSITION_VALID_FOR_SEC, Integer.toString(p.getIntValue(PARAM_KEY_LOCATION_POSITION_VALID_FOR_SEC, DEF_POSITION_VALID_FOR_SEC)));
        set(PARAM_KEY_LOCATION_POSISITION_ACCURACY_METERS, Integer.toString(p.getIntValue(PARAM_KEY_LOCATION_POSISITION_ACCURACY_METERS, DEF_ACCURACY_METERS)));
        set(PARAM_KEY_LOCATION_MIN_METERS_TO_SAVE_RECORDS, Integer.toString(p.getIntValue(PARAM_KEY_LOCATION_MIN_METERS_TO_SAVE_RECORDS, 0)));
        set(PARAM_KEY_LOCATION_BACKGROUND, Boolean.toString(p.getBooleanValue(PARAM_KEY_LOCATION_BACKGROUND)));
    }

    /**
     * 0 none, 2 tracker.
     */
    public int getType() {
        return NumberUtils.convertStringToInteger(get(PARAM_KEY_LOCATION_TYPE), TYPE_NONE);
    }

    public void setType(int type) {
        set(PARAM_KEY_LOCATION_TYPE, Integer.toString(type));
    }

    /**
     * Minimum seconds between two saved positions.
     */
    public int getIntervalSec() {
        return getPositiveInt(PARAM_KEY_LOCATION_INTERVAL_SEC, DEF_INTERVAL_SEC);
    }

    /**
     * Interval between two uploads of the saved positions, in milliseconds.
     */
    public long getSyncIntervalMillis() {
        return getPositiveInt(PARAM_KEY_LOCATION_SYNC_INTERVAL_SEC, DEF_SYNC_INTERVAL_SEC) * 1000L;
    }

    public int getMode() {
        return getPositiveInt(PARAM_KEY_LOCATION_MODE, DEF_MODE);
    }

    public int getPositionValidForSec() {
        return getPositiveInt(PARAM_KEY_LOCATION_POSITION_VALID_FOR_SEC, DEF_POSITION_VALID_FOR_SEC);
    }

    /**
     * Positions less accurate than this are not saved.
     */
    public int getAccurancyMeters() {
        return getPositiveInt(PARAM_KEY_LOCATION_POSISITION_ACCURACY_METERS, DEF_ACCURACY_METERS);
    }

    /**
     * Minimum distance from the last saved position to save a new one; 0 saves every position.
     */
    public int getMinDistanceToSaveRecordMeters() {
        int val = NumberUtils.convertStringToInteger(get(PARAM_KEY_LOCATION_MIN_METERS_TO_SAVE_RECORDS), 0);
        return (val > 0) ? val : 0;
    }

    /**
     * True when the tracker keeps running after the app shuts down.
     */
    public boolean getBackground() {
        return Boolean.parseBoolean(get(PARAM_KEY_LOCATION_BACKGROUND));
    }

    /**
     * Produce una stringa con tutte le variabili dello store.
     */
    @Override
    public String toString() {
        return "LocationParams{" +
                "mListOfConfig=" + mListOfConfig +
                '}';
    }
}
