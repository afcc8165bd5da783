/*
 * Describes a preview surface: subclasses supply the view, surface, output class and readiness.
 * The base stores the size given to setSize and forwards notifyReady to the registered callback.
 * getOutput and getSurfaceHolder return null unless overridden, and onSizeChanged does nothing by
 * default.
 */
package com.evrozo.android.cameraview;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

abstract class Preview {


    abstract Class getOutputClass();

    abstract void setDisplayOrientation(int displayOrientation);

    Object getOutput() {
        return null;
    }

    void setCallback(ReadyCallback callback) {
        this.callback = callback;
    }

    private ReadyCallback callback;

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private int width;
    private int height;

    int getWidth()
    {
        return width;
    }

    /**
     * This method should be called when the surface is ready to be used to start the
     * preview.
     */
    protected void notifyReady() {
        // setCallback must have been called first; with no callback this throws
        // NullPointerException.
        callback.onReady();
    }

    interface ReadyCallback {
        void onReady();
    }

    SurfaceHolder getSurfaceHolder() {
        return null;
    }


    int getHeight()
    {
        return height;
    }

    abstract View getView();

    abstract boolean isReady();

    abstract Surface getSurface();
    void onSizeChanged(int width, int height) {

    }
}
