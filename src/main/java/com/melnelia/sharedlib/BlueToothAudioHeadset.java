package com.melnelia.sharedlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * The phone's Bluetooth headset (HFP) link, through which the base's audio reaches the phone.
 */
public class BlueToothAudioHeadset
{
    private static final String TAG = "BlueToothAudioHeadset";

    /**
     * True when a headset-profile device is connected to the phone. Without Bluetooth, or without
     * the permission to ask, it is false.
     */
    public static boolean isBluetoothHeadsetConnected(boolean logState)
    {
        boolean connected = false;
        try
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            connected = adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "isBluetoothHeadsetConnected: " + e.getMessage());
        }
        if (logState) Log.d(TAG, "isBluetoothHeadsetConnected: " + connected);
        return connected;
    }
}
