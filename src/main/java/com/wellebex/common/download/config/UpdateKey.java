package com.wellebex.common.download.config;

/** How a download shows its progress: 1 in a dialog, 2 in a notification. */
public class UpdateKey {
    /**
     * An int field, so it is 0, neither mode, until set.
     */
    public static int DialogOrNotification;
}
