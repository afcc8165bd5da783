package com.wellebex.common;

/** The app's open activities. Not made yet: it comes with the update work. */
public class AppManager {
    private static final AppManager instance = new AppManager();

    public static AppManager getInstance() {
        return instance;
    }

    public void finishAllActivity() {
        throw new UnsupportedOperationException("not made yet");
    }
}
