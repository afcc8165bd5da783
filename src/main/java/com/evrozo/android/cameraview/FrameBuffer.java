/*
 * Holds a main bitmap, a secondary bitmap and an InfoCollection created with the buffer. The
 * setters store the given references directly, and the InfoCollection is never replaced.
 */
package com.evrozo.android.cameraview;

import android.graphics.Bitmap;

import com.evrozo.engine.InfoCollection;

public class FrameBuffer {
    private InfoCollection infoCollection = new InfoCollection();
    public InfoCollection getInfoCollection() {
        return infoCollection;
    }
    private Bitmap mainBitmap;
    private Bitmap secondaryBitmap;
    public void setMainBitmap(Bitmap mainBitmap) {
        this.mainBitmap = mainBitmap;
    }

    public Bitmap getMainBitmap() {
        return mainBitmap;
    }

    public void setSecondaryBitmap(Bitmap secondaryBitmap) {
        this.secondaryBitmap = secondaryBitmap;
    }

    public Bitmap getSecondaryBitmap() {
        return secondaryBitmap;
    }

}
