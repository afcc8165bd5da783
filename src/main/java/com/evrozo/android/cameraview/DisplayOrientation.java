/*
 * On each device-orientation event, the listener reads the current display rotation. It reports a
 * change in degrees only when that rotation differs from the last one it saw. start must be given
 * a display first, because events arriving while display is null are ignored. stop disables the
 * listener and clears display, after which getDisplayOrientation returns the last stored value.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Tracks display rotation as 0, 90, 180 or 270 degrees and reports each change through
 * onDisplayOrientationChanged.
 */
abstract class DisplayOrientation {
    Display display;
    private int orientation = 0;
    static final SparseIntArray ROTATION_DEGREES = new SparseIntArray();
    static {
        ROTATION_DEGREES.put(Surface.ROTATION_0, 0);
        ROTATION_DEGREES.put(Surface.ROTATION_90, 90);
        ROTATION_DEGREES.put(Surface.ROTATION_180, 180);
        ROTATION_DEGREES.put(Surface.ROTATION_270, 270);
    }
    private final OrientationEventListener listener;

    public DisplayOrientation(Context context)
    {
        listener = new OrientationEventListener(context) {
            // Starting at -1 makes the first valid event always report. The value is not reset by
            // stop, but start reports the current rotation itself.
            private int lastRotation = -1;
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN || display == null) {
                    return;
                }
                final int rotation = display.getRotation();
                if (lastRotation != rotation) {
                    lastRotation = rotation;
                    // A rotation missing from the table yields 0, the SparseIntArray default.
                    updateOrientation(ROTATION_DEGREES.get(rotation));
                }
            }
        };
    }

    public void start(Display display) {
        this.display = display;
        listener.enable();
        // Subscribers receive the current rotation right away, before any sensor event arrives.
        updateOrientation(ROTATION_DEGREES.get(display.getRotation()));
    }

    public int getOrientation()
    {
        return orientation;
    }
    public int getDisplayOrientation(){
        if (display == null) {
            return orientation;
        }
        return ROTATION_DEGREES.get(display.getRotation());
    }
    public void stop() {
        listener.disable();
        display = null;
    }
    void updateOrientation(int orientation) {
        this.orientation = orientation;
        onDisplayOrientationChanged(orientation);
    }

    public abstract void onDisplayOrientationChanged(int orientation);
}
