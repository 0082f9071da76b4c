/*
 * Connects a Bluetooth A2DP device as the audio source behind the shared microphone interface.
 * Initialize stores the context, the default adapter and the AudioManager. StartAudio runs a chain
 * of adapter and audio checks and then asks the adapter for an A2DP profile proxy. The proxy
 * callback, which arrives later, invokes connect by reflection, updates mState and notifies the
 * registered listeners. StopAudio and release work through that same stored proxy, and release
 * also closes it.
 */
package com.melnelia.activate;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.melnelia.sharedlib.MicrophoneSupport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class supports audio over BlueTooth A2dp.
 */
public class BlueToothAudioA2dp implements MicrophoneSupport.IMicrophone
{
    private static final String TAG="BlueToothAudioA2dp";
    Context mContext;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only by Initialize, and only when an AudioManager was obtained, so a device without
     * Bluetooth can still count as initialized.
     */
    boolean          bInitialized = false;
    MicrophoneSupport.MicrophoneAudioStates   mState=MicrophoneSupport.MicrophoneAudioStates.eUninitialized;
    /**
     * Listeners are called in the order they were added, and none are ever removed. A callback
     * added twice fires twice.
     */
    private List<MicrophoneSupport.AudioConnectionStateCallbacks> listeners = new ArrayList<MicrophoneSupport.AudioConnectionStateCallbacks>();
    /**
     * Return true if Initialize() was called, and it was able to connect to AudioManager.
     * @return
     */
    @Override
    public boolean IsInitialized() {return bInitialized;}

    @Override
    public void Initialize(Context context)
    {
        mContext=context;
        // On a device without Bluetooth this is null; release later uses this stored adapter to
        // close the proxy.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if(mAudioManager!=null){bInitialized=true;}
    }

    @Override
    public void AddListener(MicrophoneSupport.AudioConnectionStateCallbacks call)
    {
        this.listeners.add(call);
    }

    void notifyAudioConnected()
    {
        for(MicrophoneSupport.AudioConnectionStateCallbacks callA : listeners)
        { callA.AudioConnected();}
    }

    void notifyAudioDisconnected()
    {
        for(MicrophoneSupport.AudioConnectionStateCallbacks callA : listeners)
        {callA.AudioDisconnected();}
    }

    public MicrophoneSupport.MicrophoneAudioStates GetState(){return this.mState;}

