/*
 * Button that takes a press only when it starts inside a circle centered in the view; all other
 * events go through unchanged.
 */
package com.melnelia.sharedlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class PodButton extends AppCompatButton {
    private double mRadiusSquared;

    public PodButton(final Context context) {
        super(context);

        init();
    }

    public PodButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PodButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // Radius is a third of pod_button_size plus a one-pixel margin, kept squared; for a 90 px
        // size this gives radius 30 and 31 × 31 = 961.
        double radius = (getResources().getDimensionPixelSize(R.dimen.pod_button_size)) / 3.0;
        double onePixel = 1.0;

        mRadiusSquared = (radius + onePixel) * (radius + onePixel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Ignore presses that start outside the round button area
        if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
            double centerX = (getWidth()/2.0);
            double centerY = (getHeight()/2.0);

            // Squared distance from the view center is compared with the squared radius, so no
            // square root is needed; a touch 20 px right and 25 px down gives 400 + 625 = 1025,
            // which exceeds 961 and is ignored.
            double dist = ((event.getX() - centerX) * (event.getX() - centerX)) +
                    (((event.getY() - centerY) * (event.getY() - centerY)));

            if (dist > mRadiusSquared) {
                // Returning false on ACTION_DOWN declines the whole gesture, so no press state or
                // click follows.
                return false;
            }
        }

        // Presses starting inside the circle and every later event of the gesture get the normal
        // button handling.
        return super.onTouchEvent(event);
    }
}
