/*
 * Pairs a Rect with a CameraSize. Both start as null and are stored and returned as given.
 */
package com.evrozo.android.cameraview;

import android.graphics.Rect;

public class FrameInfo {
    private Rect bounds;
    private CameraSize size;
    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }

    public CameraSize getSize() {
        return size;
    }

    public void setSize(CameraSize size) {
        this.size = size;
    }
}
