package com.melnelia.sharedlib;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.content.res.Resources;

import com.melnelia.sharedlib.types.FcButtonState;
import com.melnelia.sharedlib.types.FcConnectionState;

import java.util.List;

/**
 * Abstract facade over the transmitter connection. A concrete subclass supplies the behaviour and
 * publishes itself through setInstance, so callers only use getInstance.
 */
public abstract class ActivatorManager {

	/**
	 * Null until a subclass calls setInstance. A later call replaces the previous instance for all
	 * callers.
	 */
	private static ActivatorManager sManager;

	/**
	 * There is no null check, so passing null clears the shared instance, and getInstance then
	 * returns null.
	 */
	protected static void setInstance(ActivatorManager instance) {
		sManager = instance;
	}

	/**
	 * Get an instance of the Activator Manager.
	 * @return The Activator Manager instance.
	 */
	public static ActivatorManager getInstance() {
		// Returns null if no subclass has called setInstance yet, so callers must run after that
		// registration or check for null.
		return sManager;
	}

	/**
	 * Get the FCX, Activator connection state.
	 * @return The current connection state.
	 */
	public abstract FcConnectionState getState();

	/**
	 * Set the FCX, Activator connection state.
	 * @param state The new connection state.
	 */
	public abstract void setState(FcConnectionState state);

	public abstract String getActivatorVersion();

	public abstract void setSleepMode(boolean enable);

	/**
	 * Check if the transmitter is connected.
	 * @return true if connected.
	 */
	public abstract boolean isConnected();

	/**
	 * Check if the transmitter is in a ready state.
	 * @return true if ready.
	 */
	public abstract boolean isReady();

	public abstract void setInputPriority(boolean enable);

	public abstract boolean isScanning();

	public abstract void wakeup();

	public abstract void startScanning();

	public abstract void stopScanning();

	/**
	 * Update the activator's aux in, aux out, tone and mic volumes.
	 * @param auxIn The aux in volume value.
	 * @param auxOut The aux out volume value.
	 * @param tone The tone volume value.
	 * @param mic The activator mic volume value.
	 */
	public abstract void setActivatorVolumes(int auxIn, int auxOut, int tone, int mic);

	/**
	 * Get the current Active device id.
	 * @return The device that is active.
	 */
	public abstract int getActivePods();

	/**
	 * Get the current Coach device id.
	 * @return The device that is a coach.
	 */
	public abstract int getCoach();

	public abstract int getOtherTeacher();

	/**
	 * Get the device id for the Audio input.
	 * @return The device for the listener role.
	 */
	public abstract int getTeacher();

	/**
	 * Check if the Coach device is available.
	 * @return true if a Coach device is available.
	 */
	public abstract boolean isCoach();

	/**
	 * Turn the coaching feature on
	 * @param isOn if true turn on the coaching feature.
	 */
	public abstract void setTeacherCall(boolean isOn);

	/**
	 * Turn the teacher to teacher call feature on.
	 * @param isOn True the turn on the teacher to teacher call feature.
	 */
	public abstract void setTeacherToTeacher(boolean isOn);

	public abstract void readPeriodicalyRssiValue(boolean enable);

	public abstract boolean getTeacherToTeacher();

	/**
	 * Set the devices that are "Registered" with the transmitter.
	 * @param podBits A bitmask representing devices registered on the FCX.
	 */
	public abstract void setPods(int podBits);

	/**
	 * Get the devices that are registered to the FCX.
	 * @return A bitmask representing devices registered on the FCX.
	 */
	public abstract int getPods();

	/**
	 * Set the devices that are active on the FCX.
	 * @param podBits A bitmask representing devices active on the FCX.
	 */
	public abstract void setActivePods(int podBits);

	/**
	 * Gets the currently set active pod.
	 * @return The active pod id.
	 */
	public abstract int getSelectedPodOrClass();

	public abstract List<Integer> getActivePodNumbers();

	public abstract void setVolumeForActivePod(int vol);

	public abstract void setVolumeForAudioIn(int vol);

	/**
	 * Unpairs and resets the application.
	 */
	public abstract void unpairDevice();

	public abstract int getBaseModel();

	public abstract int getBaseType();

	public abstract void setBaseRecordOut(boolean record);

	public abstract String getBaseVersion();

	public abstract String getMic1Version();

	public abstract String getMic2Version();

	public abstract String getAudioDeviceName();

	public abstract boolean isOtherMuted();

	public abstract boolean getMute();

	public abstract boolean isPodSelected();

	public abstract String getNameForDevice(int deviceId, Resources res);

	public abstract boolean getRREnabled();

	public abstract boolean isRRRecordingOnOtherDevice();

	public abstract String getPairedDeviceNameString();

	public abstract boolean getPairedToACT();

	public abstract String getStationId();

