package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.view.View;

/** The status bar of a page: its colour, 0 keeping the theme's. The view is the page's content, below the bar. */
public class SystemBarSetting {
    public static void setSystemBar(Activity activity, View view, int color) {
        // 0 keeps the theme's colour; any other value is taken as ARGB.
        if (color != 0) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