    /** This is an async call. You need to monitor the state or register a callback to see the completion. */
    @Override
    public boolean StartAudio()
    {
        // The state moves to eRegistering before validation, so a failed check or a reflection
        // error returns false and leaves it at eRegistering.
        mState= MicrophoneSupport.MicrophoneAudioStates.eRegistering;
        if (!validateBlueTooth()){return false;}
        try {
            // Looks up the ServiceManager class by reflection; if the class or method is absent,
            // the outer catch returns false before any proxy is requested.
            Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
            // get the getService method from the ServiceManager Class
            Method getService = ServiceManager.getDeclaredMethod("getService", String.class);
            // cast the returned object from getService to an IBinder object
            IBinder retbinder = (IBinder) getService.invoke(ServiceManager.newInstance(),"bluetooth_a2dp");
            // The profile proxy is requested whether or not a "bluetooth_a2dp" binder was found.
            {
                // getProfileProxy only starts the binding, so the true returned below means only
                // that the request was made. The connected or disconnected outcome arrives later
                // through this listener.
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, new BluetoothProfile.ServiceListener()
                {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.A2DP)
                        {
                            // Kept in a field so StopAudio and release can reach the same proxy.
                            mA2dp = (BluetoothA2dp)proxy;
                            try
                            {
                                // connect is looked up on the proxy's runtime class; success sets
                                // eConnected and calls AudioConnected on each listener.
                                Method connect = mA2dp.getClass().getMethod("connect",BluetoothDevice.class);
                                connect.invoke(mA2dp, mDeviceToConnect);
                                Toast.makeText(mContext, "BT A2dp Connected", Toast.LENGTH_SHORT).show();
                                mState= MicrophoneSupport.MicrophoneAudioStates.eConnected;
                                notifyAudioConnected();
                            }
                            catch (Exception e)
                            {
                                // A failed connect is told to the listeners as a disconnect.
                                e.printStackTrace();
                                mState= MicrophoneSupport.MicrophoneAudioStates.eDisconnected;
                                notifyAudioDisconnected();
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        // Loss of the A2DP service is reported the same way as a failed connect:
                        // eDisconnected plus AudioDisconnected.
                        if (profile == BluetoothProfile.A2DP) {
                            Toast.makeText(mContext,"BT A2dp Disconnected",Toast.LENGTH_SHORT).show();
                            mState= MicrophoneSupport.MicrophoneAudioStates.eDisconnected;
                            notifyAudioDisconnected();
                        }
                    }
                }, BluetoothProfile.A2DP);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: adapter present, adapter enabled,
     * AudioManager present, SCO usable off call, then bonded devices.
     */
    private boolean validateBlueTooth()
    {
        /** first do some checks */
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        {
            // Device does not support Bluetooth
            Toast.makeText(mContext, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!bluetoothAdapter.isEnabled())
        {
            // Bluetooth is not enabled :)
            Toast.makeText(mContext, "Bluetooth is not enabled", Toast.LENGTH_LONG).show();
            return false;
        }

        if (mAudioManager == null)
        {
            Log.e(TAG, "mAudiomanager is null");
            return false;
        }
        else if (!mAudioManager.isBluetoothScoAvailableOffCall())
        {
            Toast.makeText(mContext, "Platform does not support use of SCO for off call", Toast.LENGTH_LONG).show();
            return false;
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // If any device is bonded the method returns true at once, so the A2DP check below is
        // reached only when none is bonded. Example: an enabled adapter, SCO available and two
        // bonded headsets give true without calling isBluetoothA2dpOn.
        if (pairedDevices.size() > 0)
        {
            // any paired device is enough
            for (BluetoothDevice bluetoothDevice : pairedDevices)
            {
                return true;
            }
        }
        if (!mAudioManager.isBluetoothA2dpOn())
        {
            Log.e(TAG, "ERROR: isBluetoothA2dpOn==FALSE");
            return false;
        }
        return true;
    }

    @Override
    public void StopAudio()
    {
        // Only requests a disconnect: it neither notifies listeners nor sets eDisconnected, so the
        // state stays eStopping unless a later callback changes it.
        mState= MicrophoneSupport.MicrophoneAudioStates.eStopping;
        // Without a proxy from an earlier StartAudio, only the state changes.
        if (mA2dp != null)
        {
            try
            {
                Method disConnect = mA2dp.getClass().getMethod("disconnect",BluetoothDevice.class);
                disConnect.invoke(mA2dp, mDeviceToConnect);
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }

    /** At the end of your program, you should call release() to stop audio and close the A2dp profile proxy. */
    @Override
    public void release()
    {
        try
        {
            // Only a connected instance is stopped first; a failed or still-registering one goes
            // straight to eUnregistering.
            if(mState==MicrophoneSupport.MicrophoneAudioStates.eConnected){StopAudio();}
            mState= MicrophoneSupport.MicrophoneAudioStates.eUnregistering;
        }
        catch (IllegalArgumentException e){}
        // Closing the proxy releases the binding made by StartAudio; the final state is eInvalid
        // whichever path was taken.
        if (mA2dp != null)
        { mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,mA2dp); }
        mState= MicrophoneSupport.MicrophoneAudioStates.eInvalid;
    }

    /**
     * Return the state of this object's resources.
     */
    @Override
    public MicrophoneSupport.MicrophoneAudioStates  getState()
    {
        return mState;
    }
    BluetoothA2dp mA2dp;
    AudioManager mAudioManager;
    BluetoothDevice mDeviceToConnect;
}
