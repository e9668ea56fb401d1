/*
 * Controls beacon discovery through BeaconService, which it both starts and binds to App.
 * startDiscovering checks Bluetooth and isBeaconEnabled, then binds and starts the service;
 * stopDiscovering stops and unbinds it. The ServiceConnection callbacks keep mBounded and
 * mBeaconService in step with the binding. The list accessors reach the service only while both
 * show a live binding.
 */
package com.belsaro.mdc.android.app;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.belsaro.mdc.android.advancedfeatures.beacon.BeaconService;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.gui.model.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.MdcBeacon;

import java.util.Collection;

public class AppBeacon {

	public enum BeaconStartStatus {
		OK, NOT_ENABLED, ERROR_BLUETOOTH, ERROR_PERMISSION
	}
	
	private static AppBeacon me;
	/**
	 * Set only by a successful startDiscovering and cleared by stopDiscovering.
	 */
	private boolean mDiscovering = false;
	/**
	 * Updated by the connection callbacks and by unbindService.
	 */
	private boolean mBounded = false;
	private BeaconService mBeaconService = null;	
	
	/**
	 * These callbacks arrive after bindService returns, so mBeaconService stays null until
	 * onServiceConnected runs.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.d("AppBeacon.bindService.onServiceDisconnected");
			mBounded = false;
			mBeaconService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.d("AppBeacon.bindService.onServiceConnected");
			mBounded = true;
			BeaconService.BeaconServiceBinder beaconServiceBinder = (BeaconService.BeaconServiceBinder) service;
			mBeaconService = beaconServiceBinder.getService();
		}
		
        @Override
        public void onBindingDied(ComponentName name) {
            mBounded = false;
            mBeaconService = null;
            Logger.d("AppBeacon.bindService: onBindingDied");
        }

	};

	private AppBeacon() {

	}

	public static AppBeacon getInstance() {
		if (me == null)
			me = new AppBeacon();
		return me;
	}

	private void bindService() {
		Logger.d("AppBeacon.bindService");
        // Skips binding while the connection is reported as live.
        if(mBounded) {
			Logger.d("AppBeacon.bindService already bounded");
            return;
        }
		try {
			App.getInstance().bindService(getServiceIntent(), mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Logger.d("AppBeacon.bindService error: "+e.getMessage());
		}
	}
	
	private void startService() {
		Logger.d("AppBeacon.startService");
		try {
			// The START action marks this start request. The bind and stop calls use the same
			// intent with no action.
			App.getInstance().startService(getServiceIntent("START"));
		} catch (Exception e) {
			Logger.d("AppBeacon.startService error: "+e.getMessage());
		}
	}

	
	private void stopService() {
		Logger.d("AppBeacon.stopService");
		try {
			App.getInstance().stopService(getServiceIntent());	
		} catch (Exception e) {
			Logger.d("AppBeacon.stopService error: "+e.getMessage());
		}
	}
	
	private void unbindService() {
		Logger.d("AppBeacon.unbindService");
		try {
			App.getInstance().unbindService(mServiceConnection);	
		} catch (Exception e) {
			Logger.d("AppBeacon.unbindService error: "+e.getMessage());
		}
		// State is cleared even if unbindService throws, because an explicit unbind does not
		// trigger onServiceDisconnected.
		mBounded = false;
		mBeaconService = null;
	}

	private Intent getServiceIntent() {
		return getServiceIntent("");
	}
	
	private Intent getServiceIntent(String action) {
		Intent intent = new Intent(App.getInstance(), BeaconService.class);
		// A null or empty action leaves the intent without an action.
		if(action != null && !action.isEmpty()) intent.setAction(action);
		return intent;
	}

	
	/**
	 * Confirm opens the system Bluetooth settings screen as a new task; cancel and neutral do
	 * nothing.
	 */
	public static void showEnableBluetoothMessage(final FrmModel frm) {
		String systemConfirm = frm.getResources().getString(com.belsaro.appupdater.R.string.ok);
		String systemCancel = frm.getResources().getString(com.belsaro.mupdf.R.string.cancel);
		String msg = frm.getResources().getString(com.belsaro.mdc.android.gui.R.string.msgBeaconEnableBluetooth);
		frm.showDialog(msg, systemConfirm, systemCancel, new FrmModel.DialogCallback() {
			@Override
			public void onPositiveButton(String value) {
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
				intent.setComponent(componentName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				frm.startActivity(intent);
			}
			@Override
			public void onNeutralButton() {}
			@Override
			public void onNegativeButton() {}
		});
	}	
	
	public BeaconStartStatus startDiscovering() {
		Logger.d("AppBeacon.startDiscovering "+(mDiscovering?"skipped already run":""));
		// Repeated calls return OK without checking Bluetooth again.
		if (mDiscovering) return BeaconStartStatus.OK;
		
		// Check bluetooth is activated
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device with no adapter and an adapter that is switched off both give ERROR_BLUETOOTH;
		// this method never returns ERROR_PERMISSION.
		if(bluetoothAdapter == null) {
			return BeaconStartStatus.ERROR_BLUETOOTH;
		} else if (!bluetoothAdapter.isEnabled()) {
			return BeaconStartStatus.ERROR_BLUETOOTH;
		} 
		
		// Check discovering is enabled
		if(isBeaconEnabled()) {
			bindService(); 
			startService();		
			mDiscovering = true;
			return BeaconStartStatus.OK;
		} 
		Logger.d("AppBeacon.startDiscovering: BeaconService not started (disabled)");
		return BeaconStartStatus.NOT_ENABLED;
	}

	public void stopDiscovering() {
		Logger.d("AppBeacon.stopDiscovering");
		// App.shutDown also calls this; both steps catch their own exceptions, so it works even if
		// nothing was started or bound.
		stopService();
		unbindService();
		mDiscovering = false;
	}
 
	public boolean isDiscovering() {
		return mDiscovering;
	}
	
	/**
	 * Returns null when there is no live binding, so callers must handle null as well as an empty
	 * collection.
	 */
	public Collection<MdcBeacon> getCurrentBeaconsList() {
		Collection<MdcBeacon> currentBeaconsList = null;
		if(mBounded && mBeaconService != null) {
			currentBeaconsList = mBeaconService.getCurrentBeaconsList();
			Logger.d("AppBeacon.getCurrentBeaconsList: "+currentBeaconsList);
		}
		return currentBeaconsList;
	}
	
	public void clearCurrentBeaconsList() {
		if(mBounded && mBeaconService != null) {
			mBeaconService.clearCurrentBeaconsList();
		}
	}
	
	public boolean isBeaconEnabled() {
		// Beacon discovery is always reported as disabled
		BeaconParams.getInstance().isBeaconEnabled();
		return false;
	}
	
	/**
	 * For example, a UUID with major 1 and minor 0 gives false, because both numbers must be
	 * positive and the UUID must not be empty.
	 */
	public boolean isAlarmBeaconEnable() {
		final BeaconParams beaconParams = BeaconParams.getInstance();
		final boolean trackingFunctionEnable = isBeaconEnabled();
		final String beaconTrackingUUID = beaconParams.getAlarmBeaconUuid();
		int beaconTrackingMajor  = beaconParams.getAlarmBeaconMajor();
		int beaconTrackingMinor  = beaconParams.getAlarmBeaconMinor();
		// If advertise is enable but there are not beacon UUID, Major, Minor, no listen for advertise
		boolean trackingEnableAndValid = trackingFunctionEnable && !beaconTrackingUUID.isEmpty() && beaconTrackingMajor > 0 && beaconTrackingMinor > 0;
		return trackingEnableAndValid;
	}

}
