/*
 * A plain text view styled as a mini-app page's navigation bar; setTitle replaces its text and
 * nothing else changes after construction.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** A mini-app page's navigation bar: the page's title on a bar. */
public class LMANavigationBar extends TextView {
    public LMANavigationBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#1E88E5"));
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The height is 48 dp turned into pixels with the display density, e.g. 144 px at density
        // 3.0.
        setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
    }

    public void setTitle(String title) {
        setText(title);
    }
}
