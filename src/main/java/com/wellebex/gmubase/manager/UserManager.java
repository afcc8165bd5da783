package com.wellebex.gmubase.manager;

/**
 * The signed-in user of the framework.
 */
public class UserManager {

    /**
     * Starts as "" and is never null, so callers test for "" rather than null.
     */
    private static String uid = "";

    /** The signed-in user's id; "" while no user has signed in to the framework. */
    public static String getUid() {
        return uid;
    }
}
