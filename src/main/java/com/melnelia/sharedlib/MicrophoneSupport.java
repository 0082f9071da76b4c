/*
 * Declares the microphone contract: a set of audio connection states, callbacks for connect and
 * disconnect, and the interface a microphone implementation provides for setup, listening,
 * starting, stopping and reporting state.
 */
package com.melnelia.sharedlib;

import android.content.Context;

public class MicrophoneSupport {

    /**
     * Audio connection states.
     */
    public enum MicrophoneAudioStates {
        eUninitialized,
        eInvalid,
        eRegistering,
        eStarting,
        eConnected,
        eStopping,
        eUnregistering,
        eDisconnected
    }

    /**
     * Registered on a microphone through IMicrophone.AddListener.
     */
    public interface AudioConnectionStateCallbacks {
        void AudioConnected();
        void AudioDisconnected();
    }

    public interface IMicrophone {
        void Initialize(Context context);
        void AddListener(AudioConnectionStateCallbacks callbacks);
        void release();
        boolean IsInitialized();
        boolean StartAudio();
        void StopAudio();
        MicrophoneAudioStates getState();
    }
}
