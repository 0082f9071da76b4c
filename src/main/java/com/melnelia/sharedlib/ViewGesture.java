/*
 * Turns raw touches on this view into tap, pinch-scale and swipe callbacks for a Listener, while
 * giving taps that land on clickable children of a separate "Arc" view to those children. The
 * touch listener set in init() checks each down event against the Arc. It then passes events to a
 * GestureDetector and a ScaleGestureDetector, whose callbacks report taps, scale factors and fling
 * directions. Swipe directions are mapped by screen orientation. getArcDirection() tells which
 * screen edge the Arc lies beyond, and swipeArcOnOff() uses that to report the swipe that would
 * move the Arc in or out.
 */
package com.melnelia.sharedlib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.melnelia.sharedlib.support.SimpleGestureListener;

public class ViewGesture extends View
{
    private static final String TAG = "ViewGesture";
    /**
     * Minimum fling speed in pixels per second, as GestureDetector reports it, along the axis
     * being checked; in portrait a velocityX of -1500 passes as LEFT, while 800 produces no swipe.
     */
    private static final float FLING_THRESHOLD = 1000.0F;

    public interface Listener
    {
        void viewGestureOnSingleTapUp(int x, int y);
        void viewGestureOnScale(float scale_factor);
        void viewGestureOnSwipe(Direction direction);
    }

    public enum Direction { NONE, LEFT, RIGHT, UP, DOWN };

    private BaseFragment mBaseFragment;
    private View mViewArc;
    private Listener mListener;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    public ViewGesture(Context context)
    {
        super(context);
    }

