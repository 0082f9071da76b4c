/*
 * Draws a vertical slider in one of two styles and, for the zoom style, lets the user drag its
 * thumb. A value between a minimum and maximum is mapped linearly to a height, with the maximum at
 * the top. init must run before anything is drawn or touched: until then onDraw draws nothing and
 * touch events are not consumed. User drags report the new value with the slider's id to the
 * listener, while the public setProgress changes the value without notifying it.
 */
package com.melnelia.sharedlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

public class VerticalSeekBar extends View {
    private static final String TAG = "VerticalSeekBar";

    public enum Style { VOLUME, ZOOM }
    public interface Listener {
        void onProgressChanged(int id, float progress);
    }

    private int mId;
    private float mMax;
    private float mMin;
    private int mBackgroundColor;
    private int mForegroundColor;
    private int mBlackColor;
    private int mWhiteColor;
    private int mThumbRadiusPx;
    private int mWidthPx;
    private float mProgress;
    private Paint mPaint = new Paint();
    private Listener mListener;
    private boolean initialized;
    private Style mStyle;
    private int downY;
    private boolean inDownUpCycle;
    private boolean inThumb;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * progress and limit may come in either order and are sorted into min and max, and the value
     * starts at the minimum, e.g. init(id, ZOOM, 4, 1) gives min 1, max 4, progress 1.
     */
    public void init(int id, Style style, float progress, float limit) {
        mId = id;
        mStyle = style;
        mMin = Math.min(progress, limit);
        mMax = Math.max(progress, limit);
        mProgress = mMin;
        mWidthPx = ActivateApp.getAppResources().getDimensionPixelSize(R.dimen.zoom_seek_bar_width);
        mThumbRadiusPx = ActivateApp.getAppResources().getDimensionPixelSize(R.dimen.zoom_seek_bar_thumb_radius);
        Context context = ActivateApp.getAppContext();
        mBackgroundColor = ContextCompat.getColor(context, R.color.GR3);
        mForegroundColor = ContextCompat.getColor(context, R.color.GR4);
        mBlackColor = ContextCompat.getColor(context, R.color.black);
        mWhiteColor = ContextCompat.getColor(context, R.color.white);
        initialized = true;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Clamps into [min, max] and redraws, e.g. 7 on a 1..4 range becomes 4; the listener is not
     * called.
     */
    public void setProgress(float progress) {
        mProgress = Math.max(mMin, progress);
        mProgress = Math.min(mMax, mProgress);
        invalidate();
    }

    /**
     * Touch-driven variant: converts a y coordinate and notifies the listener, doing nothing
     * before init.
     */
    private void setProgress(int y) {
        if (initialized) {
            mProgress = convertScreenToWorld(y);
            invalidate();
            if (null != mListener) {
                mListener.onProgressChanged(mId, mProgress);
            }
        }
    }

    /**
     * Linear map with the maximum at yMin and the minimum at yMax: for yMin 10, yMax 110, range
     * 1..5 and progress 2 it gives 110 - 1 * 100 / 4 = 85.
     */
    private int convertWorldToScreen(int yMin, int yMax) {
        return (int)(yMax - (mProgress - mMin) * (yMax - yMin) / (mMax - mMin));
    }

    /**
     * Inverse of convertWorldToScreen over the track inset by the thumb radius, clamped to the
     * range: height 120 and radius 10 give 10..110, and y 85 on range 1..5 gives 1 + 25 * 4 / 100
     * = 2.
     */
    private float convertScreenToWorld(int y) {
        int yMin = mThumbRadiusPx;
        int yMax = getHeight() - mThumbRadiusPx;
        float progress = Math.min(mMax, mMin + (yMax - y) * (mMax - mMin) / (yMax - yMin));
        progress = Math.max(mMin, progress);
        return progress;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (initialized) {
            switch (mStyle) {
                case VOLUME:
                    drawVolume(canvas);
                    break;
                case ZOOM:
                    drawZoom(canvas);
                    break;
            }
        }
    }

    /**
     * Uses the full height with no thumb inset: white fill from the progress line to the bottom,
     * then a black outline of the whole bar.
     */
    private void drawVolume(Canvas canvas) {
        int xLeft = 0;
        int xRight = canvas.getWidth();
        int yTop = 0;
        int yBottom = canvas.getHeight();
        int yProgress = convertWorldToScreen(yTop, yBottom);

        mPaint.setColor(mWhiteColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(xLeft + 1, yProgress + 1, xRight, yBottom, mPaint);

        mPaint.setColor(mBlackColor);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(xLeft + 1, yTop + 1, xRight, yBottom - 1, mPaint);
    }

    /**
     * The track is mWidthPx wide, centered, and inset by the thumb radius at both ends so the
     * thumb circle stays inside the view at either extreme.
     */
    private void drawZoom(Canvas canvas) {
        int xMid = canvas.getWidth() / 2;
        int xLeft = xMid - mWidthPx / 2;
        int xRight = xLeft + mWidthPx;
        int yTop = mThumbRadiusPx;
        int yBottom = canvas.getHeight() - mThumbRadiusPx;
        int yProgress = convertWorldToScreen(yTop, yBottom);

        mPaint.setColor(mBackgroundColor);
        canvas.drawRect(xLeft, yTop, xRight, yProgress, mPaint);
        mPaint.setColor(mForegroundColor);
        canvas.drawRect(xLeft, yProgress, xRight, yBottom, mPaint);

        mPaint.setStrokeWidth(1);
        mPaint.setColor(mForegroundColor);
        canvas.drawCircle(canvas.getWidth() / 2, yProgress, mThumbRadiusPx, mPaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an enabled, initialized zoom slider handles touches; otherwise false lets the event
        // pass to other views.
        if (isEnabled() && initialized && Style.ZOOM == mStyle) {
            final int y = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    inDownUpCycle = true;
                    downY = y;
                    int yProgress = convertWorldToScreen(mThumbRadiusPx, getHeight() - mThumbRadiusPx);
                    // Only vertical distance from the thumb center counts, so a press at any x
                    // within one radius of the thumb's height starts a drag.
                    inThumb = Math.abs(yProgress - downY) <= mThumbRadiusPx;
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Moves change the value only when the press began on the thumb and the finger
                    // has left the down position.
                    if (y != downY && inThumb) {
                        setProgress(y);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (inDownUpCycle) {
                        // Release sets the value at the lift point even if the press missed the
                        // thumb, so a tap anywhere jumps the thumb there.
                        setProgress(y);
                    }
                    inDownUpCycle = false;
                    inThumb = false;
                    return true;
                }
            }
            // Other actions, such as cancel, are still consumed.
            return true;
        }
        return false;
    }
}
