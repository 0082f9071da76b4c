package com.melnelia.sharedlib.types;

/**
 * The states of the link to the activator, from Bluetooth off to ready. The declaration order
 * follows the ActivatorCommands.FCConnectionState* values, so ordinal() equals that value.
 */
public enum FcConnectionState {
    Unknown,

    /**
     * The Bluetooth adapter is off.
     */
    BLEPoweredOff,

    NotConnected,

    /**
     * No activator is paired with this phone.
     */
    NotPaired,

    Scanning,

    /**
     * The GATT link is up.
     */
    Connected,

    Authenticating,

    NotAuthenticated,

    /**
     * Connected, waiting for the first report from the base.
     */
    WaitingForPodInfo,

    /**
     * The activator reports its state and accepts commands.
     */
    Ready
}
