package com.belsaro.mdc.android.advancedfeatures.location.store;

import android.content.Context;

import com.belsaro.mdc.android.advancedfeatures.location.model.LocationData;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.log.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that keeps the tracker positions until they have been sent. The positions are kept,
 * in the order they were added, in the private file "location.store" as a serialized ArrayList
 * (as LocationParams keeps its settings), so they survive a restart of the service or of the
 * phone. The gpstracker table of the app database is not used: it has no columns for the time
 * zone, accuracy and provider, and it is emptied by the sync.
 * <p>
 * Sending goes in two steps: {@link #getLocations()} hands out the positions to send, and
 * {@link #clear()} (after the server has accepted them) removes exactly those; positions added
 * meanwhile stay for the next upload. At most {@link #MAX_LOCATIONS} positions are kept: beyond
 * that the oldest are dropped.
 * All methods are synchronized: the tracker adds positions on its own thread while the sync
 * thread reads and clears them.
 */
public class LocationStore {

	private static final String STORE_FILE_NAME = "location.store";

	/**
	 * About a week of positions at one a minute.
	 */
	public static final int MAX_LOCATIONS = 10000;

	private static LocationStore me = null;

	/**
	 * Loaded from the file on first use.
	 */
	private ArrayList<LocationData> mLocations = null;

	/**
	 * How many of the first positions the last getLocations handed out, -1 if none is pending.
	 */
	private int mHandedOut = -1;

	private LocationStore() {
		// Loaded lazily
	}

	public static synchronized LocationStore getInstance() {
		if (me == null) {
			me = new LocationStore();
		}
		return me;
	}

	/**
	 * Adds a position and saves the store.
	 * @throws IOException if the store cannot be saved (the position stays in memory and is saved
	 *                     with the next change)
	 */
	public synchronized void addLocation(LocationData location) throws IOException {
		if (location == null) return;
		load();
		mLocations.add(location);

		// Drop the oldest positions beyond the limit
		int excess = mLocations.size() - MAX_LOCATIONS;
		if (excess > 0) {
			mLocations.subList(0, excess).clear();
			if (mHandedOut > 0) mHandedOut = Math.max(0, mHandedOut - excess);
			Logger.d("LocationStore.addLocation store full, dropped the " + excess + " oldest positions");
		}

		save();
	}

	/**
	 * The stored positions, oldest first, as a copy. They are the ones the next clear() removes.
	 */
	public synchronized List<LocationData> getLocations() {
		load();
		mHandedOut = mLocations.size();
		return new ArrayList<LocationData>(mLocations);
	}

	/**
	 * Removes the positions handed out by the last getLocations (all of them if getLocations has
	 * not been called since the last clear) and saves the store. Errors are logged.
	 */
	public synchronized void clear() {
		load();
		if (mHandedOut < 0 || mHandedOut >= mLocations.size()) {
			mLocations.clear();
		} else {
			mLocations.subList(0, mHandedOut).clear();
		}
		mHandedOut = -1;

		try {
			save();
		} catch (Exception e) {
			Logger.e(e);
		}
		Logger.d("LocationStore.clear positions left: " + mLocations.size());
	}

	// reads the store file once
	@SuppressWarnings("unchecked")
	private void load() {
		if (mLocations != null) return;

		mLocations = new ArrayList<LocationData>();
		FileInputStream fis = null;
		try {
			if (App.getInstance().fileExists(STORE_FILE_NAME)) {
				fis = App.getInstance().openFileInput(STORE_FILE_NAME);
				ObjectInputStream inputStream = new ObjectInputStream(fis);
				mLocations = (ArrayList<LocationData>) inputStream.readObject();
				if (mLocations == null) mLocations = new ArrayList<LocationData>();
			}
		} catch (Exception e) {
			// An unreadable store is started again empty
			mLocations = new ArrayList<LocationData>();
			Logger.e(e);
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {
			}
		}
		Logger.d("LocationStore.load positions: " + mLocations.size());
	}

	// writes the store file (removes it when empty)
	private void save() throws IOException {
		if (mLocations.isEmpty()) {
			App.getInstance().deleteFile(STORE_FILE_NAME);
			return;
		}

		FileOutputStream fos = null;
		try {
			fos = App.getInstance().openFileOutput(STORE_FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(mLocations);
			os.flush();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
		}
	}
}
