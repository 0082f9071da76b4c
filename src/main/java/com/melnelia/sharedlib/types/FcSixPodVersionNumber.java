package com.melnelia.sharedlib.types;

/**
 * The firmware version of a six-pod base, as chosen in Settings. Prefs stores the constant's name,
 * so the names are persisted data and must not change.
 */
public enum FcSixPodVersionNumber {
    UNKNOWN,

    V31,

    V32
}
