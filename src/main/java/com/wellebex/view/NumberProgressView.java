package com.wellebex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A progress bar of the download dialog. Its own drawing comes with the update work. */
public class NumberProgressView extends ProgressBar {
    public NumberProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