	public abstract void startRegisteringDevice(int deviceId);

	public abstract long getRegistrationTimeRemaining();

	public abstract void setRecording(boolean enable);

	public abstract void setPaused(boolean enable);

	public abstract void setPlayback(boolean enable);

	public abstract void disconnect(boolean isMakingSwitchOver);

	public abstract void setDefaults();

	public abstract BluetoothHeadset getHeadsetProxy();

	public abstract BluetoothA2dp getA2dpProxy();

	public abstract boolean checkBluetoothAvailable();

	public abstract boolean handleButtonPress(int deviceId);

	public abstract FcButtonState getStateForButton(int deviceId);

	public abstract void setMiniPodPowerLock(boolean enableLock);

	public abstract boolean isDemoModeOn();

	public abstract void stopDemoMessages();

	/**
	 * Check if the Mic is in the base station.
	 * @return True if the mic is in the base station.
	 */
	public abstract boolean isMicInBase();

	/**
	 * Check if the device id is a Mini personal AV device.
	 * @param deviceId The device id to check.
	 * @return True if the device id is a Mini personal AV device.
	 */
	public abstract boolean isPodDevice(int deviceId);

	/**
	 * Check if the device id is a Mic device.
	 * @param deviceId The device id to check.
	 * @return True if the id is a mic device.
	 */
	public abstract boolean isMicDevice(int deviceId);

	/**
	 * Check if the device id is a registered device on the transmitter.
	 * @param deviceId The device id to check.
	 * @return True if the device id is registered.
	 */
	public abstract boolean isRegisteredDevice(int deviceId);

	public abstract String getBTdeviceID();

	public abstract void setBTdeviceID(String mBTdeviceID);

	/**
	 * Request the firmware versions from the attached devices.
	 */
	public abstract void requestVersions();

	public abstract void setTeacherTracker(boolean enableListen);

	public abstract boolean isInRecordMode();

	public abstract boolean isInPlaybackMode();

	public abstract boolean otherMicIsRecording();

	public abstract boolean otherMicIsPlayingback();

	public abstract void connectBTAudio();

	public abstract void setConnectedBTAudio(boolean connected);

	public abstract void disconnectBTAudio();

	public abstract boolean isConnectedBTAudio();

	public abstract boolean isBT2AudioModeLaptop();

	public abstract void requestVolumes();

	public abstract void setupForDemo();

	public abstract void requestBaseStatus();

	public abstract void writeDataToACT(int attrId, byte[] data);

	public abstract void setupForEndDemo();

	public abstract void registrationTimedOut();

	public abstract void handleBluetoothStateChange(int state);

	public abstract void sendBytesToOtherDevice(byte[] data);

	public abstract void clearRecordPlaybackFlag();

	public abstract void requestVolumesExt();

	public abstract void releaseHFP();

	public abstract void requestActivePods();

	public abstract void setupHFP();

	public abstract boolean reconnect();

	public abstract void notifySocAudioConnected();

	public abstract void notifySocAudioDisconnected();

	public abstract void logRecordPlaybackStatus();

	public abstract boolean shouldShowMuteButton();

	public abstract boolean showVolumeControlsOnArc();

	public abstract void setupPodToClass(int deviceId);

	public abstract int getSelectedRecordInput();

	public abstract boolean isPodOrClassSelected();

	public abstract void p_DebugBT();

	public abstract boolean isDemoMessagesOn();

	public abstract boolean isUsed();

	public abstract void p_handleExtendedFeatures(byte extendedFeatures);

	public abstract void p_handleDataActivatorFromACT(byte[] dataActivator);

	public abstract boolean getWhisperModeEnabled();

	public abstract void setWhisperModeEnabled(boolean enable);

	public abstract void startTutorialMode(Activity activity);

	public abstract void startPairingMode();

	public abstract boolean isTutorialModeOn();

	public abstract void stopTutorialMode();

	public abstract WhisperModeState getWhisperModeState();

	public abstract void setupTutorialState();

	public abstract TutorialEntry getCurrentTutorialEntry();

	public abstract TutorialEntry getNextTutorialEntry();

	public abstract void toggleWhisperMode();

	public abstract void startStopRemoteRecording(boolean isStart);

	/**
	 * The Whisper Mode states.
	 * @see #getWhisperModeState()
	 */
	public enum WhisperModeState {
		/**
		 * The current state for whisper mode is enabled.
		 */
		ENABLED,

		/**
		 * The current state for whisper mode is coaching.
		 */
		COACH,

		/**
		 * The current state for whisper mode is teaching.
		 */
		TEACHER,

		/**
		 * The current state for whisper mode is disabled.
		 */
		DISABLED
	}

	public abstract void startSixPodBaseInitialReponseTimer();

	public abstract String[] getPodVersion();

}
