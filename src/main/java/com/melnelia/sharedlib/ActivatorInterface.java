/*
 * Declares the callbacks an observer implements to hear about activator changes. They cover pods,
 * audio mode, volumes, configuration, buttons, registration, active-pod polling, Bluetooth and
 * audio links, versions, base settings, calls, remote recording and sign-in. Every method returns
 * void and has no default body, so an implementing class must supply all of them, even if some are
 * empty.
 */
package com.melnelia.sharedlib;

public interface ActivatorInterface {
    public void observerRegisteredPodsChanged();

    public void observerBT2AudioModeChanged();
    public void observerManagerStateChanged();

    public void observerRecordStatusChanged();

    public void observerVolumesChanged();

    public void observerConfigurationChanged();

    public void observerButtonStateChanged();

    /**
     * Registration has a Started callback and three outcome callbacks: Done, Failed and TimedOut.
     */
    public void observerRegistrationStarted();
    public void observerRegistrationDone();
    public void observerRegistrationFailed();
    public void observerRegistrationTimedOut();

    public void observerActivePodsPollingStarted();
    public void observerActivePodsPollingComplete();
    public void observerActivePodsPollingTimedOut();
    public void observerActivePodsChanged();

    public void observerBTTurnedOn();
    public void observerBTConnected();
    public void observerBTDisconnected();
    public void observerSocAudioConnected();
    public void observerSocAudioDisconnected();
    public void observerBTAudioConnected();
    public void observerBTAudioDisconnected();
    public void observerVersionsUpdated();

    // teaching activator begin //
    public void observerBaseSettingsChanged();

    public void observerCallStateChanged();
    public void observerPhoneCallRejected();
    public void observerPhoneIsRinging();
    // teaching activator end //
    void observerRRSlaveOn(MediaUtils.MediaType type);
    void observerRRSelectMediaType(MediaUtils.MediaType type);
    void observerRRSelectMediaTypeSuccess(MediaUtils.MediaType type);
    void observerRRStartRecording(boolean video);
    void observerRRStartRecordingSuccess(boolean video, boolean result);
    void observerRRPauseRecording();
    void observerRRPauseRecordingSuccess();
    void observerRRResumeRecording();
    void observerRRResumeRecordingSuccess();
    void observerRRStopRecording();
    void observerRRStopRecordingSuccess();
    void observerRRTakePhoto();
    void observerRRTakePhotoSuccess();
    void observerRRError(byte error);
    void observerRRSlaveCancelled();
    void observerRRMasterOn();
    void observerRRMasterOff();
    void observerRRSlaveOff();
    void observerGoogleSignInChanged(boolean isSignedIn);
}
