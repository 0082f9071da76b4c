/*
 * Keeps one process-wide list of ActivatorInterface observers and turns a Method value plus an
 * optional argument into a call on the matching observer callback. Senders call notifyObservers,
 * which copies the list and walks it in registration order, calling one callback per observer. The
 * argument's type depends on the Method: a Boolean, a Byte or a byte array, or nothing. Each
 * observer's call has its own exception guard, so one failing observer is logged and the rest are
 * still notified.
 */
package com.melnelia.sharedlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivatorInterfaceObservers {
	/**
	 * Exactly 23 characters, the longest tag Android's Log.isLoggable accepts.
	 */
	static private final String TAG = "ActivatorInterfaceObser";

	/**
	 * Each value picks exactly one case in notifyObservers. Only the Google sign-in and RR media,
	 * recording and error values read the argument; the rest ignore it.
	 */
	public enum Method {
		MANAGER_STATE_CHANGED,

		BUTTON_STATE_CHANGED,

		BASE_SETTINGS_CHANGED,

		REGISTERED_PODS_CHANGED,

		ACTIVE_PODS_CHANGED,

		VOLUMES_CHANGED,

		RECORD_STATUS_CHANGED,

		SOC_AUDIO_CONNECTED,

		SOC_AUDIO_DISCONNECTED,

		REGISTRATION_STARTED,

		REGISTRATION_TIMED_OUT,

		REGISTRATION_DONE,

		REGISTRATION_FAILED,

		ACTIVE_PODS_POLLING_STARTED,

		ACTIVE_PODS_POLLING_COMPLETE,

		ACTIVE_PODS_POLLING_TIMED_OUT,

		BT_TURNED_ON,

		BT_DISCONNECTED,

		BT_CONNECTED,

		BT_AUDIO_CONNECTED,

		BT_AUDIO_DISCONNECTED,

		CALL_STATE_CHANGED,

		PHONE_IS_RINGING,

		PHONE_CALL_REJECTED,
		
		VERSIONS_UPDATED,
		
		GOOGLE_SIGNIN_CHANGED,

		BT2_AUDIO_MODE_CHANGED,

		RR_TAKE_PHOTO_SUCCESS,

		RR_TAKE_PHOTO_WHILE_RECORDING_SUCCESS,

		RR_SLAVE_ON,

		RR_SLAVE_OFF,

		RR_SLAVE_CANCELLED,

		RR_MASTER_ON,

		RR_MASTER_OFF,

		RR_TAKE_PHOTO,

		RR_TAKE_PHOTO_WHILE_RECORDING,

		RR_START_RECORDING,

		RR_START_RECORDING_SUCCESS,

		RR_STOP_RECORDING,

		RR_STOP_RECORDING_SUCCESS,

		RR_SELECT_MEDIA_TYPE,

		RR_SELECT_MEDIA_TYPE_SUCCESS,

		RR_ERROR,

		CONFIGURATION_CHANGED,

		RR_PAUSE_RECORDING,

		RR_PAUSE_RECORDING_SUCCESS,

		RR_RESUME_RECORDING,

		RR_RESUME_RECORDING_SUCCESS,

	};

    /**
     * Static, so every caller in the process shares this single list. Its order is the
     * notification order, and addObserver keeps it free of duplicates.
     */
    private static List<ActivatorInterface> mObservers = new ArrayList<ActivatorInterface>();

    /**
     * The contains check uses equals, so adding the same observer twice leaves one entry. The log
     * shows the resulting count either way.
     */
    public static void addObserver(ActivatorInterface observer) {
        if (!mObservers.contains(observer)) mObservers.add(observer);
        Log.d(TAG, "addObserver: " + observer + " count " + mObservers.size());
    }

    /**
     * Removes one matching entry if present; an observer that was never added is a no-op apart
     * from the log line.
     */
    public static void removeObserver(ActivatorInterface observer) {
        mObservers.remove(observer);
        Log.d(TAG, "removeObserver: " + observer +" count " + mObservers.size());
    }

    /**
     * Passes a null argument, which suits only the values whose cases ignore it. For
     * RR_START_RECORDING_SUCCESS the null array fails at bytes[1], and that error is logged once
     * per observer.
     */
    public static void notifyObservers(Method method) {
        notifyObservers(method, null);
    }
    
    /**
     * Delivery is synchronous on the caller's thread: this returns only after every observer in
     * the snapshot has run its callback or failed.
     */
    public static void notifyObservers(Method method, Object arg) {
    	// Iterate over a copy so observers can be removed during observer updates.
    	List<ActivatorInterface> observers = new ArrayList<ActivatorInterface>(mObservers);
        for (ActivatorInterface a : observers) {
            // The guard wraps a single observer's call, so a throwing callback or a bad argument
            // cast skips only that observer and the loop moves on.
            try {
                // A null method throws inside the try. It is logged for each observer, and no
                // callback runs.
                switch (method) {
                case MANAGER_STATE_CHANGED:
                    a.observerManagerStateChanged();
                    break;

                case BUTTON_STATE_CHANGED:
                    a.observerButtonStateChanged();
                    break;

                case BASE_SETTINGS_CHANGED:
                    a.observerBaseSettingsChanged();
                    break;

                case REGISTERED_PODS_CHANGED:
                    a.observerRegisteredPodsChanged();
                    break;

                case ACTIVE_PODS_CHANGED:
                    a.observerActivePodsChanged();
                    break;

                case VOLUMES_CHANGED:
                    a.observerVolumesChanged();
                    break;

                case RECORD_STATUS_CHANGED:
                    a.observerRecordStatusChanged();
                    break;

                case SOC_AUDIO_CONNECTED:
                    a.observerSocAudioConnected();
                    break;

                case SOC_AUDIO_DISCONNECTED:
                    a.observerSocAudioDisconnected();
                    break;

                case REGISTRATION_STARTED:
                    a.observerRegistrationStarted();
                    break;

                case REGISTRATION_TIMED_OUT:
                    a.observerRegistrationTimedOut();
                    break;

                case REGISTRATION_DONE:
                    a.observerRegistrationDone();
                    break;

                case REGISTRATION_FAILED:
                    a.observerRegistrationFailed();
                    break;

                case ACTIVE_PODS_POLLING_STARTED:
                    a.observerActivePodsPollingStarted();
                    break;

                case ACTIVE_PODS_POLLING_COMPLETE:
                    a.observerActivePodsPollingComplete();
                    break;

                case ACTIVE_PODS_POLLING_TIMED_OUT:
                    a.observerActivePodsPollingTimedOut();
                    break;

                case BT_TURNED_ON:
                	a.observerBTTurnedOn();
                    break;

                case BT_DISCONNECTED:
                	a.observerBTDisconnected();
                    break;

                case BT_CONNECTED:
                	a.observerBTConnected();
                    break;

                case BT_AUDIO_CONNECTED:
                	a.observerBTAudioConnected();
                    break;

                case BT_AUDIO_DISCONNECTED:
                	a.observerBTAudioDisconnected();
                    break;

                case CALL_STATE_CHANGED:
                	a.observerCallStateChanged();
                    break;

                case PHONE_IS_RINGING:
                	a.observerPhoneIsRinging();
                    break;

                case PHONE_CALL_REJECTED:
                	a.observerPhoneCallRejected();
                    break;

                case VERSIONS_UPDATED:
                	a.observerVersionsUpdated();
                    break;

                case GOOGLE_SIGNIN_CHANGED:
                	// The argument must be a Boolean; any other type throws ClassCastException,
                	// which is caught and logged for this observer.
                	a.observerGoogleSignInChanged((Boolean)arg);
                    break;

                case BT2_AUDIO_MODE_CHANGED:
                	a.observerBT2AudioModeChanged();
                    break;

                case RR_TAKE_PHOTO_SUCCESS:
                	a.observerRRTakePhotoSuccess();
                    break;

                case RR_TAKE_PHOTO_WHILE_RECORDING_SUCCESS:
                	// not used
                    break;

                case RR_SLAVE_ON:
                	// The argument must be a Byte, which RRManager.getMediaType turns into the
                	// value the observer receives.
                	a.observerRRSlaveOn(RRManager.getMediaType((Byte)arg));
                    break;

                case RR_SLAVE_OFF:
                	a.observerRRSlaveOff();
                    break;

                case RR_SLAVE_CANCELLED:
                	a.observerRRSlaveCancelled();
                	break;

                case RR_MASTER_ON:
                	a.observerRRMasterOn();
                    break;

                case RR_MASTER_OFF:
                	a.observerRRMasterOff();
                    break;

                case RR_TAKE_PHOTO:
                	a.observerRRTakePhoto();
                    break;

                case RR_TAKE_PHOTO_WHILE_RECORDING:
                	// not used
                    break;

                case RR_START_RECORDING:
                	// Unlike the media-type cases, this one maps its Byte with
                	// RRManager.toVideoOrAudio.
                	a.observerRRStartRecording(RRManager.toVideoOrAudio((Byte)arg));
                    break;

                case RR_START_RECORDING_SUCCESS: {
                	byte[] bytes = (byte[])arg;
                	// Only exactly 1 counts as true. For example, {b, 1} gives true and {b, 0}
                	// or {b, 2} gives false. A one-byte array throws, and the error is logged for
                	// each observer.
                	boolean result = (1 == bytes[1] ? true : false);
                	// Byte 0 of the array selects the mode through the same toVideoOrAudio mapping
                	// as RR_START_RECORDING.
                	a.observerRRStartRecordingSuccess(RRManager.toVideoOrAudio(bytes[0]), result);
                    break;
                }

                case RR_STOP_RECORDING:
                	a.observerRRStopRecording();
                    break;

                case RR_STOP_RECORDING_SUCCESS:
                	a.observerRRStopRecordingSuccess();
                    break;

                case RR_PAUSE_RECORDING:
                	a.observerRRPauseRecording();
                    break;

                case RR_PAUSE_RECORDING_SUCCESS:
                	a.observerRRPauseRecordingSuccess();
                    break;

                case RR_RESUME_RECORDING:
                	a.observerRRResumeRecording();
                    break;

                case RR_RESUME_RECORDING_SUCCESS:
                	a.observerRRResumeRecordingSuccess();
                    break;

                case RR_SELECT_MEDIA_TYPE:
                	// Uses the same Byte-to-media-type mapping as RR_SLAVE_ON.
                	a.observerRRSelectMediaType(RRManager.getMediaType((Byte)arg));
                    break;

                case RR_SELECT_MEDIA_TYPE_SUCCESS:
                	// Uses the same mapping as RR_SELECT_MEDIA_TYPE, so a sender passes the same
                	// kind of Byte for both.
                	a.observerRRSelectMediaTypeSuccess(RRManager.getMediaType((Byte)arg));
                    break;

                case RR_ERROR:
                	// The Byte goes to the observer as it is, with no mapping through RRManager.
                	a.observerRRError((Byte)arg);
                    break;

                case CONFIGURATION_CHANGED:
                	a.observerConfigurationChanged();
                	break;

				// A Method value added without a matching case lands here and reaches no callback.
				default:
					break;

                }
            } catch (Exception e) {
                // The exception is logged with its stack trace and then swallowed, so the caller
                // never learns that an observer failed.
                Log.e(TAG, "notifyObservers: ", e);
            }
        }
	}

}
