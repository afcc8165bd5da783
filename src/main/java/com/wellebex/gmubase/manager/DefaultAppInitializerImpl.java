package com.wellebex.gmubase.manager;

import android.app.Application;

/**
 * A GMU's start-up hook. A GMU names its subclass in its config, {@code gmu/<name>.json}, under
 * {@code "initializer"} (e.g. log.json names com.wellebex.loggmu.LogGmuInit); the framework's start,
 * {@link HybridCore#initHybridFramework}, creates each named class once the core is up and calls
 * {@link #initOnApplicationCreate}; {@link #initAfterPrivacy} runs once the user has accepted the
 * privacy terms.
 */
public class DefaultAppInitializerImpl {

    /** @return true when the GMU is ready */
    public boolean initOnApplicationCreate(Application app) {
        // The base class does nothing. Subclasses need a public no-argument constructor, since
        // HybridCore creates them with newInstance().
        return true;
    }

    /** @return true when the GMU is ready */
    public boolean initAfterPrivacy() {
        return true;
    }
}
