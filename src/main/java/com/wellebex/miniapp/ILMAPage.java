package com.wellebex.miniapp;

/** A mini-app page container with its own navigation bar. */
public interface ILMAPage {
    /**
     * For LMAActivity, this is null before onCreate.
     */
    LMANavigationBar getNavigationBar();
}
