/*
 * An XML-inflated ProgressBar forced to the platform's horizontal bar style, keeping the default
 * range of 0 to 100.
 */
package com.wellebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The download dialog's progress bar (0-100). */
public class NumberProgressView extends ProgressBar {
    public NumberProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
