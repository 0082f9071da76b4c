package com.melnelia.sharedlib.support;

import android.view.GestureDetector;

/**
 * A gesture listener with empty defaults; subclasses override only the gestures they handle.
 */
public class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener
{
}
