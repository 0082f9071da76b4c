/*
 * Implements the shared microphone interface for the device's built-in mic, where no connection
 * step is needed. Initialize stores the context and AudioManager only to set the initialized flag.
 * StartAudio and StopAudio just move mState and notify listeners synchronously. release stops a
 * connected instance before marking it eInvalid.
 */
package com.melnelia.activate;

import android.content.Context;
import android.media.AudioManager;

import com.melnelia.sharedlib.MicrophoneSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * This supports using the mic that comes with an Android device.
 */
public class NonBluetoothPhoneMic implements MicrophoneSupport.IMicrophone
{
    private static final String TAG = "NonBluetoothPhoneMic";
    Context mContext;
    AudioManager mAudioManager;
    MicrophoneSupport.MicrophoneAudioStates mState=MicrophoneSupport.MicrophoneAudioStates.eUninitialized;
    /**
     * Callbacks fire in the order they were added; a callback added twice fires twice.
     */
    private List<MicrophoneSupport.AudioConnectionStateCallbacks> listeners = new ArrayList<MicrophoneSupport.AudioConnectionStateCallbacks>();
    boolean bInitialized = false;

    @Override
    public void AddListener(MicrophoneSupport.AudioConnectionStateCallbacks call){listeners.add(call);}

    void notifyAudioConnected()
    {
        for(MicrophoneSupport.AudioConnectionStateCallbacks callA : listeners)
        {callA.AudioConnected();}
    }

    void notifyAudioDisconnected()
    {
        for(MicrophoneSupport.AudioConnectionStateCallbacks callA : listeners)
        {callA.AudioDisconnected();}
    }

    @Override
    public boolean IsInitialized() {return bInitialized;}

    @Override
    public void Initialize(Context context)
    {
        mContext=context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if(mAudioManager!=null){bInitialized = true;}
    }

    public MicrophoneSupport.MicrophoneAudioStates GetState(){return mState;}

    @Override
    public boolean StartAudio()
    {
        // No initialization or device check is made: the call always succeeds, and listeners hear
        // AudioConnected before it returns.
        mState=MicrophoneSupport.MicrophoneAudioStates.eConnected;
        notifyAudioConnected();
        return true;
    }

    @Override
    public void StopAudio()
    {
        // Listeners are told AudioDisconnected even if StartAudio was never called, and the state
        // stays eStopping rather than becoming a disconnected value.
        mState=MicrophoneSupport.MicrophoneAudioStates.eStopping;
        notifyAudioDisconnected();
    }

    /** At the end of your program, you should call release() to stop audio. */
    @Override
    public void release()
    {
        try {
            // Only a connected instance is stopped, so calling release after StopAudio does not
            // notify listeners a second time.
            if (mState == MicrophoneSupport.MicrophoneAudioStates.eConnected) {StopAudio();}
            mState = MicrophoneSupport.MicrophoneAudioStates.eUnregistering;
        }
        catch (IllegalArgumentException e) {}
        mState = MicrophoneSupport.MicrophoneAudioStates.eInvalid;
    }

    /**
     * Return the state of this object's resources.
     */
    @Override
    public MicrophoneSupport.MicrophoneAudioStates  getState(){return mState;}
}
