/*
 * Keeps a call's audio output on one of three routes (speaker, wired earphone or Bluetooth
 * headset) and reports each change to the current JabberGuestCall. Headset-plug and SCO-state
 * broadcasts, the Bluetooth headset profile callbacks and public updateAudioRoute calls all lead
 * into setAudioRoute. That method resolves the target route, sets AudioManager's SCO and
 * speakerphone flags, records mActiveRouteType and notifies the call. Bluetooth only counts as
 * available after the asynchronously obtained headset proxy has connected and reports at least one
 * device. getAvailableAudioRoutes builds entries for a route picker, with one entry for each
 * connected Bluetooth device.
 */
package com.cisco.jabber.guest.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothProfile.ServiceListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import com.cisco.jabber.guest.sdk.JabberGuestCall.AudioRouteType;
import com.cisco.jabber.guest.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AudioRouteManager extends BroadcastReceiver {

	/**
	 * A labelled route entry for the picker. mIsActiveRoute stays false unless
	 * getAvailableAudioRoutes sets it after construction.
	 */
	class AudioRoute {

		private boolean mIsActiveRoute = false;
		private AudioRouteType mType = null;
		private String mName = null;

		private AudioRoute(AudioRouteType type, String name) {
			mType = type;
			mName = name;
		}

		public AudioRouteType getAudioRouteType() {
			return mType;
		}

		public String getName() {
			return mName;
		}

		public boolean isActiveRoute() {
			return mIsActiveRoute;
		}
	}

	/**
	 * Both listener callbacks compare against this value, so events for other Bluetooth profiles
	 * are ignored.
	 */
	private final int BLUETOOTH_PROFILE = BluetoothProfile.HEADSET;

	private Context mContext = null;
	private AudioManager mAudioManager = null;
	private AudioRouteType mActiveRouteType = AudioRouteType.speaker;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothHeadset mBluetoothHeadset = null;

	/**
	 * Until onServiceConnected runs, mBluetoothHeadset stays null and isBluetoothRouteAvailable
	 * returns false.
	 */
	private ServiceListener mProfileListener = new ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BLUETOOTH_PROFILE && proxy != null) {
				Log.d(JabberGuestCall.TAG, "onServiceConnected called.");
				mBluetoothHeadset = (BluetoothHeadset) proxy;
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if(profile == BLUETOOTH_PROFILE) {
				Log.d(JabberGuestCall.TAG, " onServiceDisconnected called.");
				// SCO is stopped before the proxy is closed and cleared, so audio is not left on a
				// headset that can no longer be seen.
				endBluetoothSco();
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
				mBluetoothHeadset = null;
			}
		}
	};

	protected AudioRouteManager(Context context) {
		mContext = context;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		// The route is set before init(), so no Bluetooth proxy exists yet. Because speaker is
		// requested explicitly, it only turns the speakerphone on and reports speaker.
		setAudioRoute(AudioRouteType.speaker);
		init();
	}

	private void init() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		mContext.registerReceiver(this, filter);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter != null) {
			// getProfileProxy is asynchronous and its result arrives in mProfileListener. Without
			// an adapter, Bluetooth never becomes available.
			mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// A state of 1 means plugged and 0 means unplugged. A missing extra gives -1, which
			// matches no case and changes nothing.
			int headsetState = intent.getIntExtra("state", -1);

			switch(headsetState) {
			case 1:
				// Plugging in a wired headset does not take audio away from an active Bluetooth
				// route.
				if(mActiveRouteType != AudioRouteType.bluetooth) {
					setAudioRoute(AudioRouteType.earphone);
				}
				break;
			case 0:
				if(mActiveRouteType == AudioRouteType.earphone) {
					// Passing null lets setAudioRoute choose the best remaining route: Bluetooth
					// if available, otherwise wired, otherwise speaker.
					setAudioRoute(null);
				}
				break;
			}
		} 
		else if(intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
			int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

			switch(scoAudioState) {
			case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
				Log.d(JabberGuestCall.TAG, "AudioManager.SCO_AUDIO_STATE_DISCONNECTED received.");
				if(mActiveRouteType == AudioRouteType.bluetooth) {
					// SCO was lost while Bluetooth was the route, so the SCO flags are cleared and
					// audio falls back to wired if plugged in, else speaker.
					endBluetoothSco();
					if(mAudioManager.isWiredHeadsetOn()) {
						setAudioRoute(AudioRouteType.earphone);
					}
					else {
						setAudioRoute(AudioRouteType.speaker);
					}
				}
				else {
					// Re-applies the current route, which sets the speakerphone flag again and
					// notifies the call again.
					setAudioRoute(mActiveRouteType);
					Log.d(JabberGuestCall.TAG, "Bluetooth not active audio route. No change in route being made.");
				}
				break;
			case AudioManager.SCO_AUDIO_STATE_CONNECTED:
				Log.d(JabberGuestCall.TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
				// startBluetoothSco inside setAudioRoute is skipped when AudioManager already
				// reports SCO on.
				setAudioRoute(AudioRouteType.bluetooth);
				break;
			case AudioManager.SCO_AUDIO_STATE_CONNECTING:
				Log.d(JabberGuestCall.TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTING");
				break;
			}
		}
	}

	public AudioRouteType getActiveAudioRouteType() {
		return mActiveRouteType;
	}

	public void updateAudioRoute(AudioRouteType type) throws IllegalArgumentException {
		// Null is rejected here because setAudioRoute treats null as a request to choose a route
		// automatically.
		if(type == null) {
			throw new IllegalArgumentException("AudioRouteType parameter may not be NULL.");
		}
		setAudioRoute(type);
	}

	private void setAudioRoute(AudioRouteType type) {
		JabberGuestCall call;
		// Only null and bluetooth requests are resolved by availability. For example, bluetooth
		// with no connected headset but a wired one plugged in becomes earphone. Earphone and
		// speaker requests are used as given.
		if(type == null || type == AudioRouteType.bluetooth) {
			if(isAudioRouteAvailable(AudioRouteType.bluetooth)) {
				type = AudioRouteType.bluetooth;
			}
			else if(mAudioManager.isWiredHeadsetOn()) {
				type = AudioRouteType.earphone;
			}
			else {
				type = AudioRouteType.speaker;
			}
		}

		switch(type) {
		case bluetooth:
			if(!mAudioManager.isBluetoothScoOn()) {
				startBluetoothSco();
			}
			break;
		case earphone:
		case speaker:
			// When leaving Bluetooth, only SCO is stopped and the break skips the speakerphone
			// flag. The requested type is still recorded below.
			if(mActiveRouteType == AudioRouteType.bluetooth && mAudioManager.isBluetoothScoOn()) {
				endBluetoothSco();
				break;
			}
			mAudioManager.setSpeakerphoneOn(type == AudioRouteType.speaker);
			break;
		}

		// This runs for a Bluetooth choice even before SCO connects. The later
		// SCO_AUDIO_STATE_CONNECTED broadcast calls setAudioRoute(bluetooth) again.
		mActiveRouteType = type;
		Log.d(JabberGuestCall.TAG, "Audio now routing through: " + mActiveRouteType);

		call = JabberGuestCall.getInstance();
		if(call != null) {
			call.audioRouteUpdated(mActiveRouteType);
		}
	}

	public boolean isAudioRouteAvailable(AudioRouteType type) {
		boolean rc = true;

		// Only Bluetooth is checked. Earphone and speaker always return true, so both always
		// appear in getAvailableAudioRoutes.
		switch(type) {
		case bluetooth:
			rc = isBluetoothRouteAvailable();
			break;
		default:
			break;
		}

		return rc;
	}

	private boolean isBluetoothRouteAvailable() {
		boolean rc = false;

		// Requires an adapter that is present and enabled, plus a connected headset proxy.
		if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothHeadset != null) {
			List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
			Log.d(JabberGuestCall.TAG, "Headsets found: " + devices.size());
			if(devices.size() > 0) {
				rc = true;
			}
		}

		return rc;
	}

	private void endBluetoothSco() {
		if(mAudioManager != null) {
			Log.d(JabberGuestCall.TAG, "BluetoothSCO turning OFF.");
			mAudioManager.stopBluetoothSco();
			mAudioManager.setBluetoothScoOn(false);
		}
	}

	private void startBluetoothSco() {
		// Availability is checked again here, so asking for Bluetooth with no connected headset
		// starts nothing.
		if(mAudioManager != null && isAudioRouteAvailable(AudioRouteType.bluetooth)) {
			Log.d(JabberGuestCall.TAG, "BluetoothSCO turning ON.");
			mAudioManager.setBluetoothScoOn(true);
			mAudioManager.startBluetoothSco();
		}
	}

	public List<AudioRoute> getAvailableAudioRoutes() {
		List<AudioRoute> availableRoutes = new ArrayList<AudioRoute>();
		AudioRoute route = null;
		List<BluetoothDevice> bluetoothDevices= null;

		// Routes come in the declaration order of AudioRouteType. Each route that is not Bluetooth
		// adds at most one entry, through the shared add below.
		for(AudioRouteType type : AudioRouteType.values()) {
			if(isAudioRouteAvailable(type)) {
				route = null;
				switch(type) {
				case bluetooth:
					// Create a route object for each bluetooth device.
					bluetoothDevices= mBluetoothHeadset.getConnectedDevices();
					for(BluetoothDevice device : bluetoothDevices) {
						String label = mContext.getString(AudioRouteType.bluetooth.label);
						// The device name is formatted into the label when it is non-empty;
						// otherwise the generic Bluetooth label is used.
						if(!TextUtils.isEmpty(device.getName())) {
							label = String.format(mContext.getString(R.string.jgsdk_bluetooth_s), device.getName());
						}
						route = new AudioRoute(AudioRouteType.bluetooth, label);
						// The active device is not tracked, so every Bluetooth entry gets the same
						// flag.
						route.mIsActiveRoute = (mActiveRouteType == AudioRouteType.bluetooth);
						availableRoutes.add(route);
					}
					// Cleared so the shared add below does not add the last Bluetooth entry a
					// second time.
					route = null;
					break;
				case earphone:
					route = new AudioRoute(AudioRouteType.earphone, mContext.getString(AudioRouteType.earphone.label));
					break;
				case speaker:
					route = new AudioRoute(AudioRouteType.speaker, mContext.getString(AudioRouteType.speaker.label));
					break;
				}
				if(route != null) {
					if(route.getAudioRouteType() == mActiveRouteType) {
						route.mIsActiveRoute = true;
					}
					availableRoutes.add(route);
				}
			}
		}
		return availableRoutes;
	}

}
