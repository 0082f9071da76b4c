/*
 * Routes MediaController touch interception to an abstract hook, so each subclass decides whether
 * a touch is intercepted; its return value is passed back unchanged.
 */
package com.melnelia.sharedlib;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.MediaController;

public abstract class MediaControllerIntercept extends MediaController
{

    public MediaControllerIntercept(Context context)
    {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return onOnInterceptTouchEvent(ev);
    }

    public abstract boolean onOnInterceptTouchEvent(MotionEvent ev);
}
