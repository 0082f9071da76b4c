package com.melnelia.sharedlib;

/**
 * The state and direction of the latest phone call, as the call detectors record it.
 */
public class CallInfo
{
    public enum CallStates { Idle, Busy, Ringing }

    public enum CallDirection { Unknown, Incoming, Outgoing }

    private CallStates mCallState;
    private CallDirection mCallDirection;

    public CallInfo(CallStates state, CallDirection direction)
    {
        mCallState = state;
        mCallDirection = direction;
    }

    public CallStates getCallState()
    {
        return mCallState;
    }

    public void setCallState(CallStates state)
    {
        mCallState = state;
    }

    public CallDirection getCallDirection()
    {
        return mCallDirection;
    }
}
