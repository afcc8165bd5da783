package com.wellebex.hllog;

public final class R {

    private R() {
    }

}
