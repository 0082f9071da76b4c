/*
 * Draws a white anti-aliased outline circle, 3 pixels wide, whose center and radius are set from
 * outside. Until setCenterAndRadius is first called the circle sits at (0, 0) with radius 0.
 */
package com.melnelia.sharedlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class ViewAutoFocusCircle extends View {

    //===== Constructors =====
    public ViewAutoFocusCircle(Context context) {
        super(context);
        init();
    }

    public ViewAutoFocusCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewAutoFocusCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //===== Properties =====
    private Point mCenter = new Point();
    private int mRadius;
    private Paint mPaint = new Paint();

    /**
     * Shared by all three constructors so the paint is ready whichever one inflates the view.
     */
    private void init() {
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);
    }

    /**
     * Stores the new geometry and calls invalidate so onDraw redraws the circle there.
     */
    public void setCenterAndRadius(int centerX, int centerY, int radius) {
        mCenter.set(centerX, centerY);
        mRadius = radius;
        invalidate();
    }



    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawCircle(mCenter.x, mCenter.y, mRadius, mPaint);
    }
}