    public ViewGesture(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ViewGesture(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run before any touch reaches this view, because the touch listener dereferences both
     * detectors and the Arc view stored here.
     */
    public void init(BaseFragment base_fragment, View viewArc, Listener listener)
    {
        mBaseFragment = base_fragment;
        mViewArc = viewArc;
        mListener = listener;

        setOnTouchListener(mOnTouchListener);

        mScaleGestureDetector = new ScaleGestureDetector(base_fragment.getActivity(), mScaleGestureDetectorListener);
        mGestureDetector = new GestureDetector(base_fragment.getActivity(), mSimpleGestureListener);
    }

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only the down event is tested; declining it means this view does not take the
            // gesture, so its later events do not come here either and can reach views beneath.
            if (MotionEvent.ACTION_DOWN == event.getAction() && isArcOnScreen())
            {
                View view_clickable = mBaseFragment.getClickableViewUnderPoint(mViewArc, (int) event.getX(), (int) event.getY());
                if (null != view_clickable)
                {
                    // Give priority to clickable item in Arc
                    return false;
                }
            }

            // Both detectors see every event, so a pinch and a tap or fling are tracked from the
            // same stream; returning true keeps the rest of the gesture coming to this view.
            mGestureDetector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);

            return true;
        }
    };

    /***
     * ScaleGestureDetector
     */
    ScaleGestureDetector.OnScaleGestureListener mScaleGestureDetectorListener = new ScaleGestureDetector.OnScaleGestureListener()
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            Log.d(TAG, "onScale: factor " + detector.getScaleFactor());

            if (mListener != null)
            {
                mListener.viewGestureOnScale(detector.getScaleFactor());
            }

            // Returning true tells the detector the event was handled, so each callback reports
            // the change since the last callback, not the total scale since the pinch began.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Returning true lets the detector go on to deliver onScale calls for this pinch.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        }
    };

    /***
     * GestureDetector
     */
    private SimpleGestureListener mSimpleGestureListener = new SimpleGestureListener()
    {
        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            Log.d(TAG, "onSingleTapUp: ");

            // If touching Arc, pass the event

            View view = null;
            // Clickable items are looked up only while the Arc is on screen; once it has slid off,
            // every tap goes to the listener.
            if (isArcOnScreen())
            {
                view = mBaseFragment.getClickableViewUnderPoint(mViewArc, (int) event.getX(), (int) event.getY());
            }
            if (null != view)
            {
                // The Arc item's click handler is invoked directly, since this view has consumed
                // the gesture and the item never sees the touch itself.
                view.callOnClick();
            }
            else if (mListener != null)
            {
                mListener.viewGestureOnSingleTapUp((int) event.getX(), (int) event.getY());
            }

            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            // The visible rect is read only for the log line.
            Rect rect = new Rect();
            mViewArc.getGlobalVisibleRect(rect);
            Log.d(TAG, "onFling: x: " + velocityX + " y: " + velocityY + " rect " + rect);

            int orientation = getResources().getConfiguration().orientation;

            // Portrait checks horizontal velocity and landscape checks vertical velocity; any
            // other orientation value, or a speed within plus or minus the threshold, reports
            // nothing.
            if (Configuration.ORIENTATION_PORTRAIT == orientation)
            {
                boolean is_swipe_right_to_left = -FLING_THRESHOLD > velocityX;
                boolean is_swipe_left_to_right = FLING_THRESHOLD < velocityX;

                if (is_swipe_right_to_left)
                {
                    mListener.viewGestureOnSwipe(Direction.LEFT);
                }
                else
                if (is_swipe_left_to_right)
                {
                    mListener.viewGestureOnSwipe(Direction.RIGHT);
                }
            }
            else
            if (Configuration.ORIENTATION_LANDSCAPE == orientation)
            {
                // Screen y grows downward, so a negative velocityY is an upward fling.
                boolean is_swipe_bottom_to_top = -FLING_THRESHOLD > velocityY;
                boolean is_swipe_top_to_bottom = FLING_THRESHOLD < velocityY;

                if (is_swipe_bottom_to_top)
                {
                    mListener.viewGestureOnSwipe(Direction.UP);
                }
                else
                if (is_swipe_top_to_bottom)
                {
                    mListener.viewGestureOnSwipe(Direction.DOWN);
                }
            }

            return false;
        }
    };

    public boolean isArcOnScreen()
    {
        // The Arc counts as on screen only when none of the edge tests in getArcDirection() holds.
        return (Direction.NONE == getArcDirection());
    }

    /**
     * Compares the Arc's global visible rect against 0 and the screen size held by MainActivity;
     * the first test that holds decides, so a rect with left -20 and top -20 reports LEFT.
     */
    private Direction getArcDirection()
    {
        Direction direction = Direction.NONE;
        Rect rect = new Rect();
        mViewArc.getGlobalVisibleRect(rect);
        if (rect.left < 0)
        {
            direction = Direction.LEFT;
        }
        else
        if (rect.left >= MainActivity.mScreenSize.x)
        {
            direction = Direction.RIGHT;
        }
        else
        if (rect.top < 0)
        {
            direction = Direction.UP;
        }
        else
        if (rect.top >= MainActivity.mScreenSize.y)
        {
            direction = Direction.DOWN;
        }

        return direction;
    }

    /**
     * With on true and the Arc off screen, reports the swipe opposite to the side it is hidden on,
     * so an Arc beyond the LEFT edge yields a RIGHT swipe; if it is already on screen, nothing is
     * reported. With on false, a swipe is reported only while the Arc is on screen.
     */
    public void swipeArcOnOff(boolean on)
    {
        Direction direction = getArcDirection();

        if (on)
        {
            switch (direction)
            {
                case LEFT:
                    mListener.viewGestureOnSwipe(Direction.RIGHT);
                    break;
                case RIGHT:
                    mListener.viewGestureOnSwipe(Direction.LEFT);
                    break;
                case UP:
                    mListener.viewGestureOnSwipe(Direction.DOWN);
                    break;
                case DOWN:
                    mListener.viewGestureOnSwipe(Direction.UP);
                break;
            }
        }
        else
        if (Direction.NONE == direction)
        {
            // Swipe the Arc off toward the side set by the arc button preference
            boolean is_arc_on_right = Prefs.getInstance().getRightButtonArc();
            int orientation = getResources().getConfiguration().orientation;
            // Landscape sends the Arc UP when the preference is set and DOWN otherwise; portrait
            // uses RIGHT or LEFT the same way.
            if (Configuration.ORIENTATION_LANDSCAPE == orientation)
            {
                mListener.viewGestureOnSwipe(is_arc_on_right ? Direction.UP : Direction.DOWN);
            }
            else
            if (Configuration.ORIENTATION_PORTRAIT == orientation)
            {
                mListener.viewGestureOnSwipe(is_arc_on_right ? Direction.RIGHT : Direction.LEFT);
            }
        }
    }
}
