/*
 * Preview backed by a SurfaceView that is inflated into the given parent. A holder callback copies
 * the surface's size into the Preview base on every change and announces readiness; when the
 * surface is destroyed, the size drops to zero. Readiness means both dimensions are nonzero, and
 * display orientation is ignored for this output type.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

class SurfaceViewPreview extends Preview {

    final SurfaceView surfaceView;

    SurfaceViewPreview(Context context, ViewGroup parent) {
        // Because a parent is passed, the layout is attached to it, and the lookup below searches
        // the parent's tree.
        final View view = View.inflate(context, R.layout.surface_view, parent);
        surfaceView = view.findViewById(R.id.surface_view);
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                // The size is stored before notifying, so isReady already sees the new dimensions
                // when listeners react.
                setSize(width, height);

                try {
                    // 判断此视图是否为正在创建的布局层次结构的一部分。
                    if (!ViewCompat.isInLayout(surfaceView)) {
                        // Readiness is not announced while a layout pass is running. If the compat
                        // check is unavailable at runtime, the catch below notifies
                        // unconditionally.
                        notifyReady();
                    }
                } catch (NoSuchMethodError e) {
                    notifyReady();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                // Zeroing the size makes isReady report false once the surface is gone.
                setSize(0, 0);
            }

        });
    }

    @Override
    View getView() {
        return surfaceView;
    }

    @Override
    Surface getSurface() {
        return getSurfaceHolder().getSurface();
    }

    @Override
    SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    @Override
    Class getOutputClass() {
        return SurfaceHolder.class;
    }

    @Override
    boolean isReady() {
        return getWidth() != 0 && getHeight() != 0;
    }

    @Override
    void setDisplayOrientation(int displayOrientation) {
    }

}
