/*
 * Records each received broadcast as an outgoing call in the ringing state and tells observers
 * that the call state changed.
 */
package com.melnelia.activate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.CallInfo;

/**
 * This Broadcast receiver notifies observers when an outgoing call starts.
 */
public class CallDetectorOutgoing extends BroadcastReceiver
{
    static CallInfo mLastCallInfo;

    public static CallInfo getLastCallInfo()
    {
        return mLastCallInfo;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent is not read, so each delivery replaces the record whatever it carries.
        mLastCallInfo = new CallInfo(CallInfo.CallStates.Ringing, CallInfo.CallDirection.Outgoing);
        ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.CALL_STATE_CHANGED);
    }

    private static final String TAG = "CallDetectorOutgoing";
}
