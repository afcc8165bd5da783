package com.wellebex.common;

/** The app's shared values: server paths and switches the server sets at start. */
public class Values {
    /** Path of the maintenance notice, after nw_component_server_url. */
    public static final String SHUTDOWN_MAINTAIN = "/app/shutdownMaintain";
    /** Path of the start-page slides, after app_url. */
    public static final String DYNAMIC_STARTPAGE = "/app/dynamicStartPage";
    /** Grey (mourning) mode, switched on by the maintenance notice's lament section. */
    public static boolean LAMENT_ENABLE = false;
}
