/*
 * Gives the app's activities a UI lock, the tutorial tooltip view, and an empty implementation of
 * every activator callback, so subclasses override only the ones they need. The activity registers
 * as an activator observer in onCreate and unregisters in onDestroy. lockUi and unlockUi share one
 * set of reasons and one progress dialog. The dialog is dismissed only when no reason is left, and
 * again in onDestroy.
 */
package com.melnelia.sharedlib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.EnumSet;

/**
 * Base of the app's activities: the UI lock, the tutorial tooltip view, and empty defaults for
 * the activator callbacks. The activity observes the activator while it exists.
 */
public class BaseActivity extends AppCompatActivity implements ActivatorInterface
{
    /**
     * Why the UI is locked. The lock stays while any reason is held.
     */
    public enum LockUIType { GoogleSignIn }

    /**
     * An EnumSet holds each reason at most once, so locking twice with the same type is undone by
     * one unlock.
     */
    private final EnumSet<LockUIType> mLocks = EnumSet.noneOf(LockUIType.class);
    /**
     * Created on the first lockUi and reused by later locks.
     */
    private ProgressDialogWithMessage mLockDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivatorInterfaceObservers.addObserver(this);
    }

    @Override
    protected void onDestroy()
    {
        ActivatorInterfaceObservers.removeObserver(this);
        // Dismissed so the dialog does not outlive its activity, whatever locks are still held.
        if (mLockDialog != null) mLockDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Adds the reason and shows the shared dialog. A second lock while one is showing replaces the
     * title and message on the same dialog instead of opening another.
     */
    public void lockUi(LockUIType type, String title, String message)
    {
        mLocks.add(type);
        if (mLockDialog == null) mLockDialog = new ProgressDialogWithMessage(this);
        mLockDialog.setTitle(title);
        mLockDialog.showWithMessage(message);
    }

    protected void unlockUi(LockUIType type)
    {
        mLocks.remove(type);
        // The dialog stays up while any other reason is still held; unlocking a reason that was
        // never locked dismisses it only if the set is already empty.
        if (mLocks.isEmpty() && mLockDialog != null) mLockDialog.dismiss();
    }

    /**
     * Returns null when the current layout has no view with the id tooltip.
     */
    public ViewTooltip getTooltipView()
    {
        return findViewById(R.id.tooltip);
    }

    //region **************************************** ActivatorInterface


    //Base
    @Override
    public void observerManagerStateChanged() {}
    @Override
    public void observerButtonStateChanged() {}
    @Override
    public void observerRegistrationStarted() {}
    @Override
    public void observerRegistrationFailed() {}
    @Override
    public void observerRegistrationDone() {}
    @Override
    public void observerBaseSettingsChanged() {}
    @Override
    public void observerConfigurationChanged() {}
    @Override
    public void observerRegisteredPodsChanged() {}
    @Override
    public void observerActivePodsPollingComplete() {}
    @Override
    public void observerActivePodsPollingStarted() {}
    @Override
    public void observerActivePodsPollingTimedOut() {}
    @Override
    public void observerActivePodsChanged() {}
    @Override
    public void observerRegistrationTimedOut() {}

    //Call
    @Override
    public void observerCallStateChanged() {}
    @Override
    public void observerPhoneCallRejected() {}
    @Override
    public void observerPhoneIsRinging() {}

    //Bluetooth
    @Override
    public void observerBTAudioConnected() {}
    @Override
    public void observerBTAudioDisconnected() {}
    @Override
    public void observerSocAudioConnected() {}
    @Override
    public void observerSocAudioDisconnected() {}
    @Override
    public void observerBTConnected() {}
    @Override
    public void observerBTDisconnected() {}
    @Override
    public void observerBT2AudioModeChanged() {}
    @Override
    public void observerBTTurnedOn() {}

    //RemoteRecording
    @Override
    public void observerRRError(byte info) {}
    @Override
    public void observerRRTakePhoto() {}
    @Override
    public void observerRRTakePhotoSuccess() {}
    @Override
    public void observerRRStartRecording(boolean video) {}
    @Override
    public void observerRRStartRecordingSuccess(boolean video, boolean result) {}
    @Override
    public void observerRRPauseRecording() {}
    @Override
    public void observerRRPauseRecordingSuccess() {}
    @Override
    public void observerRRResumeRecording() {}
    @Override
    public void observerRRResumeRecordingSuccess() {}
    @Override
    public void observerRRStopRecording() {}
    @Override
    public void observerRRStopRecordingSuccess() {}
    @Override
    public void observerRRSelectMediaType(MediaUtils.MediaType mediaType) {}
    @Override
    public void observerRRSelectMediaTypeSuccess(MediaUtils.MediaType mediaType) {}
    @Override
    public void observerRRSlaveOn(MediaUtils.MediaType mediaType) {}
    @Override
    public void observerRRSlaveOff() {}
    @Override
    public void observerRRSlaveCancelled() {}
    @Override
    public void observerRRMasterOn() {}
    @Override
    public void observerRRMasterOff() {}
    @Override
    public void observerRecordStatusChanged() {}
    @Override
    public void observerVolumesChanged() {}
    @Override
    public void observerVersionsUpdated() {}
    @Override
    public void observerGoogleSignInChanged(boolean enabled) {}

        //endregion
}
