package com.wellebex.gmubase.utils;

/**
 * The framework's log levels; the name is what {@link LogUtils.LogWatcher#onLog} receives.
 */
public enum LogLevel {
    VERBOSE("verbose"),
    DEBUG("debug"),
    INFO("info"),
    WARN("warn"),
    ERROR("error");

    /**
     * The lower-case name that watchers get, separate from name().
     */
    private final String name;

    LogLevel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
