package com.wellebex.application.base;

import android.app.Application;

/**
 * The framework's Application base class: the app's Application extends it and is the one instance
 * of the process.
 */
public class SingletonManagerMultiDexApplication extends Application {
}
