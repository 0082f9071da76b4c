package com.melnelia.sharedlib;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;

import java.util.ArrayList;

/**
 * Counter-rotates registered views against the device orientation, in 90-degree steps.
 */
public class OrientationListener extends OrientationEventListener
{
    static final String TAG                 = "LayoutListener";

    /**
     * Passed to OrientationEventListener as a SensorManager delay rate, where 3 is
     * SENSOR_DELAY_NORMAL.
     */
    static final int UPDATE_RATE            = 3;    // lower value will cause higher access rate and more battery usage
    static final int ROTATE_DURATION        = 250;  // ms
    static final int ROTATE_THRESHOLD_DEG   = 60;   // must be LESS than 90 and more than 45, closer to 90 causes delay and the closer to 45 will jerk rotation

    private int                 mLastOrientation    = 0;    // holds last display rotation that's rounded
    private int                 mOrientation        = 0;    // holds display rotation that's rounded

    private ArrayList<View>     rotateViews         = new ArrayList<>();

    public OrientationListener(Context context)
    {
        super(context, UPDATE_RATE);
    }

    /**
     * Call this method to add a view to auto rotate
     *
     * @param view view to rotate
     */
    public void addViewToRotate(View view) {
        rotateViews.add(view);
    }

    /**
     * Rotate over what ever the current orientation is to the new orientation
     *
     * @param view view to rotate
     */
    private void rotateView(View view)
    {
        view.clearAnimation();
        
        // fix rotation if it is off
        view.setRotation(-1 * mLastOrientation);

        // calculate change
        float change = mLastOrientation - mOrientation;

        // change to rotation direction if needed
        if(change < -180)
            change += 360;
        else if(change > 180)
            change -= 360;
        
        view.animate().rotationBy(change).setDuration(ROTATE_DURATION).start();
    }

    /**
     * Get the last rounded orientation
     *
     * @return rounded orientation in degrees
     */
    public int getOrientation()
    {
        return mOrientation;
    }

    /**
     * Callback on OrientationListener to detect the rotation of the screen and process
     * the event to rotate listed views to correct orientation.
     *
     * @param orientation holds the value of current orientation
     */
    @Override
    public void onOrientationChanged(int orientation)
    {
        // orientation = -1 when screen is flat
        if(orientation == ORIENTATION_UNKNOWN)
            return;

        // calculate difference between last value and new value and change it to a no more than 180 value
        int change = Math.abs(orientation - mLastOrientation);
        // Last 0 and a reading of 350 give 350, folded to 10, which is below the threshold. Beyond
        // 45 degrees the threshold adds hysteresis, so readings near a boundary do not flip back
        // and forth.
        if(change > 180)
            change = 360 - change;

        // start processing if change is more than 60 degrees
        if(change > ROTATE_THRESHOLD_DEG) {

            // round the orientation
            mOrientation = ((int) Math.round((double) orientation / 90)) * 90 % 360;

            Log.d(TAG, "onOrientationChanged: " + " old: " + mLastOrientation + " \tnew: " + mOrientation);

            // process views to rotate
            for(View v: rotateViews) {
                rotateView(v);
            }

            // Updated only after a rotation, so the next change is measured from the snapped
            // angle.
            mLastOrientation = mOrientation;
        }
    }
}
