package com.wellebex.fzfb;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Android bug 5497: a full-screen activity is not resized when the soft keyboard shows. This keeps
 * the content view's height to the part of the window the keyboard leaves visible.
 */
public class AndroidBug5497Workaround {
    private final View child;
    private final FrameLayout.LayoutParams params;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        // The instance stays alive through the listener it registers on the view tree.
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Content must already have a child, so call this after setContentView.
        child = content.getChildAt(0);
        params = (FrameLayout.LayoutParams) child.getLayoutParams();
        child.getViewTreeObserver().addOnGlobalLayoutListener(this::resize);
    }

    private void resize() {
        Rect visible = new Rect();
        child.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        // Global layout fires often. Resizing only on a change also ends the requestLayout loop.
        if (usableHeight == usableHeightPrevious) {
            return;
        }
        int fullHeight = child.getRootView().getHeight();
        // more than a quarter of the screen hidden: the keyboard is up
        params.height = fullHeight - usableHeight > fullHeight / 4 ? usableHeight : FrameLayout.LayoutParams.MATCH_PARENT;
        child.requestLayout();
        usableHeightPrevious = usableHeight;
    }
}
