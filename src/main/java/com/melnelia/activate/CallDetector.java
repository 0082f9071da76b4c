/*
 * Turns telephony call-state callbacks into one static CallInfo record and broadcasts a matching
 * event to ActivatorInterfaceObservers. Each callback ends with exactly one of PHONE_CALL_REJECTED
 * or CALL_STATE_CHANGED, and a ringing state also sends PHONE_IS_RINGING first.
 */
package com.melnelia.activate;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.CallInfo;

public class CallDetector extends PhoneStateListener
{
    /**
     * Shared by all instances and read through getLastCallInfo. It is kept separate from the
     * record in CallDetectorOutgoing.
     */
    private static CallInfo mLastCallInfo;

    static CallInfo getLastCallInfo()
    {
        return mLastCallInfo;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        boolean isPause = false;
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                //when Idle i.e no call
                if (mLastCallInfo != null)
                {
                    // A ringing call that returns to idle without going off hook counts as
                    // rejected. Example: RINGING then IDLE yields PHONE_IS_RINGING,
                    // CALL_STATE_CHANGED, then PHONE_CALL_REJECTED.
                    if (mLastCallInfo.getCallState() == CallInfo.CallStates.Ringing)
                    {isPause = true;}
                    mLastCallInfo.setCallState(CallInfo.CallStates.Idle);
                }
                else
                {
                    // The first idle report, made with no earlier record, also sends
                    // PHONE_CALL_REJECTED.
                    mLastCallInfo = new CallInfo(CallInfo.CallStates.Idle, CallInfo.CallDirection.Unknown);
                    isPause = true;
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //when Off hook i.e in call
                if (mLastCallInfo != null) {mLastCallInfo.setCallState(CallInfo.CallStates.Busy);}
                else {mLastCallInfo = new CallInfo(CallInfo.CallStates.Busy, CallInfo.CallDirection.Incoming);}
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // Observers hear PHONE_IS_RINGING before the record is replaced, so
                // getLastCallInfo still returns the earlier call during that notification.
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.PHONE_IS_RINGING);
                //when Ringing
                mLastCallInfo = new CallInfo(CallInfo.CallStates.Ringing, CallInfo.CallDirection.Incoming);
                break;
        }

        if (isPause)
        { ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.PHONE_CALL_REJECTED); }
        else
        { ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.CALL_STATE_CHANGED); }
    }

    private static final String TAG = "CallDetector";
}
