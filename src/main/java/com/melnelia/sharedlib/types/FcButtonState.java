package com.melnelia.sharedlib.types;

/**
 * How a button of the arc is drawn: the state of a pod, class, mic or feature button as the
 * activator reports it.
 */
public enum FcButtonState {
    /**
     * No state is known yet, e.g. while the activator is not ready.
     */
    UNKNOWN,

    /**
     * Off.
     */
    GRAY,

    /**
     * On.
     */
    GREEN,

    /**
     * On as a warning, e.g. the mic is muted.
     */
    RED,

    /**
     * Off, with a shadow showing the other mic's selection.
     */
    GRAY_WITH_SHADOW,

    /**
     * On, with a shadow showing the other mic's selection.
     */
    GREEN_WITH_SHADOW,

    /**
     * The device is calling the teacher, so the button blinks.
     */
    CALLING
}
